/*
 * Checks the catalog path from category list to variety list to crop details to the enquiry form,
 * against the stub server's fixed data. Each screen fills its containers after a background
 * request, so rows waits until a container has a child before the test counts or reads it, and
 * each tap is followed by awaiting the started intent and checking its extras. The crop details
 * test also walks into the full-size image mode and back.
 */
package com.fenmebex.kalash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class CatalogTest extends ScreenTest {

    /**
     * Returns as soon as one child exists; Categories adds all its rows in a single posted pass,
     * so the count read afterwards is complete.
     */
    static ViewGroup rows(android.app.Activity activity, int id) {
        ViewGroup rows = (ViewGroup) activity.findViewById(id);
        await(() -> rows.getChildCount() > 0);
        return rows;
    }

    static String label(View row) {
        return ((TextView) row.findViewById(R.id.lblCategory)).getText().toString();
    }

    @Test
    public void categoriesListsTheServersCategoriesAndATapOpensItsVarieties() {
        Categories categories = open(Categories.class, null);
        ViewGroup rows = rows(categories, R.id.rlCategories);
        assertEquals(3, rows.getChildCount());
        assertEquals("Cotton", label(rows.getChildAt(0)));
        assertEquals("Vegetables", label(rows.getChildAt(2)));

        // Tapping the middle row must pass that row's own id and name, showing each listener kept
        // its own values.
        rows.getChildAt(1).performClick();
        Intent variety = awaitStarted(categories);
        assertStarted(Variety.class, variety);
        assertEquals("2", variety.getStringExtra("categoryId"));
        assertEquals("Wheat", variety.getStringExtra("categoryName"));
    }

    @Test
    public void varietyListsACategoryFiltersByNameAndOpensDetails() {
        Variety variety = open(Variety.class, new Intent().putExtra("categoryId", "3").putExtra("categoryName", "Vegetables"));
        // The title is built from the categoryName extra.
        assertEquals("Varieties of Vegetables", variety.getTitle().toString());
        ViewGroup rows = rows(variety, R.id.rlVarieties);
        assertEquals(3, rows.getChildCount());
        assertEquals("Kalash Tomato Lali", label(rows.getChildAt(0)));

        // The filter hides rows with GONE rather than removing them, so child indices stay fixed;
        // the upper-case query still matches the mixed-case name.
        type(variety, R.id.txtVarietyFilter, "OKRA");
        assertEquals(View.GONE, rows.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(2).getVisibility());

        rows.getChildAt(1).performClick();
        Intent details = awaitStarted(variety);
        assertStarted(CropDetails.class, details);
        assertEquals("302", details.getStringExtra("varietyId"));
        assertEquals("Kalash Okra Hara", details.getStringExtra("varietyName"));
    }

    @Test
    public void cropDetailsShowsTheVarietyAndItsImagesFullSizeUntilBack() {
        CropDetails details = open(CropDetails.class, new Intent().putExtra("varietyId", "101").putExtra("varietyName", "Kalash Cotton Gold"));
        ViewGroup images = rows(details, R.id.rlImages);
        assertEquals("Kalash Cotton Gold", text(details, R.id.lblName));
        assertTrue(text(details, R.id.lblDescription).startsWith("Bt cotton hybrid"));
        assertEquals(2, images.getChildCount());
        ViewGroup reviews = (ViewGroup) details.findViewById(R.id.rlReviews);
        assertEquals(2, reviews.getChildCount());
        assertEquals("Suresh Yadav", ((TextView) reviews.getChildAt(1).findViewById(R.id.lblPersonName)).getText().toString());

        // The video list holds one item; its first child stays null until a layout pass, so the
        // test awaits it.
        RecyclerView videos = (RecyclerView) details.findViewById(R.id.recyclerView);
        assertEquals(1, videos.getAdapter().getItemCount());
        WebView video = (WebView) await(() -> videos.getChildAt(0));
        assertTrue(shadowOf(video).getLastLoadData().data.contains("src=\"https://www.youtube.com/embed/kalash-cotton-gold\""));

        // Tapping an image enters full-size mode: the name and enquiry button hide, the back
        // button shows and the image strip takes its parent's width.
        images.getChildAt(1).performClick();
        assertEquals(View.GONE, details.findViewById(R.id.lblName).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btn_enquiry).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_back).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, details.findViewById(R.id.hsvImages).getLayoutParams().width);

        // Back restores the details and reviews and hides itself, and the tapped image returns to
        // a width of 500.
        details.findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.lblName).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.rlReviews).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btn_back).getVisibility());
        assertEquals(500, images.getChildAt(1).getLayoutParams().width);

        // The enquiry form receives the variety's id and name as extras.
        Intent enquiry = clickForScreen(details, R.id.btn_enquiry);
        assertStarted(EnquiryForm.class, enquiry);
        assertEquals("101", enquiry.getStringExtra("varietyId"));
        assertEquals("Kalash Cotton Gold", enquiry.getStringExtra("varietyName"));
    }

    @Test
    public void anUnknownVarietyShowsTheServersMessage() {
        CropDetails details = open(CropDetails.class, new Intent().putExtra("varietyId", "999").putExtra("varietyName", "Gone"));
        // An unknown id shows the server's message as a toast instead of details.
        assertEquals("Variety not found", await(org.robolectric.shadows.ShadowToast::getTextOfLatestToast));
    }

    @Test
    public void enquirySubmitsTheTypedFieldsAndShowsTheServersMessage() throws Exception {
        EnquiryForm enquiry = open(EnquiryForm.class, new Intent().putExtra("varietyId", "301").putExtra("varietyName", "Kalash Tomato Lali"));
        // The title is the variety name followed by " Inquiry".
        assertEquals("Kalash Tomato Lali Inquiry", enquiry.getTitle().toString());
        type(enquiry, R.id.txtName, "Meena");
        type(enquiry, R.id.txtMobile, "9000000003");
        type(enquiry, R.id.txtEmail, "meena@example.com");
        type(enquiry, R.id.txtMsg, "Price for 10 packets?");
        assertEquals("Thank you, your inquiry has been submitted", clickForToast(enquiry, R.id.btnSubmit));

        // The stub records each inquiry; the typed message is stored under "inquiry", next to the
        // variety id and name taken from the extras.
        JSONObject stored = server.inquiries.get(0);
        assertEquals("Meena", stored.getString("name"));
        assertEquals("9000000003", stored.getString("mobile"));
        assertEquals("meena@example.com", stored.getString("email"));
        assertEquals("Price for 10 packets?", stored.getString("inquiry"));
        assertEquals("301", stored.getString("varietyId"));
        assertEquals("Kalash Tomato Lali", stored.getString("varietyName"));
    }
}
