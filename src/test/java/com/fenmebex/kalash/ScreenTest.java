/*
 * Base for the screen tests: runs each one under Robolectric with a fresh stub server, and offers
 * helpers that open screens, type into fields, click, and then wait for the toast or started
 * screen that follows. await is the shared waiting loop, idling the main looper so posted work
 * runs until a condition holds or fifteen seconds pass.
 */
package com.fenmebex.kalash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmebex.kalash.stub.AndroidHttp;
import com.fenmebex.kalash.stub.StubServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

/** Starts the stub backend for each test, and drives the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * Started before each test and stopped after it; tests read its users, sms and inquiries
     * records.
     */
    StubServer server;

    @Before
    public void startServer() throws Exception {
        AndroidHttp.install();
        // 443 is the standard HTTPS port, which the screens' https URLs use by default.
        server = StubServer.start(443);
    }

    @After
    public void stopServer() {
        server.stop();
        // The ImageLoader singleton outlives a single test; destroying it lets the next test's
        // screens initialise it again.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Registers Asha (mobile 9876543210, password "secret", Wheat, state 14) and returns her id. */
    String registerAsha() throws Exception {
        // Calls the registration answer directly, with no screen involved, and returns the new id
        // from the reply's "obj".
        return server.answer("registerIOSUser", new JSONObject().put("name", "Asha").put("mobile", "9876543210")
                .put("category", "Wheat").put("stateId", "14").put("email", "asha@example.com")
                .put("password", "secret")).getString("obj");
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start and resume, so any request started in
        // onCreate is already under way.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Idles the main looper until the supplier gives something other than null or false. */
    static <T> T await(Supplier<T> supplier) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs posted main-thread work such as result handlers; the short sleep below
            // gives background requests time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            T value = supplier.get();
            // Boolean.FALSE counts as not ready, so boolean conditions can be awaited in the same
            // way as object ones.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Clicks the view and returns the next toast shown. */
    static String clickForToast(Activity activity, int id) {
        // Clearing first keeps an earlier toast from being returned as this click's result.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        return await(ShadowToast::getTextOfLatestToast);
    }

    /** Clicks the view and returns the intent of the next screen started. */
    static Intent clickForScreen(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return awaitStarted(activity);
    }

    static Intent awaitStarted(Activity activity) {
        // Returns null until a screen has been started, so await keeps waiting.
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    static void assertStarted(Class<?> screen, Intent intent) {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
