/*
 * Shows one crop variety and its images, videos and reviews. onCreate reads the variety id and
 * name from the launching intent, wires the bottom navigation and the enquiry button, configures
 * the image loader and a horizontal video list, then starts a CropDetail task. That task posts the
 * id as JSON to the getVarietyDetail endpoint off the UI thread. Back on the UI thread it fills in
 * the name and description and adds one image view per image file, one video item per accepted web
 * link and one inflated row per review. Two click listeners share the image views and the urls
 * field, and they switch the screen between a full-size image mode and the normal layout.
 */
package com.fenmebex.kalash;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CropDetails extends AppCompatActivity {

    /**
     * Singleton loader, fetched only after initImageLoader has configured it, so every later
     * displayImage call uses that configuration.
     */
    ImageLoader imageLoader;
    RecyclerView recyclerView;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread.
     */
    Handler handler =  new Handler();

    /**
     * Items shown by every VideoAdapter created here. It is created empty in onCreate and filled
     * only by the video loop of the response handler.
     */
    Vector<YoutubeVideo> youtubeVideos;
    /**
     * Image URLs by position, filled as image views are added to rlImages. Both layout-switch
     * listeners reload child j from urls[j], so the order of this array must match the order of
     * the views in rlImages.
     */
    String[] urls;

    /**
     * Builds a Universal Image Loader configuration for the given context and installs it on the
     * shared ImageLoader instance. onCreate calls it before fetching the instance.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Loader threads run two steps below normal priority, so image decoding competes less with
        // the UI thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // The memory cache keeps a single decoded size per image URI instead of one entry per
        // requested view size.
        config.denyCacheImageMultipleSizesInMemory();
        // Disk cache files are named by the MD5 hash of the image URI.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        // The most recently queued image loads first, so the newest views requested are served
        // before older requests.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    private static boolean isWebLink(String link) {
        String scheme = Uri.parse(link).getScheme();
        return scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Each of the four known menu ids opens its activity and returns true so the item
            // shows as selected. Any other id returns false.
            switch (item.getItemId()) {
                case R.id.navigation_profile:
                    Intent intentProfile = new Intent(CropDetails.this,Profile.class);
                    startActivity(intentProfile);
                    return true;
                case R.id.navigation_categories:
                    Intent intent = new Intent(CropDetails.this,Categories.class);
                    startActivity(intent);
                    return true;
                case R.id.navigation_inquiry:
                    Intent intentInquiry = new Intent(CropDetails.this,Inquiry.class);
                    startActivity(intentInquiry);
                    return true;
                case R.id.navigation_more:
                    Intent intentMore = new Intent(CropDetails.this,More.class);
                    startActivity(intentMore);
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_details);

        // Both extras come from the caller. If one is absent, getStringExtra yields null and the
        // title reads "null Details".
        final String varietyId = getIntent().getStringExtra( "varietyId" );
        final String varietyName = getIntent().getStringExtra( "varietyName" );

        setTitle(varietyName + " Details");

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Passes the same id and name on to EnquiryForm, which reads them under the same extra
        // keys.
        Button btn_enquiry = findViewById(R.id.btn_enquiry);
        btn_enquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                Intent intent = new Intent(CropDetails.this, EnquiryForm.class);
                intent.putExtra("varietyId", varietyId);
                intent.putExtra("varietyName", varietyName);
                startActivity(intent);
            }
        });


        // Created before the task starts, because the response handler adds items to it.
        youtubeVideos = new Vector<>( );

        recyclerView = findViewById(R.id.recyclerView);

        // A horizontal orientation makes the video items scroll sideways in one row.
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(CropDetails.this);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(horizontalLayoutManager);

        // The loader must be configured before getInstance is used and before the task can call
        // displayImage.
        initImageLoader(getApplicationContext());
        imageLoader = ImageLoader.getInstance();

        // The only network request on this screen; its result is handled in
        // CropDetail.onPostExecute.
        new CropDetail().execute(varietyId);

    }

    /**
     * Fetches the variety details in the background and builds the detail views from the response
     * on the UI thread.
     */
    public class CropDetail extends AsyncTask<String, String, Object> {
        /**
         * Created with the task, shown before the request starts and dismissed when the result is
         * handled.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(CropDetails.this);

        @Override
        protected void onPreExecute(){
            this.progressDialog.setMessage("Processing");
            this.progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... params) {
            // params[0] is the variety id passed to execute. Call blocks on network I/O, which is
            // why it runs here rather than on the UI thread.
            return Call(params[0]);
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute( result );

            // The body runs as a separate message on the UI thread's queue, through the handler
            // owned by the activity.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Dismissed first, so the dialog also closes when parsing below throws.
                        progressDialog.dismiss();

                        // Call returns one of the two marker strings on failure. A JSONObject
                        // result never matches either string and falls through to the parsing
                        // branch.
                        if ((result.toString().equals("203"))) {
                            Toast.makeText( CropDetails.this, "Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG ).show();
                        }
                        else if ((result.toString().equals("204"))) {
                            Toast.makeText( CropDetails.this, "Null Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG ).show();
                        }
                        else{

                            // Any result that is neither marker must be the parsed response.
                            JSONObject obj = (JSONObject) result;

                            String response_code = obj.getString("response_code");

                            // The server's own status is a string field inside the body, separate
                            // from the HTTP status that Call has already checked.
                            if(response_code.equals("200")){
                                JSONObject variety = obj.getJSONObject("obj");

                                String id = variety.getString("id");
                                String name = variety.getString("name");
                                String description = variety.getString("description");
                                String category = variety.getString("category");

                                // getJSONArray throws when a key is missing, which sends the whole
                                // display into the catch toast. All three lists must therefore be
                                // present, even when empty.
                                JSONArray imageList = variety.getJSONArray("imageList");
                                JSONArray videoList = variety.getJSONArray("videoList");
                                JSONArray reviewList = variety.getJSONArray("reviewList");

                                TextView lblName = findViewById(R.id.lblName);
                                TextView lblDescription = findViewById(R.id.lblDescription);

                                // Loads the Raleway font from assets once per response; the review
                                // rows below reuse it.
                                Typeface myFont = Typeface.createFromAsset (getApplicationContext().getAssets(), String.format(Locale.US, "fonts/%s", "Raleway-Regular.ttf"));
                                lblName.setTypeface(myFont);
                                lblDescription.setTypeface(myFont);

                                lblName.setText(name);
                                lblDescription.setText(description);

                                int len = imageList.length();
                                RelativeLayout rl = findViewById(R.id.rlImages);
                                RelativeLayout rlReviews = findViewById(R.id.rlReviews);

                                // Replaced on each response, sized to the image count, so urls[i]
                                // pairs with the view that has id 200 + i.
                                urls = new String[len];

                                for(int i=0; i<len; i++)
                                {

                                    JSONObject image = (JSONObject) imageList.get(i);

                                    String fileName = image.getString("fileName");

                                    // The file name is appended to the fixed images path as it is.
                                    String url = "https://server.example/images/"+fileName;
                                    urls[i] = url;

                                    // Images get ids 200, 201, ... and each one sits right of the previous one
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( 500, 500);
                                    // Image i is placed right of id 200 + i - 1. For example,
                                    // image 2 gets id 202 and sits right of 201. For image 0 the
                                    // anchor is 199, which no image view here carries.
                                    params.addRule( RelativeLayout.RIGHT_OF, 200 + i-1 );
                                    params.setMargins(0, 0, 15, 0);

                                    ImageView imageView = new ImageView(CropDetails.this.getBaseContext());
                                    imageView.setLayoutParams(params);
                                    imageView.setId(200 + i);

                                    imageLoader.displayImage(url, imageView);

                                    // Back button restores the normal detail view with small thumbnails
                                    Button btn_back = findViewById(R.id.btn_back);
                                    // This listener is assigned once per image, and each
                                    // assignment replaces the last. Every copy does the same work,
                                    // because it reads rl and urls only when clicked.
                                    btn_back.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view){

                                            lblDescription.setVisibility(View.VISIBLE);
                                            lblName.setVisibility(View.VISIBLE);

                                            recyclerView.setVisibility(View.VISIBLE);
                                            rlReviews.setVisibility(View.VISIBLE);

                                            Button btn_enquiry = findViewById(R.id.btn_enquiry);
                                            btn_enquiry.setVisibility(View.VISIBLE);
                                            Button btn_back = findViewById(R.id.btn_back);
                                            btn_back.setVisibility(View.GONE);

                                            LinearLayout lblReview = findViewById( R.id.lblTitleReview );
                                            lblReview.setVisibility(View.VISIBLE);

                                            // Wrap-content size shrinks the scroller back around
                                            // the 500 by 500 thumbnails.
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                            );

                                            HorizontalScrollView hsv = findViewById(R.id.hsvImages);
                                            hsv.setLayoutParams(params);

                                            // Counts the children of rlImages at click time, so
                                            // child j is matched with urls[j].
                                            int len = rl.getChildCount();
                                            for(int j=0; j<len; j++)
                                            {
                                                // Fresh params are needed because the RIGHT_OF rule
                                                // lives in the params object. Each view is given its
                                                // 500 by 500 size, chain anchor and id again.
                                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams( 500, 500);
                                                params2.addRule( RelativeLayout.RIGHT_OF, 200 + j-1 );
                                                params2.setMargins(0, 0, 15, 0);

                                                ImageView imgView = (ImageView) rl.getChildAt(j);
                                                imgView.setLayoutParams(params2);
                                                imgView.setId(200 + j);

                                                // Reloads the image so it is decoded for the
                                                // thumbnail size.
                                                imageLoader.displayImage(urls[j], imgView);
                                            }
                                        }
                                    });

                                    // Tapping an image hides the rest and shows the images full size
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view){

                                            lblDescription.setVisibility(View.GONE);
                                            lblName.setVisibility(View.GONE);

                                            recyclerView.setVisibility(View.GONE);
                                            rlReviews.setVisibility(View.GONE);

                                            Button btn_enquiry = findViewById(R.id.btn_enquiry);
                                            btn_enquiry.setVisibility(View.GONE);
                                            Button btn_back = findViewById(R.id.btn_back);
                                            btn_back.setVisibility(View.VISIBLE);

                                            LinearLayout lblReview = findViewById( R.id.lblTitleReview );
                                            lblReview.setVisibility(View.GONE);

                                            // The scroller fills its parent so the enlarged images
                                            // take over the screen.
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT
                                            );

                                            HorizontalScrollView hsv = findViewById(R.id.hsvImages);
                                            hsv.setLayoutParams(params);

                                            int len = rl.getChildCount();
                                            for(int j=0; j<len; j++)
                                            {
                                                // Full parent width with wrap-content height; the
                                                // RIGHT_OF chain still lines the images up side by
                                                // side.
                                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                                params2.addRule( RelativeLayout.RIGHT_OF, 200 + j-1 );
                                                params2.setMargins(0, 0, 15, 0);

                                                ImageView imgView = (ImageView) rl.getChildAt(j);
                                                imgView.setLayoutParams(params2);
                                                imgView.setId(200 + j);

                                                imageLoader.displayImage(urls[j], imgView);
                                            }


                                        }
                                    });

                                    // The id and listener are set before the view is added, so the
                                    // next image's RIGHT_OF rule can find this view.
                                    rl.addView(imageView);

                                }

                                // Each link that passes isWebLink becomes one item; any other link
                                // is skipped.
                                len = videoList.length();
                                for(int i=0; i<len; i++)
                                {
                                    JSONObject image = (JSONObject) videoList.get(i);

                                    String youtubeLink = image.getString("youtubeLink");
                                    if (!isWebLink(youtubeLink)) {
                                        continue;
                                    }
                                    // htmlEncode escapes characters such as quotes and ampersands,
                                    // so the link stays inside the src attribute value of the
                                    // iframe markup.
                                    String videoTag = "<iframe width=\"80%\" height=\"100%\" src=\"" + TextUtils.htmlEncode(youtubeLink) + "\" frameborder=\"0\" allow=\"accelerometer; autoplay; encrypted-media; gyroscope; picture-in-picture\" allowfullscreen></iframe>";
                                    // Adding items to Vector object
                                    youtubeVideos.add(new YoutubeVideo(videoTag));
                                    // A new adapter over the same vector is set for each accepted
                                    // link, so after the loop the last one shows them all. If no
                                    // link is accepted, no adapter is set.
                                    VideoAdapter movieAdapter = new VideoAdapter(youtubeVideos);
                                    recyclerView.setAdapter(movieAdapter);
                                }

                                len = reviewList.length();
                                for(int i=0; i<len; i++)
                                {
                                    JSONObject review = (JSONObject) reviewList.get(i);

                                    String personName = review.getString("personName");
                                    String comment = review.getString("comment");

                                    // Reviews get ids 400, 401, ... and each one sits below the previous one
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // Review i is placed below id 400 + i - 1. For example, review
                                    // 1 (id 401) sits below review 0 (id 400), and review 0's
                                    // anchor, 399, belongs to no review row.
                                    params.addRule( RelativeLayout.BELOW, 400 + i-1 );
                                    params.addRule( RelativeLayout.ALIGN_PARENT_LEFT );

                                    params.setMargins(0, 25, 0, 0);

                                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // The content view supplies layout params for inflation, but
                                    // attachToRoot is false, so the row is attached only by the
                                    // addView into rlReviews below.
                                    RelativeLayout rlReview = (RelativeLayout)inflater.inflate(R.layout.review_layout, findViewById(android.R.id.content),  false);
                                    rlReview.setId(400 + i);

                                    rlReview.setLayoutParams(params);

                                    TextView personName2 = rlReview.findViewById(R.id.lblPersonName);
                                    TextView comment2 = rlReview.findViewById(R.id.lblComment);

                                    personName2.setTypeface(myFont);
                                    comment2.setTypeface(myFont);

                                    personName2.setText(personName);
                                    comment2.setText(comment);

                                    rlReviews.addView(rlReview);
                                }

                            }
                            else{
                                // On a server status other than 200, "obj" holds a message string
                                // rather than a variety object, and it is shown as is.
                                String error = obj.getString("obj");
                                Toast.makeText(CropDetails.this, error, Toast.LENGTH_LONG).show();
                            }

                        }

                    }catch(Exception ex){
                        // Catches missing keys, wrong types and the casts above, and shows the
                        // exception message instead of closing the screen.
                        Toast.makeText(CropDetails.this, "Error:: "+ ex.getMessage(),  Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }
            });

        }

        // Returns the parsed JSON response, "204" on a non-200 HTTP status or "203" on failure
        public Object Call(String varietyId){
            // Builds a one-field JSON body holding the variety id and posts it to
            // getVarietyDetail.
            try {
                JSONObject request = new JSONObject();
                request.put("id", varietyId);

                String post = request.toString();
                String generic_url = "https://server.example/api/web/";
                String url = generic_url + "getVarietyDetail";

                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type","application/json");
                // Getting the output stream sends the request; writeBytes writes one byte per
                // char, the low eight bits of each.
                DataOutputStream dos  = new DataOutputStream(con.getOutputStream());
                dos.writeBytes(post);
                dos.flush();
                dos.close();

                // Blocks until the server answers; any status other than 200 maps to the "204"
                // marker.
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { //success
                    InputStream response = con.getInputStream();
                    BufferedReader in = new BufferedReader( new InputStreamReader(response));
                    StringBuffer sb = new StringBuffer();
                    String inputLine = "";
                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine);
                        // Each line terminator removed by readLine is replaced with a carriage
                        // return, which the JSON parser treats as whitespace.
                        sb.append('\r');
                    }
                    // Prints the whole response body to standard output.
                    System.out.println("response text ... " + sb);
                    JSONObject json_response = new JSONObject(sb.toString());

                    return json_response;
                }
                else
                {
                    return "204";
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println("in catch");
                // Network errors, malformed URLs and unparsable JSON all end here as the "203"
                // marker.
                return "203";
            }
        }
    }
}
