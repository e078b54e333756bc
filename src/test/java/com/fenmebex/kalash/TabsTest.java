/*
 * Tests the Inquiry, Profile, More, Gallery and Upcoming tab screens and the bottom navigation bar
 * against the backend held in server. Each test opens a screen and waits with await for views that
 * fill in the background. It then types and clicks, and checks the toast or started screen along
 * with what the server recorded: the last body per API name, stored inquiries or stored users.
 * Tests needing a user register one with registerAsha and put its id under the "id" preference
 * before opening the screen, which is how the id reaches the server as userId.
 */
package com.fenmebex.kalash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TabsTest extends ScreenTest {

    @Test
    public void inquiryLoadsCategoriesThenVarietiesAndSubmitsTheInquiry() throws Exception {
        String id = registerAsha();
        preferences().edit().putString("id", id).apply();
        Inquiry inquiry = open(Inquiry.class, null);
        Spinner categories = (Spinner) inquiry.findViewById(R.id.spinnerCategory);
        Spinner varieties = (Spinner) inquiry.findViewById(R.id.spinnerVariety);
        // Waiting on the variety adapter alone suffices only because the checks below expect the
        // category request to have finished by then too.
        await(() -> varieties.getAdapter());
        assertEquals("1", server.requests.get("getCategoryList").optString("id"));
        assertEquals(3, categories.getAdapter().getCount());
        // Two variety entries with the named variety at position 1, which is why setSelection(1)
        // below picks it.
        assertEquals(2, varieties.getAdapter().getCount());
        assertEquals("Kalash Cotton Shubh", varieties.getAdapter().getItem(1));

        varieties.setSelection(1);
        type(inquiry, R.id.qty, "25");
        type(inquiry, R.id.note, "\u091c\u0942\u0928 \u0938\u0947 \u092a\u0939\u0932\u0947"); // "before June" in Hindi
        assertEquals("Thank you, your inquiry has been submitted", clickForToast(inquiry, R.id.btnSubmit));
        JSONObject stored = server.inquiries.get(0);
        // Selecting position 1 sends that variety's id, 102, rather than its spinner position.
        assertEquals("102", stored.getString("varietyId"));
        assertEquals("25", stored.getString("qty"));
        // The Hindi note must survive the round trip intact; the server decodes request bodies as
        // UTF-8.
        assertEquals("\u091c\u0942\u0928 \u0938\u0947 \u092a\u0939\u0932\u0947", stored.getString("note"));
        assertEquals(id, stored.getString("userId"));
    }

    @Test
    public void inquiryIsRefusedWhileNoVarietiesAreLoaded() {
        // With the server down, the variety list never loads, so the connection toast shows and
        // the variety spinner stays empty.
        server.stop();
        Inquiry inquiry = open(Inquiry.class, null);
        assertEquals("Ooops ! Server Couldn't get Connected.", await(ShadowToast::getTextOfLatestToast));
        // Submitting with no variety loaded is refused with a toast, because no server is running
        // to answer it.
        assertEquals("Select Variety", clickForToast(inquiry, R.id.btnSubmit));
    }

    @Test
    public void profileShowsTheStoredProfileAndUpdatesIt() throws Exception {
        String id = registerAsha();
        preferences().edit().putString("id", id).apply();
        Profile profile = open(Profile.class, null);
        // Profile fields fill in after the getProfile answer, so the name is awaited before the
        // other fields are read.
        await(() -> text(profile, R.id.txtName).equals("Asha"));
        assertEquals("9876543210", text(profile, R.id.txtMobile));
        assertEquals("asha@example.com", text(profile, R.id.txtEmail));
        // getProfile answers with a category id, yet the spinner shows the name Wheat, so the
        // screen maps the id back to its entry.
        assertEquals("Wheat", ((Spinner) profile.findViewById(R.id.spinnerCategory)).getSelectedItem());
        assertEquals("Maharashtra", ((Spinner) profile.findViewById(R.id.spinnerState)).getSelectedItem());

        type(profile, R.id.txtName, "Asha Devi");
        ((Spinner) profile.findViewById(R.id.spinnerState)).setSelection(15);
        assertStarted(Categories.class, clickForScreen(profile, R.id.btnUpdate));
        JSONObject user = server.users.get(0);
        assertEquals("Asha Devi", user.getString("name"));
        assertEquals("15", user.getString("stateId"));
        // The category goes to the server by name, Wheat, even though getProfile sent it as an id.
        assertEquals("Wheat", user.getString("category"));
        // A successful update must keep the same stored id; "0" is only the default for a missing
        // key.
        assertEquals(id, preferences().getString("id", "0"));

        type(profile, R.id.txtMobile, "");
        // An empty mobile stops the update with a toast naming the missing field.
        assertEquals("Enter Your Mobile Number", clickForToast(profile, R.id.btnUpdate));
    }

    @Test
    public void moreOpensGalleryAndUpcoming() {
        More more = open(More.class, null);
        assertStarted(Gallery.class, clickForScreen(more, R.id.txtGallery));
        assertStarted(Upcoming.class, clickForScreen(more, R.id.txtUpcoming));
    }

    @Test
    public void galleryShowsTwoImagesARowAndATapShowsOneFullScreenWithZoom() {
        Gallery gallery = open(Gallery.class, null);
        ViewGroup rows = CatalogTest.rows(gallery, R.id.rlGallery);
        assertEquals(3, rows.getChildCount());
        ImageView first = (ImageView) rows.getChildAt(0).findViewById(R.id.imgGallery1);
        // Images load in the background; the check waits until the view holds a decoded
        // BitmapDrawable.
        await(() -> first.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        first.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content view is android.R.id.content, and its first child is the
        // full-screen image view.
        ImageView full = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(first.getDrawable(), full.getDrawable());
        // The same drawable object is shown, not a fresh load, and MATRIX lets the image matrix
        // scale it for zooming.
        assertEquals(ImageView.ScaleType.MATRIX, full.getScaleType());
    }

    @Test
    public void upcomingShowsEachProductAndATapPreviewsItsImage() {
        Upcoming upcoming = open(Upcoming.class, null);
        ViewGroup rows = CatalogTest.rows(upcoming, R.id.rlUpcomingProducts);
        assertEquals("1", server.requests.get("getUpcomingProductList").optString("id"));
        assertEquals(2, rows.getChildCount());
        // Row 1 is the second entry of the upcoming list, in the order the server returned it.
        assertEquals("Kalash Maize Sunehri", ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.lblName)).getText().toString());
        assertEquals("Sweet corn for the table market.", ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.lblDescription)).getText().toString());

        rows.getChildAt(1).findViewById(R.id.imgProduct).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachTabOpensItsScreenAndTheCurrentTabStays() {
        Variety variety = open(Variety.class, new Intent().putExtra("categoryId", "1").putExtra("categoryName", "Cotton"));
        BottomNavigationView bar = (BottomNavigationView) variety.findViewById(R.id.navigation);
        // tabs and screens are parallel arrays: selecting tabs[i] must start screens[i].
        int[] tabs = {R.id.navigation_categories, R.id.navigation_inquiry, R.id.navigation_profile, R.id.navigation_more};
        Class<?>[] screens = {Categories.class, Inquiry.class, Profile.class, More.class};
        for (int i = 0; i < tabs.length; i++) {
            // setSelectedItemId notifies the item listener the same way a user tap would.
            bar.setSelectedItemId(tabs[i]);
            assertStarted(screens[i], shadowOf(variety).getNextStartedActivity());
        }

        Categories categories = open(Categories.class, null);
        BottomNavigationView own = (BottomNavigationView) categories.findViewById(R.id.navigation);
        // Categories' own tab is already current, so selecting it again keeps it selected and
        // starts nothing, unlike on Variety above.
        own.setSelectedItemId(R.id.navigation_categories);
        assertEquals(R.id.navigation_categories, own.getSelectedItemId());
        assertNull(shadowOf(categories).getNextStartedActivity());
    }
}
