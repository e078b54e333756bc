/*
 * Sends an inquiry about one crop variety. onCreate reads the variety id and name from the intent.
 * Each Submit tap reads the four form fields and starts a SendInquiry task. The task posts the
 * fields plus the variety id and name as JSON to the submitInquiry endpoint, then shows either the
 * server's message or a connection error in a toast.
 */
package com.fenmebex.kalash;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class EnquiryForm extends AppCompatActivity {

    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI
     * thread.
     */
    Handler handler =  new Handler();

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Each of the four known menu ids opens its activity and returns true; any other id
            // returns false.
            switch (item.getItemId()) {
                case R.id.navigation_profile:
                    Intent intentProfile = new Intent(EnquiryForm.this,Profile.class);
                    startActivity(intentProfile);
                    return true;
                case R.id.navigation_categories:
                    Intent intent = new Intent(EnquiryForm.this,Categories.class);
                    startActivity(intent);
                    return true;
                case R.id.navigation_inquiry:
                    Intent intentInquiry = new Intent(EnquiryForm.this,Inquiry.class);
                    startActivity(intentInquiry);
                    return true;
                case R.id.navigation_more:
                    Intent intentMore = new Intent(EnquiryForm.this,More.class);
                    startActivity(intentMore);
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_enquiry_form );

        // Kept only to be sent with the inquiry and shown in the title; a missing extra gives
        // null.
        final String varietyId = getIntent().getStringExtra( "varietyId" );
        final String varietyName = getIntent().getStringExtra( "varietyName" );

        setTitle(varietyName + " Inquiry");

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        Button btnSubmit = findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fields are read at tap time and sent as typed, with empty ones sent as empty
                // strings. Each tap starts a new task and request.
                EditText txtName = findViewById(R.id.txtName);
                EditText txtMobile = findViewById(R.id.txtMobile);
                EditText txtEmail = findViewById(R.id.txtEmail);
                EditText txtMsg = findViewById(R.id.txtMsg);

                // Argument order must match the parameter order of Call: name, mobile, email,
                // message, variety id, variety name.
                new SendInquiry().execute(txtName.getText().toString(), txtMobile.getText().toString(), txtEmail.getText().toString(), txtMsg.getText().toString(), varietyId, varietyName);
            }
        });

    }

    public class SendInquiry extends AsyncTask<String, String, Object> {
        /**
         * Created with the task, shown before the request and dismissed when the result is
         * handled.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(EnquiryForm.this);
        private final Toast toast = new Toast(EnquiryForm.this);

        @Override
        protected void onPreExecute(){
            this.progressDialog.setMessage("Processing");
            this.progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... params) {
            // The six strings are passed to Call positionally, in the order given to execute.
            return Call(params[0], params[1], params[2], params[3], params[4], params[5]);
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute( result );

            // The body runs as a separate message on the UI thread's queue through the activity's
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        progressDialog.dismiss();

                        // Both failure markers from Call are strings, so any non-JSON result gets
                        // the single connection message below.
                        if (result instanceof JSONObject) {
                            JSONObject obj = (JSONObject) result;
                            String response_code = obj.getString("response_code");

                            // On success "obj" carries the server's confirmation text; otherwise
                            // it carries the error text. Either way the text is shown as is.
                            if(response_code.equals("200")){
                                String msg = obj.getString("obj");
                                toast.makeText(EnquiryForm.this, msg, Toast.LENGTH_LONG).show();
                            }
                            else{
                                String error = obj.getString("obj");
                                Toast.makeText(EnquiryForm.this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {

                            Toast.makeText( EnquiryForm.this, "Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG ).show();
                        }

                    }catch(Exception ex){
                        Toast.makeText(EnquiryForm.this, "Error:: "+ ex.getMessage(),  Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }

                }
            });
        }

        // Returns the parsed JSON response, "204" on a non-200 HTTP status or "203" on failure
        public Object Call(String name, String mobile, String email, String msg, String varietyId, String varietyName){
            try {
                // The JSON keys are the names the submitInquiry endpoint reads; note that the
                // message is sent under "inquiry".
                JSONObject request = new JSONObject();
                request.put("name",name);
                request.put("mobile",mobile);
                request.put("email",email);
                request.put("inquiry",msg);
                request.put("varietyId",varietyId);
                request.put("varietyName",varietyName);

                String post = request.toString();
                String generic_url = "https://server.example/api/web/";
                String url = generic_url + "submitInquiry";

                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type","application/json");
                DataOutputStream dos  = new DataOutputStream(con.getOutputStream());
                // The body is sent as UTF-8 bytes, so non-ASCII text in the fields keeps its
                // characters.
                dos.write(post.getBytes("UTF-8"));
                dos.flush();
                dos.close();

                // Blocks until the server replies; only status 200 leads to parsing the body.
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) { //success
                    InputStream response = con.getInputStream();
                    BufferedReader in = new BufferedReader( new InputStreamReader(response));
                    StringBuffer sb = new StringBuffer();
                    String inputLine = "";
                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine);
                        // Carriage returns replace the line breaks that readLine removed; the JSON
                        // parser treats them as whitespace.
                        sb.append('\r');
                    }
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
                // Network and JSON parsing failures alike end here as the "203" marker.
                return "203";
            }
        }
    }
}
