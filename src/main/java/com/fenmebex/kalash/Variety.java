/*
 * Lists the varieties of one category, chosen by the categoryId and categoryName extras, and opens
 * CropDetails for a tapped variety. onCreate titles the screen, sets up the bottom bar and image
 * loader, starts VarietyList with the category id, and wires up the filter box. VarietyList posts
 * {"categoryId": id} in the background, then turns the reply into a toast or into one inflated row
 * per variety, stacked in rlVarieties by BELOW rules on ids from 200. filterVariety hides each row
 * whose label does not contain the typed text, acting only on the rows added so far.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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

public class Variety extends AppCompatActivity {
    ImageLoader imageLoader;
    /**
     * Built on the main thread during construction, so work posted from onPostExecute runs on the
     * UI thread.
     */
    Handler handler = new Handler();
    /**
     * Starts the matching activity and returns true for the four handled ids; any other item
     * returns false and stays unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_categories:
                    Intent iCategory = new Intent(Variety.this, Categories.class);
                    startActivity(iCategory);
                    return true;
                case R.id.navigation_inquiry:
                    Intent iInquiry = new Intent(Variety.this, Inquiry.class);
                    startActivity(iInquiry);
                    return true;
                case R.id.navigation_more:
                    Intent iMore = new Intent(Variety.this, More.class);
                    startActivity(iMore);
                    return true;
                case R.id.navigation_profile:
                    Intent iProfile = new Intent(Variety.this, Profile.class);
                    startActivity(iProfile);
                    return true;
            }
            return false;
        }

    };

    /**
     * Configures the shared ImageLoader: priority-3 threads, one in-memory size per image,
     * MD5-named disk cache files within 50 MB, and the newest requests first. It must run before
     * rows call displayImage.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_variety);
        // Both extras come from the launching intent; if either is absent, getStringExtra gives
        // null and the title reads "Varieties of null".
        String categoryId = getIntent().getStringExtra("categoryId");
        String categoryName = getIntent().getStringExtra("categoryName");
        setTitle("Varieties of " + categoryName);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        initImageLoader(getApplicationContext());
        imageLoader = ImageLoader.getInstance();
        // The category id becomes args[0] in doInBackground; the filter below is wired while this
        // request is still running.
        new VarietyList().execute(categoryId);

        EditText txtVarietyFilter = findViewById(R.id.txtVarietyFilter);
        txtVarietyFilter.addTextChangedListener(new TextWatcher() {

            // Runs on every edit, so the filter is reapplied on each keystroke with the full
            // current text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When user changed the Text
                filterVariety(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Case-insensitive substring match on each row's label: typing "ro" keeps "Rose" and "Carrot"
     * and hides "Lily", and empty text matches every label, so all rows show. Rows added after the
     * last edit keep their default visibility until the text changes again.
     */
    public void filterVariety(CharSequence cs) {
        RelativeLayout rlVarieties = findViewById(R.id.rlVarieties);
        int count = rlVarieties.getChildCount();
        for (int i = 0; i < count; i++) {
            // Each child of rlVarieties must be a RelativeLayout containing lblCategory, as the
            // rows built in onPostExecute are; any other child breaks the cast or the lookup.
            RelativeLayout rlVarietyDetail = (RelativeLayout) rlVarieties.getChildAt(i);
            TextView lblCategory = rlVarietyDetail.findViewById(R.id.lblCategory);
            if (lblCategory.getText().toString().toLowerCase().contains(cs.toString().toLowerCase()))
                rlVarietyDetail.setVisibility(View.VISIBLE);
            else
                rlVarietyDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the varieties for one category. The progress dialog shows before the request and is
     * dismissed at the start of the posted runnable on every path.
     */
    public class VarietyList extends AsyncTask<String, String, Object> {
        private final ProgressDialog progressDialog = new ProgressDialog(Variety.this);
        private final Toast toast = new Toast(Variety.this);

        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        /**
         * Only the first argument is read, so execute must be given at least one, the category id.
         */
        protected Object doInBackground(final String... args) {
            return Call(args[0]);
        }

        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);

            handler.post(new Runnable() {
                public void run() {
                    try {
                        progressDialog.dismiss();
                        // "203" marks an exception in Call and "204" a non-200 HTTP status; a
                        // parsed JSONObject never prints as either value.
                        if (result.toString().equals("203")) {
                            toast.makeText(Variety.this, "Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();
                        } else if (result.toString().equals("204")) {
                            toast.makeText(Variety.this, "Null Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject jsonResult = (JSONObject) result;
                            String responseCode = jsonResult.getString("response_code");

                            // Only the string "200" makes "obj" an array of varieties; any other
                            // code treats "obj" as a message for a toast.
                            if (responseCode.equals("200")) {
                                RelativeLayout rlVarieties = findViewById(R.id.rlVarieties);
                                JSONArray varieties =
                                        jsonResult.getJSONArray("obj");
                                int count = varieties.length();
                                for (int i = 0; i < count; i++) {
                                    JSONObject varietyData = (JSONObject) varieties.get(i);
                                    // id and name are final so the click listener below can
                                    // capture this row's values.
                                    final String id = varietyData.getString("id");
                                    final String name = varietyData.getString("name");
                                    String image = varietyData.getString("image");

                                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // Row i takes id 200+i and sits below id 199+i. With three
                                    // varieties, ids 200, 201 and 202 stack in order, 201 below
                                    // 200 and 202 below 201.
                                    relativeParams.addRule(RelativeLayout.BELOW, ((i + 200) - 1));
                                    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                    relativeParams.setMargins(0, 25, 0, 0);

                                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // Inflated against the content view for layout params only,
                                    // not attached, so addView below is what places it in
                                    // rlVarieties.
                                    RelativeLayout rLayout = (RelativeLayout) inflater.inflate(R.layout.category_layout, findViewById(android.R.id.content), false);
                                    rLayout.setId(i + 200);
                                    rLayout.setLayoutParams(relativeParams);
                                    TextView lblCategory = rLayout.findViewById(R.id.lblCategory);
                                    final ImageView imgCategory = rLayout.findViewById(R.id.imgCategory);

                                    // Resolves to "fonts/Raleway-Regular.ttf" and is loaded again
                                    // for every row.
                                    Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", "Raleway-Regular.ttf"));
                                    lblCategory.setTypeface(font);
                                    lblCategory.setText(name);
                                    // The image file name is appended to the server's image path
                                    // and loaded asynchronously into the row's ImageView.
                                    String url = "https://catalog-server.example/images/" + image;
                                    imageLoader.displayImage(url, imgCategory);

                                    // The whole row is clickable, not just the image.
                                    rLayout.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Passes this row's id and name under "varietyId" and
                                            // "varietyName" to CropDetails.
                                            Intent i = new Intent(Variety.this, CropDetails.class);
                                            i.putExtra("varietyId", id);
                                            i.putExtra("varietyName", name);
                                            startActivity(i);
                                        }
                                    });

                                    rlVarieties.addView(rLayout);
                                }
                            } else {
                                String message = jsonResult.getString("obj");
                                Toast.makeText(Variety.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ex) {
                        // Missing keys, wrong value types or a failed cast in the reply end up
                        // here as a toast with the exception message.
                        Toast.makeText(Variety.this, "Error:: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }
            });
        }

        /**
         * Runs on the background thread and POSTs {"categoryId": categoryId} as JSON. It returns
         * the parsed JSONObject on HTTP 200, "204" for any other status, and "203" if any step
         * throws.
         */
        public Object Call(String categoryId) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("categoryId", categoryId);
                String data = jsonObject.toString();

                System.out.print(categoryId);


                String urlString = "https://catalog-server.example/api/web/getVarietyList";

                URL url = new URL(urlString);

                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");


                // Opening the output stream sends the request; writeBytes keeps only the low byte
                // of each char, so non-ASCII characters in the category id are cut down to their
                // low byte.
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(data);
                wr.flush();
                wr.close();


                // getResponseCode finishes the exchange; only status 200 exactly is read as a
                // reply body.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream inputstream = con.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    // Lines are joined with a trailing '\r', which the JSON parser treats as
                    // whitespace.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                        buffer.append('\r');
                    }
                    String responseText = buffer.toString();
                    System.out.println("response text ... " + responseText);

                    // A reply that is not a JSON object throws here and is reported as "203" by
                    // the catch.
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
