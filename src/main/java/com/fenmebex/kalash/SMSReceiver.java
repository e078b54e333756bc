/*
 * Scans incoming SMS broadcasts for messages containing a fixed OTP phrase and passes the digits
 * of each match to the listener that bindListener stored in a static field.
 */
package com.fenmebex.kalash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {

    private static SmsListener mListener;
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        Object[] pdus = (Object[]) data.get("pdus");
        for (int i = 0; i < pdus.length; i++) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[])pdus[i]);
            String sender = sms.getDisplayOriginatingAddress();
            String body = sms.getMessageBody();
            if(body.contains("OTP for My Kalash App")){
                // keep only the digits of the OTP message
                body = body.replaceAll("[^0-9]", "");

                if (mListener != null) {
                    mListener.messageReceived(body);
                }
            }
        }
    }
    public static void bindListener(SmsListener listener) {
        mListener = listener;
    }
}
