/*
 * Runs a registration screen. After 2000 ms it checks the default SharedPreferences for a stored
 * id and opens Categories if one is found. Meanwhile it animates the logo and form into view and
 * asks for SMS permission. The user enters name, mobile, category and state; the first button
 * posts them through GenOTP, which on a "200" response_code reveals the OTP field with Verify and
 * Resend buttons. Verify posts the same fields plus the OTP through RegisterUser, which stores the
 * returned id, name and mobile in preferences and opens Categories. Both tasks handle their
 * results through the activity's handler and report to the user by toast, while an SMS listener
 * copies incoming text into the OTP field.
 */
package com.fenmebex.kalash;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * its value only has to agree between those two places.
     */
    public static final int RECEIVE_SMS=200;
    /**
     * Created as a field while the activity is constructed on the main thread, so it posts to the
     * main looper; both AsyncTasks route their result handling through it.
     */
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        final Button btnSplashScreen = findViewById(R.id.btnSplashScreen);
        final Button btnVerify=findViewById(R.id.btnVerifySplashScreen);
        final Button btnResendOtp = findViewById(R.id.btnResendOTPSplashScreen);
        final Spinner spinnerState=findViewById(R.id.spinnerState);
        final Spinner spinnerCategory=findViewById(R.id.spinnerCategory);
        // Fires after 4000 ms, later than the 2000 ms id check below, so a registered user may
        // already have been sent to Categories before the logo moves or the permission prompt
        // appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = findViewById(R.id.imgSplashScreen);
                // Read inside the delayed runnable, after layout has run, so the height is
                // measured rather than 0. The animator then moves the image's top edge to a y
                // equal to its own height; for example, a 300 px tall logo ends at y = 300.
                int logoHeight = imageView.getHeight();

                ObjectAnimator uptoup = ObjectAnimator.ofFloat(imageView,
                        "y", logoHeight);
                uptoup.setDuration(2000);
                uptoup.start();
                  LinearLayout llSplash=findViewById(R.id.llSplashScreen);
                  // Fades the form container and then the login button to full opacity over the
                  // same 2000 ms as the logo move.
                  llSplash.animate().alpha (1).setDuration (2000);
                  btnSplashScreen.animate().alpha(1).setDuration(2000);
                // Asks for RECEIVE_SMS while it is not granted, so SMSReceiver can fill the OTP.
                if(ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(SplashScreen.this,new String[]{Manifest.permission.RECEIVE_SMS},RECEIVE_SMS);


                }
            }
        }, 4000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // "0" is the default when no id was saved. RegisterUser writes the id only after a
                // successful registration, so any other value means this device already registered
                // and goes straight to Categories. Nothing finishes this activity, so it stays on
                // the back stack behind Categories.
                SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
                String id=sp.getString("id","0");
                if(!id.equals("0"))
                {
                    Intent i=new Intent(SplashScreen.this,Categories.class);
                    startActivity(i);
                }
            }
        }, 2000);
        // Index 0 of each string array acts as a placeholder, because every click handler rejects
        // selected position 0 with a toast.
        String[] states = getResources().getStringArray(R.array.state);
        ArrayAdapter<String> adapterforstates = new ArrayAdapter<String>(SplashScreen.this, R.layout.spinner_layout, R.id.text, states);
        spinnerState.setAdapter(adapterforstates);
        spinnerState.setSelection(0);
        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Restyles the visible selected row by casting the spinner's selected view to
                // RelativeLayout and its first child to TextView. This depends on spinner_layout
                // having that structure; any other structure throws ClassCastException here.
                RelativeLayout layout = (RelativeLayout)spinnerState.getSelectedView();
                TextView textView = (TextView)layout.getChildAt(0);
                textView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                textView.setTextSize(17);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Built like the state spinner, except that the selected category text, not its index, is
        // what the requests send.
        String[] categories = getResources().getStringArray(R.array.categories);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(SplashScreen.this, R.layout.spinner_layout, R.id.text, categories);
        spinnerCategory.setAdapter(adapter);
        spinnerCategory.setSelection(0);
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RelativeLayout layout = (RelativeLayout)spinnerCategory.getSelectedView();
                TextView textView = (TextView)layout.getChildAt(0);
                textView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                textView.setTextSize(17);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final EditText txtName=findViewById(R.id.txtName);
        final EditText txtMobile=findViewById(R.id.txtMobile);
        final EditText txtOTP=findViewById(R.id.txtOTP);
        //Login
        btnSplashScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtName.getText().toString().isEmpty()) {
                    Toast.makeText(SplashScreen.this, "Enter Your Name", Toast.LENGTH_LONG).show();
                } else if (txtMobile.getText().toString().isEmpty()) {
                    Toast.makeText(SplashScreen.this, "Enter Your Mobile Number", Toast.LENGTH_LONG).show();
                }
                else if (spinnerCategory.getSelectedItemPosition()==0) {
                    Toast.makeText(SplashScreen.this, "Select Cateegory", Toast.LENGTH_LONG).show();
                }
                else if (spinnerState.getSelectedItemPosition()==0) {
                    Toast.makeText(SplashScreen.this, "Select State", Toast.LENGTH_LONG).show();
                }
                else{
                    String[] parameters = new String[4];
                    parameters[0] = txtName.getText().toString();
                    parameters[1] = txtMobile.getText().toString();
                    parameters[2] = spinnerCategory.getSelectedItem().toString();
                    parameters[3] = spinnerState.getSelectedItemPosition()+"";
                    new GenOTP().execute(parameters);
                }
            }
        });
        //Resend OTP
        btnResendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtName.getText().toString().isEmpty()) {
                    Toast.makeText(SplashScreen.this, "Enter Your Name", Toast.LENGTH_LONG).show();
                } else if (txtMobile.getText().toString().isEmpty()) {
                    Toast.makeText(SplashScreen.this, "Enter Your Mobile Number", Toast.LENGTH_LONG).show();
                }
                else if (spinnerCategory.getSelectedItemPosition()==0) {
                    Toast.makeText(SplashScreen.this, "Select Cateegory", Toast.LENGTH_LONG).show();
                }
                else if (spinnerState.getSelectedItemPosition()==0) {
                    Toast.makeText(SplashScreen.this, "Select State", Toast.LENGTH_LONG).show();
                }

                else{
                    String[] parameters = new String[4];
                    parameters[0] = txtName.getText().toString();
                    parameters[1] = txtMobile.getText().toString();
                    parameters[2] = spinnerCategory.getSelectedItem().toString();
                    parameters[3] = spinnerState.getSelectedItemPosition()+"";
                    new GenOTP().execute(parameters);
                }

            }
        });
        //Verify OTP
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtName.getText().toString().isEmpty()) {
                    Toast.makeText(SplashScreen.this, "Enter Your Name", Toast.LENGTH_LONG).show();
                } else if (txtMobile.getText().toString().isEmpty()) {
                    Toast.makeText(SplashScreen.this, "Enter Your Mobile Number", Toast.LENGTH_LONG).show();
                }
                else if (spinnerCategory.getSelectedItemPosition()==0) {
                    Toast.makeText(SplashScreen.this, "Select Cateegory", Toast.LENGTH_LONG).show();
                }
                else if (spinnerState.getSelectedItemPosition()==0) {
                    Toast.makeText(SplashScreen.this, "Select State", Toast.LENGTH_LONG).show();
                }
                else if (txtOTP.getText().toString().isEmpty()) {
                    Toast.makeText(SplashScreen.this, "Enter OTP", Toast.LENGTH_LONG).show();
                }

                else{
                    String[] parameters = new String[5];
                    parameters[0] = txtName.getText().toString();
                    parameters[1] = txtMobile.getText().toString();
                    parameters[2] = spinnerCategory.getSelectedItem().toString();
                    parameters[3] = spinnerState.getSelectedItemPosition()+"";
                    parameters[4] = txtOTP.getText().toString();
                    new RegisterUser().execute(parameters);
                }
            }
        });
        // Registers a listener on SMSReceiver that writes the received text into the OTP field
        // unchanged; the user still has to press Verify to submit it.
        SMSReceiver.bindListener(new SmsListener() {
            @Override
            public void messageReceived(String messageText) {
                txtOTP.setText(messageText);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode)
        {
            case RECEIVE_SMS:
                if (grantResults.length > 0)
                {
                    int smsPermission = grantResults[0];

                }

        }
    }
    /**
     * Sends name, mobile, category and stateId, without an OTP, as a background POST. The result
     * is either a parsed JSONObject or one of two marker strings: "204" for any HTTP status other
     * than 200 and "203" for any exception. onPostExecute tells these apart by comparing
     * toString().
     */
    public class GenOTP extends AsyncTask<String,String,Object> {
        /**
         * The dialog is shown in onPreExecute and dismissed in onPostExecute. An AsyncTask
         * instance can run only once, so each click creates a new task and a new dialog.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(SplashScreen.this);
        private final Toast toast = new Toast(SplashScreen.this);
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... strings) {
            return Call(strings[0], strings[1], strings[2], strings[3]);
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            // onPostExecute already runs on the main thread; posting to handler defers the
            // handling to a later pass of the same looper.
            handler.post(new Runnable() {
                @Override
                public void run() {


                    try {
                        progressDialog.dismiss();
                        // A JSONObject's toString() is its JSON text, so it never equals "203" or
                        // "204". Parsed responses therefore fall through to the else branch, where
                        // the cast is valid.
                        if (result.toString().equals("203")) {
                            Toast.makeText(SplashScreen.this, "Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();

                        } else if (result.toString().equals("204")) {
                            toast.makeText(SplashScreen.this, "Null Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject jsonObject = (JSONObject) result;
                            // getString throws JSONException if response_code is missing, and the
                            // catch below then shows "Error:: " with its message. On "200" the
                            // login button is hidden and Verify, Resend, the button row, the OTP
                            // field and its view are faded in.
                            if (jsonObject.getString("response_code").equals("200")) {
                              Button btnLogin = findViewById(R.id.btnSplashScreen);
                                btnLogin.animate().alpha(0).setDuration(1000);
                                btnLogin.setVisibility(View.GONE);
                                Button btnVerify=findViewById(R.id.btnVerifySplashScreen);
                                Button btnResend=findViewById(R.id.btnResendOTPSplashScreen);
                                btnVerify.setVisibility(View.VISIBLE);
                                btnResend.setVisibility(View.VISIBLE);
                                btnVerify.animate().alpha(1).setDuration(1000);
                                btnResend.animate().alpha(1).setDuration(1000);
                                LinearLayout llBtn=findViewById(R.id.llBtnSplashScreen);
                                llBtn.setVisibility(View.VISIBLE);
                                llBtn.animate().alpha(1).setDuration(1000);
                                EditText txtOTP = findViewById(R.id.txtOTP);
                                txtOTP.animate().alpha(1).setDuration(1000);
                                View viewOtp=findViewById(R.id.viewOTP);
                                viewOtp.animate().alpha(1).setDuration(1000);


                            }
                            // Shown for every parsed response, success or not, so the server's obj
                            // text is the user's feedback either way.
                            String message = jsonObject.getString("obj");
                            Toast.makeText(SplashScreen.this, message, Toast.LENGTH_LONG).show();

                        }
                    } catch (Exception e) {
                        Toast.makeText(SplashScreen.this, "Error:: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Runs on the background thread. It serializes the four values as a JSON object and POSTs
         * it with a JSON content type. Writing to the output stream sends the request, and
         * getResponseCode waits for the server's reply.
         */
        public Object Call(String name, String mobile,String category,String stateId) {
            try {
                JSONObject parameters = new JSONObject();
                parameters.put("name", name);
                parameters.put("mobile", mobile);
                parameters.put("category", category);
                parameters.put("stateId", stateId);

                String parameterString = parameters.toString();
                System.out.println("Parameters: " + parameterString);

                HttpURLConnection httpConnection;
                String url = "https://app.example/api/web/registerUser";
                URL link = new URL(url);
                httpConnection = (HttpURLConnection) link.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Content-Type", "application/json");
                DataOutputStream wr = new DataOutputStream(
                        httpConnection.getOutputStream());
                wr.write(parameterString.getBytes("UTF-8"));
                wr.flush();
                wr.close();
                int responseCode = httpConnection.getResponseCode();
                // Only an HTTP 200 body is read. Its lines are joined with '\r', which JSON
                // parsing treats as whitespace. A body that is not a JSON object makes the
                // constructor throw, and the catch then returns "203".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = httpConnection.getInputStream();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(is));
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine).append('\r');
                    }
                    System.out.println("response text ... " + response);
                    return new JSONObject(response.toString());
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


    /**
     * Uses the same request shape as GenOTP with an extra otp field, sent to the same endpoint.
     * Results follow the same convention: JSONObject, "204" or "203".
     */
    public class RegisterUser extends AsyncTask<String,String,Object> {
        private final ProgressDialog progressDialog = new ProgressDialog(SplashScreen.this);
        private final Toast toast = new Toast(SplashScreen.this);
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... strings) {
            return Call(strings[0], strings[1], strings[2], strings[3],strings[4]);
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            handler.post(new Runnable() {
                @Override
                public void run() {


                    try {
                        progressDialog.dismiss();
                        if (result.toString().equals("203")) {
                            Toast.makeText(SplashScreen.this, "Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();

                        } else if (result.toString().equals("204")) {
                            toast.makeText(SplashScreen.this, "Null Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject jsonObject = (JSONObject) result;
                            // On response_code "200", the obj value is taken as the user id. The
                            // id, name and mobile are then saved, with name and mobile read back
                            // from the fields at this moment rather than from the values sent. The
                            // saved id makes the 2000 ms check in onCreate skip registration on
                            // later launches.
                            if (jsonObject.getString("response_code").equals("200")) {

                            String id=jsonObject.getString("obj");
                            EditText txtName=findViewById(R.id.txtName);
                            EditText txtMobile=findViewById(R.id.txtMobile);
                            SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
                            // Each line opens its own editor and applies it asynchronously.
                            // Categories is started right after these without waiting for the
                            // writes to finish.
                            sp.edit().putString("id",id).apply();
                            sp.edit().putString("name",txtName.getText().toString()).apply();
                            sp.edit().putString("mobile",txtMobile.getText().toString()).apply();
                            Intent i =new Intent(SplashScreen.this, Categories.class);
                                    startActivity(i);
                            }
                            else
                            {
                                // Any other response_code shows obj as the message and leaves the
                                // form and OTP field as they are, so the user can correct the code
                                // and verify again.
                                String message = jsonObject.getString("obj");
                                Toast.makeText(SplashScreen.this, message, Toast.LENGTH_LONG).show();
                            }



                        }
                    } catch (Exception e) {
                        Toast.makeText(SplashScreen.this, "Error:: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Differs from GenOTP.Call only in the added otp key and in not printing the parameters;
         * the same sentinel strings come back on failure.
         */
        public Object Call(String name, String mobile,String category,String stateId,String otp) {
            try {
                JSONObject parameters = new JSONObject();
                parameters.put("name", name);
                parameters.put("mobile", mobile);
                parameters.put("category", category);
                parameters.put("stateId", stateId);
                parameters.put("otp",otp);

                String parameterString = parameters.toString();

                HttpURLConnection httpConnection;
                String url = "https://app.example/api/web/registerUser";
                URL link = new URL(url);
                httpConnection = (HttpURLConnection) link.openConnection();
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Content-Type", "application/json");
                DataOutputStream wr = new DataOutputStream(
                        httpConnection.getOutputStream());
                wr.write(parameterString.getBytes("UTF-8"));
                wr.flush();
                wr.close();
                int responseCode = httpConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = httpConnection.getInputStream();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(is));
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine).append('\r');
                    }
                    System.out.println("response text ... " + response);
                    return new JSONObject(response.toString());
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
