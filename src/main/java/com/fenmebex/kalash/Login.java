/*
 * Signs a user in by posting a username and password from a background task. On success it stores
 * the returned user id in default SharedPreferences under "id" and opens Categories. onCreate
 * wires three controls: the login button starts LoginUser, and two text links open ForgetPassword
 * and Register. LoginUser.Call returns either the parsed JSON reply or a sentinel string. A
 * Runnable posted to the activity's Handler turns that into navigation or a toast, and the stored
 * id is what Inquiry reads back as the user id.
 */
package com.fenmebex.kalash;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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

public class Login extends AppCompatActivity {

    /**
     * Created on the main thread with the activity, so Runnables posted from the task run on the
     * UI thread.
     */
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText txtMobile = findViewById(R.id.txtMobile);
        final EditText txtEmail = findViewById(R.id.txtEmail);
        final EditText txtPassword = findViewById(R.id.txtPassword);

        Button btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mobile takes priority over email. With mobile "98" and any email, the username
                // is "98"; with mobile empty, it is the email text; with both empty, an empty
                // username is still sent.
                String username = (!txtMobile.getText().toString().isEmpty())?txtMobile.getText().toString():(!txtEmail.getText().toString().isEmpty())?txtEmail.getText().toString():"";

                LoginUser loginUser = new LoginUser();
                // The password is passed exactly as typed, with no trimming or empty check.
                loginUser.execute(username, txtPassword.getText().toString());
            }
        });

        TextView txtForgotPassword = findViewById(R.id.txtForgotPassword);
        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, ForgetPassword.class);
                startActivity(intent);
            }
        });

        TextView txtRegister = findViewById(R.id.txtRegister);
        txtRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, Register.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Background login task whose execute takes the username and then the password; it reports
     * failures as toasts and on success saves the id and moves on.
     */
    public class LoginUser extends AsyncTask<String, String, Object> {

        private final ProgressDialog progressDialog = new ProgressDialog(Login.this);
        private final Toast toast = new Toast(Login.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... objects) {

            return Call(objects[0], objects[1]);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();

                        // "203" marks an exception in Call and "204" a non-200 HTTP status; any
                        // other result is the parsed JSONObject.
                        if (result.toString().equals("203")) {

                            toast.makeText(Login.this, "Ooops ! Server Couldn't get Connected.",
                                    Toast.LENGTH_LONG).show();
                        } else if (result.toString().equals("204")) {

                            toast.makeText(Login.this, "Null Ooops ! Server Couldn't get Connected.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject jsonObject = (JSONObject) result;

                            String responseCode = jsonObject.getString("response_code");
                            if (responseCode.equals("200")) {

                                // On success obj is an object and only its id field is used; a
                                // missing id throws and is reported by the catch below.
                                JSONObject json = jsonObject.getJSONObject("obj");

                                String id = json.getString("id");

                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Login.this);
                                // apply writes to disk asynchronously but updates the in-memory
                                // preferences at once, so Categories and later screens read the
                                // new id.
                                preferences.edit().putString("id", id).apply();

                                Intent intent = new Intent(Login.this, Categories.class);
                                // Login is not finished here, so it stays on the back stack
                                // beneath Categories.
                                startActivity(intent);

                            } else {

                                String message = jsonObject.getString("obj");
                                toast.makeText(Login.this, message,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        toast.makeText(Login.this, "Error:: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            });
        }


        /**
         * Posts username and password as UTF-8 JSON. It returns the parsed reply for HTTP 200,
         * "204" for any other status, and "203" for any exception, such as a failed connection or
         * a body that is not a JSON object.
         */
        public Object Call(String username, String password) {

            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("username", username);
                jsonObject.put("password", password);

                String message = jsonObject.toString();

                String link = "https://api.example/api/web/loginIOSUser";
                URL object = new URL(link);

                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json"); //set headers
                DataOutputStream writer2 = new DataOutputStream(con.getOutputStream());
                writer2.write(message.getBytes("UTF-8")); //data in UTF-8 bytes
                writer2.flush();
                writer2.close();

                if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    //on successfull response
                    InputStream inputStream = con.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));//to read input stream
                    StringBuffer stringBuffer = new StringBuffer(); // to store response in it
                    String responseLine = "";
                    while ((responseLine = bufferedReader.readLine()) != null) {
                        stringBuffer.append(responseLine).append('\r');
                    }
                    System.out.println("response text ... " + stringBuffer);

                    JSONObject result = new JSONObject(stringBuffer.toString());
                    return result;

                } else {
                    return "204"; //Null data
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("in catch");

                return "203"; //Exceptional Error
            }
        }

    }
}
