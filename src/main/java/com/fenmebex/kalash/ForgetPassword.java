/*
 * Asks the server to start password recovery for a mobile number and an email address. A tap on
 * the recover button hands both fields to a RecoverPassword task. Its background step posts them
 * as JSON and returns the parsed reply or a marker string: "203" on any exception, "204" on a
 * non-200 HTTP status. The completion step closes the progress dialog and, through the activity's
 * handler, turns that result into a toast or, on a reply code of "200", a jump to the login
 * screen. Two text links open the login and register screens directly.
 */
package com.fenmebex.kalash;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ForgetPassword extends AppCompatActivity {


    /**
     * Created while the activity is constructed on the main thread, so it posts to that thread's
     * looper; RecoverPassword routes its result handling through it.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        EditText txtMobile = findViewById(R.id.txtMobile);
        EditText txtEmail = findViewById(R.id.txtEmail);

        Button btnRecoverPassword = findViewById(R.id.btnRecoverPassword);
        btnRecoverPassword.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // Order matters: doInBackground reads index 0 as the mobile number and index 1
                  // as the email. Empty fields are sent as empty strings, since nothing is checked
                  // here.
                  String[] obj = new String[] {txtMobile.getText().toString(),txtEmail.getText().toString()};
                  // A new task is built per tap because an AsyncTask instance can execute only
                  // once; each tap starts its own request with its own progress dialog.
                  new RecoverPassword().execute(obj);

              }
          }

        );

        TextView txtLogin = findViewById(R.id.txtLogin);
        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForgetPassword.this, Login.class);
                startActivity(intent);
            }
        });

        TextView txtRegister = findViewById(R.id.txtRegister);
        txtRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForgetPassword.this, Register.class);
                startActivity(intent);
            }
        });

    }

    public class RecoverPassword extends AsyncTask<String, String, Object> {
        /**
         * Built when the task is constructed on the main thread; it is dismissed in the posted
         * runnable whatever the outcome.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(ForgetPassword.this);
        private final Toast toast = new Toast(ForgetPassword.this);

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage("Processing");
            this.progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... args) {
            return Call(args[0],args[1]);
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            handler.post(new Runnable() {
                public void run() {
                    try {
                        RecoverPassword.this.progressDialog.dismiss();
                        // The two marker strings are tested before the cast below; a JSONObject's
                        // text begins with a brace, so it can never equal either one.
                        if (result.toString().equals("203")) {
                            RecoverPassword.this.toast.makeText(ForgetPassword.this, "Ooops ! Server Couldn't get Connected.", toast.LENGTH_LONG).show();
                        } else if (result.toString().equals("204")) {
                            RecoverPassword.this.toast.makeText(ForgetPassword.this, "Null Ooops ! Server Couldn't get Connected.", toast.LENGTH_LONG).show();
                        } else {
                            // Only the JSONObject that Call returns on HTTP 200 reaches this cast.
                            JSONObject jsnobject = (JSONObject) result;
                            String response_code = jsnobject.getString("response_code");

                            // A missing "response_code" or "obj" key throws JSONException, which
                            // lands in the catch below and is shown as an "Error:: " toast.
                            if(response_code.equals("200"))
                            {
                                Intent intent = new Intent(ForgetPassword.this, Login.class);
                                startActivity(intent);
                            }
                            else {
                                String responseText = jsnobject.getString("obj");

                                Toast.makeText(ForgetPassword.this, responseText, Toast.LENGTH_LONG).show();
                            }

                        }

                    } catch (Exception e) {
                        Toast.makeText(ForgetPassword.this, "Error:: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Returns a JSONObject when the server answers 200 with parseable JSON, "204" for any
         * other status, and "203" for any exception, including a malformed body.
         */
        public Object Call(String mobile, String email){
            try {
                JSONObject jsonObj= new JSONObject();
                jsonObj.put("email", email);
                jsonObj.put("mobile", mobile);
                String JSONRequestAsString = jsonObj.toString();
                URL url = new URL("https://app.example/api/web/forgotPassword");
                HttpURLConnection connection = (HttpURLConnection)
                        url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/json");
                DataOutputStream outputStream =
                        new DataOutputStream(
                                connection.getOutputStream () );
                // The body is encoded as UTF-8, so non-ASCII characters in either field are sent
                // as their UTF-8 bytes. Closing the stream ends the request body before the status
                // is read.
                outputStream.write ( JSONRequestAsString.getBytes("UTF-8") );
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
                        // Lines are rejoined with a carriage return, which the JSON parser treats
                        // as whitespace, so a multi-line reply still parses.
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
