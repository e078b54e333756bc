/*
 * Shows the list of upcoming products fetched from the catalog server, with a bottom navigation
 * bar that opens the other screens. onCreate sets up the global image loader and starts
 * UpcomingProductList. That task's background Call posts a fixed JSON body and returns either the
 * parsed reply or a "203"/"204" marker string. onPostExecute turns the result into a toast, or
 * into one inflated row per product, stacked inside rlUpcomingProducts by RelativeLayout BELOW
 * rules on ids starting at 200. Tapping a product image opens a borderless, full-screen dialog
 * that holds a zoomable copy of that image.
 */
package com.fenmebex.kalash;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class Upcoming extends AppCompatActivity {
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread; onPostExecute queues all its view work through it.
     */
    Handler handler = new Handler();
    /**
     * Taken from the shared ImageLoader singleton in onCreate, after initImageLoader has
     * configured it; every product thumbnail is loaded through it.
     */
    ImageLoader imageLoader;
    /**
     * Each handled item starts a new activity and returns true, so the bar marks it selected; any
     * other id returns false. This screen itself has no case here.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_categories:
                    Intent iCategory = new Intent(Upcoming.this, Categories.class);
                    startActivity(iCategory);
                    return true;
                case R.id.navigation_inquiry:
                    Intent iInquiry = new Intent(Upcoming.this, Inquiry.class);
                    startActivity(iInquiry);
                    return true;
                case R.id.navigation_more:
                    Intent iMore = new Intent(Upcoming.this, More.class);
                    startActivity(iMore);
                    return true;
                case R.id.navigation_profile:
                    Intent iProfile = new Intent(Upcoming.this, Profile.class);
                    startActivity(iProfile);
                    return true;
            }
            return false;
        }

    };

    /**
     * Configures the process-wide ImageLoader singleton. Loader threads get priority 3
     * (NORM_PRIORITY 5 minus 2). Memory holds one cached size per image. Disk cache files are
     * named by the MD5 of the URL and capped at 52,428,800 bytes (50 MB). Must run before any
     * displayImage call.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);
        // LIFO serves the most recent requests first, so the rows added last start loading before
        // earlier ones.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upcoming);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Order matters: the loader is initialised here, before the task's rows call displayImage
        // on it.
        initImageLoader(getApplicationContext());
        imageLoader = ImageLoader.getInstance();
        // Starts the fetch; rows appear only once the reply has been handled in onPostExecute.
        new UpcomingProductList().execute();

    }

    /**
     * Runs one request for the product list; the execute arguments are ignored because Call always
     * sends the same body. The progress dialog opens in onPreExecute and is dismissed first thing
     * in the posted runnable, whatever the outcome.
     */
    public class UpcomingProductList extends AsyncTask<String, String, Object> {
        private final ProgressDialog progressDialog = new ProgressDialog(Upcoming.this);
        private final Toast toast = new Toast(Upcoming.this);

        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        /**
         * Runs off the UI thread; whatever Call returns is handed unchanged to onPostExecute.
         */
        protected Object doInBackground(final String... args) {
            return Call();
        }

        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);

            handler.post(new Runnable() {
                public void run() {
                    try {
                        progressDialog.dismiss();
                        // The result is either a marker String or a JSONObject. "203" comes from
                        // an exception in Call and "204" from a non-200 HTTP status. A
                        // JSONObject's text starts with a brace, so it never equals either marker.
                        if (result.toString().equals("203")) {
                            toast.makeText(Upcoming.this, "Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();
                        } else if (result.toString().equals("204")) {
                            toast.makeText(Upcoming.this, "Null Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();
                        } else {
                            // The cast holds only because both marker strings were ruled out
                            // above.
                            JSONObject jsonResult = (JSONObject) result;
                            String responseCode = jsonResult.getString("response_code");

                            // response_code is compared as a string. Only "200" means "obj" is an
                            // array of products; otherwise "obj" is read as a message string and
                            // shown.
                            if (responseCode.equals("200")) {
                                RelativeLayout rlUpcomingProducts = findViewById(R.id.rlUpcomingProducts);
                                JSONArray upcomingProducts =
                                        jsonResult.getJSONArray("obj");
                                int count = upcomingProducts.length();
                                for (int i = 0; i < count; i++) {
                                    JSONObject upcomingProductData = (JSONObject) upcomingProducts.get(i);
                                    String id = upcomingProductData.getString("id");
                                    String name = upcomingProductData.getString("name");
                                    String image = upcomingProductData.getString("image");
                                    String description = upcomingProductData.getString("description");
                                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // Row i gets id 200+i and is placed below id 199+i. So row 1
                                    // (id 201) sits below row 0 (id 200), and row 2 sits below
                                    // 201, keeping the rows stacked in order instead of piled at
                                    // the top. Row 0 anchors to 199, which no row sets.
                                    relativeParams.addRule(RelativeLayout.BELOW, ((i + 200) - 1));
                                    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    relativeParams.setMargins(0, 25, 0, 0);

                                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // The content view is passed only to build layout params;
                                    // attachToRoot is false, so the row is attached later by
                                    // addView into rlUpcomingProducts.
                                    RelativeLayout rLayout = (RelativeLayout) inflater.inflate(R.layout.upcoming_product_layout, findViewById(android.R.id.content), false);
                                    rLayout.setId(i + 200);
                                    rLayout.setLayoutParams(relativeParams);
                                    final TextView lblName = rLayout.findViewById(R.id.lblName);
                                    final ImageView imgProduct = rLayout.findViewById(R.id.imgProduct);
                                    final TextView lblDescription = rLayout.findViewById(R.id.lblDescription);

                                    // Loads the face from assets for each row; the format call
                                    // yields "fonts/CaviarDreams.ttf".
                                    Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", "CaviarDreams.ttf"));
                                    lblName.setTypeface(font);
                                    lblDescription.setTypeface(font);

                                    lblName.setText(name);
                                    lblDescription.setText(description);
                                    // The image field is a file name appended to the server's
                                    // image path; displayImage loads it asynchronously and fills
                                    // imgProduct when it arrives.
                                    String url = "https://catalog-server.example/images/" + image;
                                    imageLoader.displayImage(url, imgProduct);

                                    imgProduct.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The dialog has no title and a transparent
                                            // background, so only the image shows.
                                            final Dialog nagDialog = new Dialog(Upcoming.this);
                                            nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            nagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                            nagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                                @Override
                                                public void onDismiss(DialogInterface arg0) {
                                                }
                                            });
                                            // The screen width and height in pixels size the
                                            // preview to the whole display.
                                            DisplayMetrics metrics = new DisplayMetrics();
                                            WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
                                            wm.getDefaultDisplay().getMetrics(metrics);
                                            final ImageView ivPreview = new ImageView(Upcoming.this);
                                            // Reuses the drawable the thumbnail holds at tap time,
                                            // so the preview shows whatever the thumbnail showed
                                            // then.
                                            ivPreview.setImageDrawable(imgProduct.getDrawable());
                                            nagDialog.addContentView(ivPreview, new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels));
                                            nagDialog.show();
                                            // PhotoViewAttacher adds pinch-zoom and panning to the
                                            // preview; it is created after show, once the view is
                                            // in the dialog, and update() re-reads the image.
                                            PhotoViewAttacher mAttacher = new PhotoViewAttacher(ivPreview);
                                            mAttacher.update();
                                        }
                                    });
                                    rlUpcomingProducts.addView(rLayout);
                                }
                            } else {
                                String message = jsonResult.getString("obj");
                                Toast.makeText(Upcoming.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ex) {
                        // Missing keys, a value of the wrong type or a failed cast in the reply
                        // all land here and appear as a toast with the exception message.
                        Toast.makeText(Upcoming.this, "Error:: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }
            });
        }

        /**
         * Runs on the background thread and POSTs the JSON body {"id":"1"}. It returns the parsed
         * JSONObject for HTTP 200, "204" for any other status, and "203" when anything throws,
         * such as a network failure or a reply that is not JSON.
         */
        public Object Call() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", "1");

                String data = jsonObject.toString();

                String urlString = "https://catalog-server.example/api/web/getUpcomingProductList";

                URL url = new URL(urlString);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");


                // Getting the output stream starts the request. writeBytes keeps only the low byte
                // of each char, which is enough for this ASCII-only body.
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();


                // getResponseCode completes the exchange and reads the status line; only 200
                // exactly counts as success.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream inputstream = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    // Each line is appended with a trailing '\r'. The lines {"a":1 and } become
                    // {"a":1\r}\r, and the JSON parser skips the carriage returns as whitespace.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                        buffer.append('\r');
                    }
                    String responseText = buffer.toString();
                    System.out.println("response text ... " + responseText);

                    // A body that is not a JSON object throws here, and the catch turns that into
                    // "203".
                    JSONObject jsonResult = new JSONObject(responseText);
                    return jsonResult;

                } else {
                    return "204";
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("in catch");
                return "203";
            }
        }
    }
}
