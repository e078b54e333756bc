/*
 * Fetches the list of gallery images from the server and lays them out two per row, loading each
 * picture through the shared Universal Image Loader singleton. onCreate wires the bottom
 * navigation, configures the image loader and starts a GalleryList task. The task's background
 * step posts a fixed JSON body and returns the parsed reply or a marker string: "203" on an
 * exception, "204" on a non-200 status. Its completion step, run through the activity's handler,
 * either shows an error toast or inflates one row layout per pair of images. It chains the rows
 * vertically by id and gives every filled image a click listener that opens an enlarged copy in a
 * dialog.
 */
package com.fenmebex.kalash;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class Gallery extends AppCompatActivity {

    /**
     * Bound to the main thread because the activity is constructed there; GalleryList posts its
     * view-building work through it.
     */
    Handler handler = new Handler();
    /**
     * Set in onCreate before the task starts, so the row-building code always finds it assigned.
     */
    ImageLoader imageLoader;

    /**
     * Configures the process-wide ImageLoader singleton. It runs on every onCreate of this
     * activity, before getInstance is used for display.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Thread.MAX_PRIORITY is 10, so loader threads run at priority 8.
        config.threadPriority(Thread.MAX_PRIORITY - 2);
        // Keeps at most one decoded size of each image URI in the memory cache.
        config.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by the MD5 hash of the image URI.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(100 * 1024 * 1024); // 100 MiB
        // The most recently queued display task runs first, so the images requested last start
        // loading first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }


    /**
     * Each of the four known items opens its activity and returns true, so the item is shown as
     * selected. Any other id falls through to return false, and the selection is not applied.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_categories:
                    Intent intentCategories = new Intent(Gallery.this, Categories.class);
                    startActivity(intentCategories);
                    return true;
                case R.id.navigation_inquiry:
                    Intent intentInquiry = new Intent(Gallery.this, Inquiry.class);
                    startActivity(intentInquiry);
                    return true;
                case R.id.navigation_profile:
                    Intent intentProfile = new Intent(Gallery.this, Profile.class);
                    startActivity(intentProfile);
                    return true;
                case R.id.navigation_more:
                    Intent intentMore = new Intent(Gallery.this, More.class);
                    startActivity(intentMore);
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // The loader must be configured before displayImage is called on the rows built later.
        initImageLoader(getApplicationContext());
        imageLoader = ImageLoader.getInstance(); // Get singleton instance

        // Call takes no arguments, so none are passed.
        new GalleryList().execute();
    }

    public class GalleryList extends AsyncTask<String, String, Object> {
        private final ProgressDialog progressDialog = new ProgressDialog(Gallery.this);
        private final Toast toast = new Toast(Gallery.this);

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage("Processing");
            this.progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... args) {
            return Call();
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            // The row building touches views, so it is posted to the main-thread handler. The
            // catch below also turns JSON errors, such as a missing "obj" array, into an "Error::
            // " toast.
            handler.post(new Runnable() {
                public void run() {
                    try {
                        GalleryList.this.progressDialog.dismiss();
                        // The marker strings are checked before the cast; a JSONObject's text
                        // begins with a brace and never equals them.
                        if (result.toString().equals("203")) {

                            GalleryList.this.toast.makeText(Gallery.this, "Ooops ! Server Couldn't get Connected.", toast.LENGTH_LONG).show();

                        } else if (result.toString().equals("204")) {
                            GalleryList.this.toast.makeText(Gallery.this, "Null Ooops ! Server Couldn't get Connected.", toast.LENGTH_LONG).show();
                        } else {
                            // Only the JSONObject that Call returns on HTTP 200 reaches this cast.
                            JSONObject jsnobject = (JSONObject) result;
                            String response_code = jsnobject.getString("response_code");

                            if(response_code.equals("200"))
                            {
                                // The rows are added to this container, each one positioned
                                // relative to the previous row by id.
                                RelativeLayout rlGallery = findViewById(R.id.rlGallery);
                                JSONArray obj = jsnobject.getJSONArray("obj");
                                // i walks the array, k is its length and rowCtr counts rows; an
                                // empty array adds no rows.
                                int i = 0;
                                int k = obj.length();
                                String myJSONimg="";
                                int rowCtr = 0;
                                // Each row holds up to two images
                                while ( i < k){
                                    // Every element must be an object with an "image" string.
                                    // Otherwise a JSONException stops the loop, and the rows added
                                    // so far stay on screen.
                                    JSONObject imagePath = obj.getJSONObject(i);
                                    String image = imagePath.getString("image");
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // Row n gets id 200 + n and sits below id 199 + n, the
                                    // previous row. Example: rows 0, 1 and 2 get ids 200, 201 and
                                    // 202, and row 2 is placed below 201. For row 0 the rule names
                                    // id 199, which no row of this loop carries.
                                    params.addRule(RelativeLayout.BELOW, rowCtr + 200 -1);
                                    params.setMargins(0,4,0,0);

                                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // The content view is used only to produce layout parameters;
                                    // false leaves the row unattached until addView at the end of
                                    // the iteration, after its params are replaced.
                                    final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.gallery_layout, findViewById(android.R.id.content), false);
                                    // This id is what the next row's BELOW rule points at.
                                    layout.setId(rowCtr+200);
                                    layout.setLayoutParams(params);

                                    ImageView jsonImage1 = layout.findViewById(R.id.imgGallery1);
                                    ImageView jsonImage2 = layout.findViewById(R.id.imgGallery2);
                                    // The "image" field is appended to the fixed images base path
                                    // to form the URL to load.
                                    myJSONimg = "https://app.example/images/"+image;

                                   imageLoader.displayImage(myJSONimg, jsonImage1);
                                   // On tap, the thumbnail's current drawable is shown in a
                                   // title-less dialog with a transparent background, and
                                   // PhotoViewAttacher makes it pinch-zoomable. If loading has not
                                   // finished, the dialog shows whatever drawable the view holds
                                   // at that moment.
                                   jsonImage1.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           final Dialog nagDialog = new Dialog(Gallery.this);
                                           nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                           nagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                           nagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                               @Override
                                               public void onDismiss(DialogInterface arg0) {
                                               }
                                           });
                                           ImageView imageView = new ImageView(Gallery.this);
                                           // Reuses the drawable already in the thumbnail instead
                                           // of fetching the image again.
                                           imageView.setImageDrawable(jsonImage1.getDrawable());
                                           nagDialog.addContentView(imageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                           nagDialog.show();
                                           PhotoViewAttacher pAttacher;
                                           pAttacher = new PhotoViewAttacher(imageView);
                                           pAttacher.update();
                                       }
                                   });
                                    // Moves past the first image. If that was the last element,
                                    // the row's second ImageView keeps no image and no click
                                    // listener. Example: 5 images fill rows 200 and 201 completely
                                    // and only the left slot of row 202.
                                    i++;

                                    if (i < k) {
                                        JSONObject imagePath2 = obj.getJSONObject(i);
                                        String image1 = imagePath2.getString("image");
                                        myJSONimg = "https://app.example/images/"+image1;
                                        imageLoader.displayImage(myJSONimg, jsonImage2);
                                        // Opens the right-hand image's current drawable in the
                                        // same kind of dialog.
                                        jsonImage2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                final Dialog nagDialog = new Dialog(Gallery.this);
                                                nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                nagDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                nagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface arg0) {
                                                    }
                                                });
                                                ImageView imageView = new ImageView(Gallery.this);
                                                imageView.setImageDrawable(jsonImage2.getDrawable());
                                                nagDialog.addContentView(imageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                                nagDialog.show();
                                            }
                                        });
                                        i++;
                                    }
                                    // The row is added only after both slots are set; rowCtr then
                                    // advances so that the next row's id and BELOW rule line up.
                                    rlGallery.addView(layout);
                                    rowCtr++;
                                }

                            }
                            else{
                                // On a non-200 code, "obj" is read as a message string and shown.
                                String responseText = jsnobject.getString("obj");

                                Toast.makeText(Gallery.this, responseText, Toast.LENGTH_LONG).show();
                            }

                        }

                    } catch (Exception e) {
                        Toast.makeText(Gallery.this, "Error:: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Returns the parsed JSONObject on HTTP 200, "204" for any other status, and "203" for any
         * exception, including an unparseable body.
         */
        public Object Call(){
            try {
                JSONObject jsonObj= new JSONObject();
                // The request body is always {"id":"1"}; no user input is sent.
                jsonObj.put("id","1");
                String JSONRequestAsString = jsonObj.toString();
                URL url = new URL("https://app.example/api/web/getGalleryImageList");
                HttpURLConnection connection = (HttpURLConnection)
                        url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/json");
                DataOutputStream outputStream =
                        new DataOutputStream(
                                connection.getOutputStream () );
                // writeBytes keeps only the low byte of each char, which is enough for this
                // all-ASCII body.
                outputStream.writeBytes ( JSONRequestAsString );
                outputStream.flush ();
                outputStream.close ();
                // Blocks until the server's status line arrives.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream));
                    StringBuffer response = new StringBuffer();
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        response.append(inputLine);
                        // Lines are rejoined with carriage returns, which the JSON parser accepts
                        // as whitespace.
                        response.append('\r');
                    }
                    System.out.println("response text ... "+ response);

                    JSONObject obj = new JSONObject(response.toString());
                    return obj;

                }
                else {
                    return ("204");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println("in catch");
                return("203");
            }
        }

    }

}
