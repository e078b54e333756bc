/*
 * Fetches the category list from the server on a background task and builds one tappable row per
 * category in the rlCategories container, each row labelled with the category name and showing its
 * picture through the shared ImageLoader. onCreate wires the bottom navigation, initialises the
 * image loader through Variety and only then starts CategoryList, because the rows built later
 * call displayImage on that loader. CategoryList.Call returns either the parsed JSON reply or a
 * plain status string, and onPostExecute tells the two apart before reading "response_code" and
 * "obj". A tap on a row opens Variety with that category's id and name as extras.
 */
package com.fenmebex.kalash;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the seed categories; a tap opens Variety with the category's id and name.
 */
public class Categories extends AppCompatActivity {
    /**
     * Set in onCreate from the singleton and used by every row to load its picture.
     */
    ImageLoader imageLoader;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    Handler handler = new Handler();
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as selected; an id not listed falls through to
            // false and leaves the selection unchanged.
            switch (item.getItemId()) {
                case R.id.navigation_categories:
                    // Already on this screen, so nothing is started.
                    return true;
                case R.id.navigation_inquiry:
                    Intent iInquiry = new Intent(Categories.this, Inquiry.class);
                    startActivity(iInquiry);
                    return true;
                case R.id.navigation_more:
                    Intent iMore = new Intent(Categories.this, More.class);
                    startActivity(iMore);
                    return true;
                case R.id.navigation_profile:
                    Intent iProfile = new Intent(Categories.this, Profile.class);
                    startActivity(iProfile);
                    return true;
            }
            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Marks the categories tab; if this selection reaches the listener, that case only returns
        // true, so no screen is started from here.
        navigation.setSelectedItemId(R.id.navigation_categories);
        // Must run before getInstance below, since every row's displayImage call uses the loader
        // set up here.
        Variety.initImageLoader(getApplicationContext());
        imageLoader = ImageLoader.getInstance();
        // Runs the request off the main thread; rows appear only once the work posted from
        // onPostExecute has run.
        new CategoryList().execute();
    }

    public class CategoryList extends AsyncTask<String, String, Object> {
        private final ProgressDialog progressDialog = new ProgressDialog(Categories.this);

        protected void onPreExecute() {
            // Shown before the request starts and dismissed first thing in the posted result
            // handler, whichever branch follows.
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        protected Object doInBackground(final String... args) {
            // Runs on a background thread; Call already folds any failure into the "203" or "204"
            // string.
            return Call();
        }

        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);

            // Defers the UI work to a later turn of the main thread's queue, through the handler
            // created with the activity.
            handler.post(new Runnable() {
                public void run() {
                    try {
                        // Dismissed before any branch, so the dialog also closes when reading the
                        // reply throws into the catch below.
                        progressDialog.dismiss();
                        // A parsed reply is a JSONObject whose text begins with a brace, so only
                        // Call's plain status strings can match these codes.
                        if (result.toString().equals("203")) {
                            Toast.makeText(Categories.this, "Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();
                        } else if (result.toString().equals("204")) {
                            Toast.makeText(Categories.this, "Null Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();
                        } else {
                            // The cast holds because Call returns nothing but the two strings and
                            // a JSONObject.
                            JSONObject jsonResult = (JSONObject) result;
                            String responseCode = jsonResult.getString("response_code");

                            // This is the server's own status inside the body, separate from the
                            // HTTP status checked in Call.
                            if (responseCode.equals("200")) {
                                RelativeLayout rlCategories = findViewById(R.id.rlCategories);
                                JSONArray categories = jsonResult.getJSONArray("obj");
                                int count = categories.length();
                                // An empty "obj" array adds no rows and shows no message.
                                for (int i = 0; i < count; i++) {
                                    JSONObject categoryData = (JSONObject) categories.get(i);
                                    final String id = categoryData.getString("id");
                                    final String name = categoryData.getString("name");
                                    String image = categoryData.getString("image");

                                    // Rows get ids 200, 201, ... and each one sits below the previous one
                                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // For i = 2 the row gets id 202 and is placed below 201; for i
                                    // = 0 the anchor is 199, which no row built here carries, so
                                    // the first row has no row above it.
                                    relativeParams.addRule(RelativeLayout.BELOW, ((i + 200) - 1));
                                    relativeParams.setMargins(0, 25, 0, 0);

                                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // The content view is used only as the parent for inflating,
                                    // without attaching; the params set just after replace the
                                    // inflated ones.
                                    RelativeLayout rLayout = (RelativeLayout) inflater.inflate(R.layout.category_layout, findViewById(android.R.id.content), false);
                                    // Must be set so that the next row's BELOW rule can find this
                                    // one.
                                    rLayout.setId(i + 200);
                                    rLayout.setLayoutParams(relativeParams);
                                    TextView lblCategory = rLayout.findViewById(R.id.lblCategory);
                                    ImageView imgCategory = rLayout.findViewById(R.id.imgCategory);

                                    // The typeface is loaded from assets again for each row.
                                    lblCategory.setTypeface(Typeface.createFromAsset(getAssets(), String.format(Locale.US, "fonts/%s", "Raleway-Regular.ttf")));
                                    lblCategory.setText(name);
                                    imageLoader.displayImage("https://catalog-server.example/images/" + image, imgCategory);

                                    // Each listener captures its own row's id and name; Variety
                                    // reads them from the categoryId and categoryName extras.
                                    rLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent i = new Intent(Categories.this, Variety.class);
                                            i.putExtra("categoryId", id);
                                            i.putExtra("categoryName", name);
                                            startActivity(i);
                                        }
                                    });

                                    rlCategories.addView(rLayout);
                                }
                            } else {
                                // For any other response_code, "obj" carries the message text
                                // shown to the user.
                                Toast.makeText(Categories.this, jsonResult.getString("obj"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ex) {
                        // Catches missing keys, wrong value types and failed casts in the reply,
                        // and shows the exception message.
                        Toast.makeText(Categories.this, "Error:: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }
            });
        }

        // Returns the parsed JSON response, "204" on a non-200 HTTP status or "203" on failure
        public Object Call() {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL("https://api.example/api/web/getCategoryList").openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                // The request body is always the object {"id":"1"}.
                wr.writeBytes(new JSONObject().put("id", "1").toString());
                wr.flush();
                wr.close();

                // Only HTTP 200 reads the body; any other status gives "204" without reading it.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputstream = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
                    StringBuilder buffer = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with carriage returns, which the JSON parser treats
                        // as whitespace between tokens.
                        buffer.append(line).append('\r');
                    }
                    // Text that is not a single JSON object throws here and ends as "203".
                    return new JSONObject(buffer.toString());
                } else {
                    return "204";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Connection, write and parse failures all end up here alike.
                return "203";
            }
        }
    }
}
