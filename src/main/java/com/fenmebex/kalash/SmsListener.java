/*
 * Callback that receives the OTP digits SMSReceiver extracts.
 */
package com.fenmebex.kalash;

public interface SmsListener {
    public void messageReceived(String messageText);
}
