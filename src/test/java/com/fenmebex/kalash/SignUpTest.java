/*
 * Tests the sign-up screen, which takes a name, mobile number, category and state, sends an OTP by
 * SMS and registers the user once the code is verified. The stub server's sms record supplies the
 * code, and deliverPdu builds a raw SMS so that a broadcast can show the received message filling
 * the OTP field. Other tests cover the skip to Categories when an id is stored, the permission
 * request for receiving SMS and the order in which missing fields are reported.
 */
package com.fenmebex.kalash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

public class SignUpTest extends ScreenTest {
    static final String RAVI = "\u0930\u0935\u093f"; // Ravi in Devanagari

    /**
     * Fills every field: category position 1 and state position 14, which registration sends as
     * "Cotton" and "14".
     */
    SplashScreen fillForm() {
        SplashScreen splash = open(SplashScreen.class, null);
        type(splash, R.id.txtName, RAVI);
        type(splash, R.id.txtMobile, "9000000001");
        ((Spinner) splash.findViewById(R.id.spinnerCategory)).setSelection(1);
        ((Spinner) splash.findViewById(R.id.spinnerState)).setSelection(14);
        return splash;
    }

    @Test
    public void loginAsksForAnOtpAndVerifyRegistersWithIt() throws Exception {
        SplashScreen splash = fillForm();
        assertEquals("OTP sent to 9000000001", clickForToast(splash, R.id.btnSplashScreen));
        // Once the OTP is sent, the request button hides and the verify and resend buttons appear.
        assertEquals(View.GONE, splash.findViewById(R.id.btnSplashScreen).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnVerifySplashScreen).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnResendOTPSplashScreen).getVisibility());

        // The code is the digits of the SMS text.
        type(splash, R.id.txtOTP, server.sms.get("9000000001").replaceAll("[^0-9]", ""));
        assertStarted(Categories.class, clickForScreen(splash, R.id.btnVerifySplashScreen));
        // The stub's first registered user gets id "1", and the name and mobile are stored
        // alongside it.
        assertEquals("1", preferences().getString("id", "0"));
        assertEquals(RAVI, preferences().getString("name", ""));
        assertEquals("9000000001", preferences().getString("mobile", ""));
        assertEquals(RAVI, server.users.get(0).getString("name"));
        assertEquals("Cotton", server.users.get(0).getString("category"));
        assertEquals("14", server.users.get(0).getString("stateId"));
    }

    @Test
    public void aWrongOtpShowsTheServersMessage() {
        SplashScreen splash = fillForm();
        clickForToast(splash, R.id.btnSplashScreen);
        String otp = server.sms.get("9000000001").replaceAll("[^0-9]", "");
        // Picks a code sure to differ from the real one.
        type(splash, R.id.txtOTP, otp.equals("0000") ? "1111" : "0000");
        assertEquals("Invalid OTP", clickForToast(splash, R.id.btnVerifySplashScreen));
        assertEquals(0, server.users.size());
    }

    @Test
    public void theServersSmsFillsTheOtpField() {
        SplashScreen splash = fillForm();
        clickForToast(splash, R.id.btnSplashScreen);
        String message = server.sms.get("9000000001");
        // Delivers the server's message as an incoming SMS broadcast; the field must end up
        // holding its digits.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("+919812345678", message)}));
        assertEquals(message.replaceAll("[^0-9]", ""), await(() -> text(splash, R.id.txtOTP)));
    }

    @Test
    public void anOtpSmsWithNoScreenBoundIsIgnored() {
        // With no listener bound, the broadcast must be handled without throwing; the test passes
        // if idling completes.
        SMSReceiver.bindListener(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("+919812345678", "1234 is your OTP for My Kalash App")}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStoredIdSkipsToCategories() {
        preferences().edit().putString("id", "3").apply();
        SplashScreen splash = open(SplashScreen.class, null);
        // With an id stored, two seconds of looper time are enough for the screen to open
        // Categories.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertStarted(Categories.class, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void theSmsPermissionIsAskedForOnlyWhileItIsNotGranted() {
        SplashScreen splash = open(SplashScreen.class, null);
        // Without the permission, the screen requests RECEIVE_SMS within four seconds; once it is
        // granted, a new screen requests nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        splash = open(SplashScreen.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void theFormIsRefusedUntilEachFieldIsFilledAndChosen() {
        SplashScreen splash = open(SplashScreen.class, null);
        // Missing fields are reported one at a time, in the order name, mobile, category, state,
        // OTP; for the last two the test clicks the resend and verify buttons and expects the same
        // messages.
        assertEquals("Enter Your Name", clickForToast(splash, R.id.btnSplashScreen));
        type(splash, R.id.txtName, "Ravi");
        assertEquals("Enter Your Mobile Number", clickForToast(splash, R.id.btnSplashScreen));
        type(splash, R.id.txtMobile, "9000000001");
        assertEquals("Select Cateegory", clickForToast(splash, R.id.btnSplashScreen));
        ((Spinner) splash.findViewById(R.id.spinnerCategory)).setSelection(1);
        assertEquals("Select State", clickForToast(splash, R.id.btnResendOTPSplashScreen));
        ((Spinner) splash.findViewById(R.id.spinnerState)).setSelection(14);
        assertEquals("Enter OTP", clickForToast(splash, R.id.btnVerifySplashScreen));
    }

    /** A GSM SMS-DELIVER PDU from that sender, its text in the default 7-bit alphabet. */
    static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Drops the leading + and pads an odd digit count with F: "+919812345678" gives the 12
        // digits "919812345678" with no pad, while "+123" would give "123F".
        String digits = sender.substring(1) + (sender.length() % 2 == 0 ? "F" : "");
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: 12 for the sender used here.
        pdu.write(sender.length() - 1);
        pdu.write(0x91); // international number
        for (int i = 0; i < digits.length(); i += 2) {
            // Each digit pair is written swapped into one byte, so "91" becomes 0x19.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit default alphabet
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00}); // time stamp
        // The length counts characters, each taking seven bits.
        pdu.write(text.length());
        int bits = 0;
        int carry = 0;
        // Packs each character's seven bits right after the previous ones, lowest bits first,
        // writing every full byte: for "12", 0x31 fills seven bits, then 0x32 shifted by 7 makes
        // 0x1931, so 0x31 is written and 0x19 is kept with six bits left.
        for (char c : text.toCharArray()) {
            carry |= c << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xFF);
                carry >>= 8;
                bits -= 8;
            }
        }
        // The leftover bits, 0x19 in that example, form a last partial byte.
        if (bits > 0) {
            pdu.write(carry);
        }
        return pdu.toByteArray();
    }
}
