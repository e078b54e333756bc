/*
 * Registration screen: collects name, mobile, email, password, category and state, checks them on
 * the button tap and posts them as JSON from RegisterUser on a worker thread. Call returns "203"
 * for any exception, "204" for a non-200 status, and otherwise the parsed reply, which the handler
 * branches on after dismissing the progress dialog. When response_code is "200", the returned id
 * is saved under "id" in default shared preferences, the key Profile reads, and Categories opens.
 * Two text links open ForgetPassword and Login.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class Register extends AppCompatActivity {

    /**
     * Bound to the main looper when the activity is built; onPostExecute posts the result handling
     * here.
     */
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        TextView txtForgotPassword = findViewById(R.id.txtForgotPassword);
        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Register.this,ForgetPassword.class);
                startActivity(intent);
            }
        });
        TextView txtLogin = findViewById(R.id.txtLogin);
        // Login, like ForgetPassword above, opens on top of this screen without finishing it.
        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Register.this,Login.class);
                startActivity(intent);
            }
        });

        Button btnRegister = findViewById(R.id.btnRegister);
        final Spinner spinner = findViewById(R.id.spinnerState);
        final Spinner spinnerCategory = findViewById(R.id.spinnerCategory);

        // Index 0 of the state and category arrays is the placeholder the submit checks reject;
        // the state goes to the server as its position, the category as its text.
        String[] states = getResources().getStringArray(R.array.state);
        ArrayAdapter arrayAdapter = new ArrayAdapter(Register.this,R.layout.spinner_layout,R.id.text,states);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The casts assume spinner_layout's root is a RelativeLayout with the TextView as
                // its first child; the shown item is restyled on each selection, including the
                // initial setSelection(0).
                RelativeLayout r = (RelativeLayout) spinner.getSelectedView();
                TextView textView = (TextView) r.getChildAt(0);
                textView.setTextColor(Register.this.getResources().getColor(android.R.color.darker_gray));
                textView.setTextSize(17f);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        String[] categories = getResources().getStringArray(R.array.categories);

        ArrayAdapter arrayCategories = new ArrayAdapter(Register.this,R.layout.spinner_layout,R.id.text,categories);
        spinnerCategory.setAdapter(arrayCategories);
        spinnerCategory.setSelection(0);
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same restyle and layout assumption as the state spinner.
                RelativeLayout r = (RelativeLayout) spinnerCategory.getSelectedView();
                TextView textView = (TextView) r.getChildAt(0);
                textView.setTextColor(Register.this.getResources().getColor(android.R.color.darker_gray));
                textView.setTextSize(17f);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final EditText txtName = findViewById(R.id.txtName);
        final EditText txtMobile = findViewById(R.id.txtMobile);
        final EditText txtEmail = findViewById(R.id.txtEmail);
        final EditText txtPassword = findViewById(R.id.txtPassword);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks stop at the first failure in this order: name, mobile, password,
                // category, state; email is not checked and can be sent empty.
                if(txtName.getText().toString().isEmpty()){
                    Toast.makeText(Register.this, "Enter Your Name", Toast.LENGTH_LONG).show();
                }
                else if (txtMobile.getText().toString().isEmpty()) {
                    Toast.makeText(Register.this, "Enter Your Mobile Number", Toast.LENGTH_LONG).show();
                }
                else if (txtPassword.getText().toString().isEmpty()) {
                    Toast.makeText(Register.this, "Enter Password", Toast.LENGTH_LONG).show();
                }
                else if (spinnerCategory.getSelectedItemPosition()==0) {
                    Toast.makeText(Register.this, "Select Cateegory", Toast.LENGTH_LONG).show();
                }
                else if (spinner.getSelectedItemPosition()==0) {
                    Toast.makeText(Register.this, "Select State", Toast.LENGTH_LONG).show();
                }
                else {
                    // Order must match RegisterUser.Call: name, mobile, category text, state
                    // position as a string, email, password; the last slot holds the password
                    // where Profile's update puts the user id.
                    String[] myTaskParams = {txtName.getText().toString(), txtMobile.getText().toString(),
                            spinnerCategory.getSelectedItem().toString(),
                            "" + spinner.getSelectedItemPosition(),
                            txtEmail.getText().toString(),
                            txtPassword.getText().toString()};
                    // A new task per tap because an AsyncTask instance can be executed only once.
                    RegisterUser registerUser = new RegisterUser();
                    registerUser.execute(myTaskParams);
                }
            }
        });
    }

    /**
     * Registers one user and, on success, stores the returned id so later screens act as that
     * user.
     */
    public class RegisterUser extends AsyncTask<String, String, Object> {
        private final ProgressDialog progressDialog = new ProgressDialog(Register.this);
        private final Toast toast = new Toast(Register.this);

        // can use UI thread here
        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage("Processing");
            this.progressDialog.show();
        }
        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Object doInBackground(final String... args) {
            // Requires exactly the six arguments built by the register button; a shorter array
            // throws here.
            return Call(args[0],args[1],args[2],args[3],args[4],args[5]);
        }
        @Override
        protected void onPostExecute(final Object result){
            super.onPostExecute(result);
            // The Runnable runs on the main thread; any exception inside, such as a missing
            // response_code, is caught and shown as an "Error::" toast.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();
                        // A JSONObject never prints as "203" or "204", so these two branches catch
                        // only Call's sentinels and the else branch always gets a JSONObject.
                        if (result.toString().equals("203")) {
                            toast.makeText(Register.this, "Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();
                        } else if (result.toString().equals("204")) {
                            toast.makeText(Register.this, "Null Ooops ! Server Couldn't get Connected.", Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject jsonObject = (JSONObject) result;
                            String code = jsonObject.getString("response_code");
                            if (code.equals("200")) {
                                // The id saved here is what Profile later sends as userId; apply
                                // makes it visible to readers at once and writes it to disk in the
                                // background.
                                String id = jsonObject.getString("obj");
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Register.this);
                                sharedPreferences.edit()
                                        .putString("id",id)
                                        .apply();
                                Intent intent = new Intent(Register.this,Categories.class);
                                startActivity(intent);

                            } else {
                                // For codes other than "200" the message in obj is shown as is; a
                                // reply without obj throws and falls into the catch.
                                String error = jsonObject.getString("obj");
                                Toast.makeText(Register.this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (final Exception ex) {
                        Toast.makeText(Register.this, "Error:: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }

                }
            });
        }

        /**
         * Returns the parsed JSON reply for HTTP 200, "204" for any other status and "203" when
         * anything throws, including a reply that is not a JSON object.
         */
        public Object Call(String name, String mobile, String category, String stateId, String email, String password){
            try{
                JSONObject obj = new JSONObject();
                obj.put("name",name);
                obj.put("mobile",mobile);
                obj.put("category",category);
                obj.put("stateId",stateId);
                obj.put("email",email);
                obj.put("password",password);
                String params = obj.toString();
                URL url = new URL("https://app-backend.example/api/web/registerIOSUser");
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Content-Type","application/json");
                DataOutputStream writer = new DataOutputStream(httpConn.getOutputStream());
                // UTF-8 encoding keeps non-ASCII names and passwords intact in the body.
                writer.write(params.getBytes("UTF-8"));
                writer.flush();
                writer.close();
                // getResponseCode sends the request and blocks for the status; error bodies are
                // never read.
                if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStream responseStream = httpConn.getInputStream();

                    BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));

                    String line = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((line = responseStreamReader.readLine()) != null) {
                        // readLine drops line endings; '\r' stands in for them and the JSON parser
                        // ignores it as whitespace.
                        stringBuilder.append(line).append('\r');
                    }

                    String response = stringBuilder.toString();
                    System.out.println("response text ... " + response);

                    JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                    return jsonObject;
                }
                else{
                    return "204";
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
                System.out.println("in catch");
                return "203";
            }
        }
    }

}
