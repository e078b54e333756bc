/*
 * Drives the login, registration and password recovery screens against the stub server, checking
 * the toasts they show, the screens they open, the records the server keeps and the "id" held in
 * default shared preferences. Tests that need an existing account create it straight on the server
 * through registerAsha, so the screens meet a user already registered.
 */
package com.fenmebex.kalash;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends ScreenTest {

    @Test
    public void loginWithMobileOrEmailStoresTheIdAndOpensCategories() throws Exception {
        // The id returned at registration is what a successful login must store.
        String id = registerAsha();
        Login login = open(Login.class, null);
        type(login, R.id.txtMobile, "9876543210");
        type(login, R.id.txtPassword, "secret");
        assertStarted(Categories.class, clickForScreen(login, R.id.btnLogin));
        assertEquals(id, preferences().getString("id", "0"));

        // Clearing first makes sure the second check sees what the email login stored, not a value
        // left over from the mobile login.
        preferences().edit().clear().apply();
        login = open(Login.class, null);
        type(login, R.id.txtEmail, "asha@example.com");
        type(login, R.id.txtPassword, "secret");
        assertStarted(Categories.class, clickForScreen(login, R.id.btnLogin));
        assertEquals(id, preferences().getString("id", "0"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        registerAsha();
        Login login = open(Login.class, null);
        type(login, R.id.txtMobile, "9876543210");
        type(login, R.id.txtPassword, "wrong");
        assertEquals("Invalid username or password", clickForToast(login, R.id.btnLogin));
        // A failed login leaves the default "0", so no id was stored.
        assertEquals("0", preferences().getString("id", "0"));
    }

    @Test
    public void loginLinksToForgetPasswordAndRegister() {
        Login login = open(Login.class, null);
        assertStarted(ForgetPassword.class, clickForScreen(login, R.id.txtForgotPassword));
        assertStarted(Register.class, clickForScreen(login, R.id.txtRegister));
    }

    @Test
    public void registerSendsEveryFieldStoresTheIdAndOpensCategories() throws Exception {
        Register register = open(Register.class, null);
        type(register, R.id.txtName, "Ravi");
        type(register, R.id.txtMobile, "9000000002");
        type(register, R.id.txtEmail, "ravi@example.com");
        type(register, R.id.txtPassword, "seeds");
        ((Spinner) register.findViewById(R.id.spinnerCategory)).setSelection(3);
        ((Spinner) register.findViewById(R.id.spinnerState)).setSelection(20);
        // Category position 3 is sent as its name and state position 20 as the number "20", as the
        // assertions below expect.
        assertStarted(Categories.class, clickForScreen(register, R.id.btnRegister));

        // The stub's list holds only this user, since no other was registered in this test.
        JSONObject user = server.users.get(0);
        assertEquals(user.getString("id"), preferences().getString("id", "0"));
        assertEquals("Ravi", user.getString("name"));
        assertEquals("9000000002", user.getString("mobile"));
        assertEquals("ravi@example.com", user.getString("email"));
        assertEquals("seeds", user.getString("password"));
        assertEquals("Vegetables", user.getString("category"));
        assertEquals("20", user.getString("stateId"));

        // The same screen also links to login and password recovery.
        assertStarted(Login.class, clickForScreen(register, R.id.txtLogin));
        assertStarted(ForgetPassword.class, clickForScreen(register, R.id.txtForgotPassword));
    }

    @Test
    public void registerRefusesAMissingPasswordAndAMobileAlreadyRegistered() throws Exception {
        registerAsha();
        Register register = open(Register.class, null);
        type(register, R.id.txtName, "Asha");
        type(register, R.id.txtMobile, "9876543210");
        // Checks run in order: the password is asked for before the category, and the server is
        // reached only once both spinners are set.
        assertEquals("Enter Password", clickForToast(register, R.id.btnRegister));
        type(register, R.id.txtPassword, "other");
        assertEquals("Select Cateegory", clickForToast(register, R.id.btnRegister));
        ((Spinner) register.findViewById(R.id.spinnerCategory)).setSelection(1);
        ((Spinner) register.findViewById(R.id.spinnerState)).setSelection(1);
        assertEquals("Mobile number is already registered", clickForToast(register, R.id.btnRegister));
        // The refused registration added no second user.
        assertEquals(1, server.users.size());
    }

    @Test
    public void forgetPasswordSendsThePasswordAndOpensLogin() throws Exception {
        registerAsha();
        ForgetPassword forget = open(ForgetPassword.class, null);
        type(forget, R.id.txtMobile, "9876543210");
        assertStarted(Login.class, clickForScreen(forget, R.id.btnRecoverPassword));
        // The stub keeps the SMS text sent to each mobile number; here it carries the registered
        // password.
        assertEquals("Your password for My Kalash App is secret", server.sms.get("9876543210"));

        forget = open(ForgetPassword.class, null);
        type(forget, R.id.txtEmail, "nobody@example.com");
        // Recovery by an email that no account has shows the server's message and opens nothing.
        assertEquals("No user with that mobile number or email", clickForToast(forget, R.id.btnRecoverPassword));
    }

    @Test
    public void anUnreachableServerIsReported() {
        // With the server stopped the login request cannot connect, and the expected text is the
        // same one Categories shows for its "203" case.
        server.stop();
        Login login = open(Login.class, null);
        type(login, R.id.txtMobile, "9876543210");
        assertEquals("Ooops ! Server Couldn't get Connected.", clickForToast(login, R.id.btnLogin));
    }
}
