/*
 * Lets a signed-in user pick a category and a variety, then submit a quantity and note as an
 * inquiry, talking to the server through three AsyncTask subclasses. onCreate starts CategoryList,
 * whose result fills the category spinner. Each category selection starts a VarietyList for that
 * category's id, which refills the variety spinner and the varietiesId array. The submit button
 * looks up the selected variety's id in varietiesId by spinner position and sends it through
 * SendInquiry, together with the user id saved in default SharedPreferences. Each task's Call runs
 * off the main thread and returns either a parsed JSONObject or a sentinel string, which
 * onPostExecute turns into UI updates or toasts.
 */
package com.fenmebex.kalash;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Inquiry extends AppCompatActivity {

    /**
     * Names and server ids are kept in parallel arrays. Index i of categories and categoriesId
     * describe the same entry, and the same holds for varieties and varietiesId, so a spinner
     * position maps straight to an id.
     */
    public String[] categories;
    public String[] varieties;
    public String[] categoriesId;
    public String[] varietiesId;
    public Spinner spinnerCategory;
    public Spinner spinnerVariety;
    /**
     * Created with the activity on the main thread, so Runnables posted to it from onPostExecute
     * run on the UI thread in a later turn of its message loop.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Marks the inquiry tab as current; the listener treats navigation_inquiry as already
        // handled and starts nothing for it.
        navigation.setSelectedItemId(R.id.navigation_inquiry);

        spinnerCategory = findViewById(R.id.spinnerCategory);
        spinnerVariety = findViewById(R.id.spinnerVariety);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "0" when no id has been stored yet, for example before Login has saved
        // one; this value is sent as userId with every inquiry.
        final String id = preferences.getString("id", "0");

        CategoryList categoryList = new CategoryList();
        // Starts the chain of requests: no variety list can load until this one succeeds, because
        // VarietyList is only started from the category spinner's selection listener attached in
        // its result handler.
        categoryList.execute();

        Button btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText qty = findViewById(R.id.qty);
                EditText note = findViewById(R.id.note);
                // Stops a submit made before any VarietyList has succeeded, while the array is
                // still null, or while the spinner has no selection, when getSelectedItemPosition
                // returns -1.
                if (varietiesId == null || spinnerVariety.getSelectedItemPosition() < 0) {
                    Toast.makeText(Inquiry.this, "Select Variety", Toast.LENGTH_LONG).show();
                    return;
                }
                // Debug print to standard output of the values about to be sent, joined with no
                // separators.
                System.out.println("Something:" + varietiesId[spinnerVariety.getSelectedItemPosition()] + qty.getText().toString() + note.getText().toString() + id);
                SendInquiry sendInquiry = new SendInquiry();
                // The variety id is looked up by the spinner's position in varietiesId, which
                // VarietyList fills.
                sendInquiry.execute(varietiesId[spinnerVariety.getSelectedItemPosition()], qty.getText().toString(), note.getText().toString(), id);
            }
        });

    }

    /**
     * The other three tabs each start their activity on top of this one, and the current tab is
     * consumed with no action. Unknown ids return false, so the item is not shown as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_categories:
                    Intent intentCategories = new Intent(Inquiry.this, Categories.class);
                    startActivity(intentCategories);
                    return true;
                case R.id.navigation_inquiry:
                    return true;
                case R.id.navigation_profile:
                    Intent intentProfile = new Intent(Inquiry.this, Profile.class);
                    startActivity(intentProfile);
                    return true;
                case R.id.navigation_more:
                    Intent intentMore = new Intent(Inquiry.this, More.class);
                    startActivity(intentMore);
                    return true;
            }
            return false;
        }

    };

    /**
     * Fetches every category in the background, then on the main thread fills the category spinner
     * and attaches the listener that drives VarietyList. Each instance owns its own progress
     * dialog, shown in onPreExecute and dismissed when the posted result handler runs.
     */
    public class CategoryList extends AsyncTask<String, String, Object> {

        private final ProgressDialog progressDialog = new ProgressDialog(Inquiry.this);
        private final Toast toast = new Toast(Inquiry.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... objects) {

            // Runs on a worker thread. onCreate calls execute with no arguments, so objects is
            // empty and unused.
            return Call();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();

                        // Call returns "203" when an exception occurs and "204" for a non-200 HTTP
                        // status; anything else is the parsed JSONObject, whose toString is JSON
                        // text starting with a brace, so it can never equal either sentinel.
                        if (result.toString().equals("203")) {

                            toast.makeText(Inquiry.this, "Ooops ! Server Couldn't get Connected.",
                                    Toast.LENGTH_LONG).show();
                        } else if (result.toString().equals("204")) {

                            toast.makeText(Inquiry.this, "Null Ooops ! Server Couldn't get Connected.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject jsonObject = (JSONObject) result;

                            // The server's own status comes from the body. A missing response_code
                            // throws a JSONException, which lands in the catch below as an
                            // "Error:: " toast.
                            String responseCode = jsonObject.getString("response_code");
                            if (responseCode.equals("200")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("obj");

                                // Both arrays are reallocated to the reply's length on each
                                // success. For example, three entries in obj give arrays of length
                                // 3, filled at indexes 0 to 2.
                                int categoryNumber = jsonArray.length();
                                categories = new String[categoryNumber];
                                categoriesId = new String[categoryNumber];
                                for (int i = 0; i < categoryNumber; i++) {
                                    JSONObject category = (JSONObject) jsonArray.get(i);

                                    String id = category.getString("id");
                                    String name = category.getString("name");
                                    String image = category.getString("image");

                                    categories[i] = name;
                                    categoriesId[i] = id;

                                }

                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(Inquiry.this, R.layout.spinner_layout, R.id.text, categories);
                                spinnerCategory.setAdapter(spinnerArrayAdapter);
                                // The adapter was built from categories in array order, so the
                                // position the listener receives below indexes categoriesId
                                // directly.
                                spinnerCategory.setSelection(0);
                                spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        VarietyList varietyList = new VarietyList();
                                        // Each selection starts a fresh task; when its result
                                        // arrives, it replaces the varieties and varietiesId
                                        // arrays left by the previous one.
                                        varietyList.execute(categoriesId[i]);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                    }
                                });

                            } else {

                                // For a response_code other than 200, obj is read as a message
                                // string, unlike the success case where it is an array.
                                String message = jsonObject.getString("obj");
                                toast.makeText(Inquiry.this, message,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception thrown while reading the reply or binding the spinner is
                        // shown as a toast with its message instead of propagating.
                        toast.makeText(Inquiry.this, "Error:: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            });
        }


        /**
         * Posts a fixed JSON body to the category endpoint and returns the parsed reply. It never
         * throws: every exception is mapped to "203" and any HTTP status other than 200 to "204".
         */
        public Object Call() {

            try {
                JSONObject jsonObject = new JSONObject();
                // The body is always the same one-field object, since this method takes no input.
                jsonObject.put("id", "1");

                String message = jsonObject.toString();

                String link = "https://api.example/api/web/getCategoryList";
                URL object = new URL(link);

                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json"); //set headers
                DataOutputStream writer2 = new DataOutputStream(con.getOutputStream());
                // writeBytes keeps only the low eight bits of each char; the body here is a fixed
                // ASCII object.
                writer2.writeBytes(message); //data in bytes converting every character..
                writer2.flush();
                writer2.close();

                // getResponseCode completes the request and waits for the status line; the body is
                // read only for status 200.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    //on successfull response
                    InputStream inputStream = con.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));//to read input stream
                    StringBuffer stringBuffer = new StringBuffer(); // to store response in it
                    String responseLine = "";
                    while ((responseLine = bufferedReader.readLine()) != null) {
                        // Lines are joined with carriage returns, which JSON parsing treats as
                        // whitespace between tokens.
                        stringBuffer.append(responseLine).append('\r');
                    }
                    System.out.println("response text ... " + stringBuffer);

                    // A body that is not a JSON object throws a JSONException here, which the
                    // catch turns into "203".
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


    /**
     * Fetches the varieties of one category and rebinds the variety spinner to them; the category
     * id is passed as the single execute argument. Its flow matches CategoryList, except that no
     * selection listener is attached.
     */
    public class VarietyList extends AsyncTask<String, String, Object> {

        private final ProgressDialog progressDialog = new ProgressDialog(Inquiry.this);
        private final Toast toast = new Toast(Inquiry.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... objects) {

            // Only the first argument is read, so execute must be given at least one id or this
            // index throws on the worker thread.
            return Call(objects[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();

                        if (result.toString().equals("203")) {

                            toast.makeText(Inquiry.this, "Ooops ! Server Couldn't get Connected.",
                                    Toast.LENGTH_LONG).show();
                        } else if (result.toString().equals("204")) {

                            toast.makeText(Inquiry.this, "Null Ooops ! Server Couldn't get Connected.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject jsonObject = (JSONObject) result;

                            String responseCode = jsonObject.getString("response_code");
                            if (responseCode.equals("200")) {

                                JSONArray jsonArray = jsonObject.getJSONArray("obj");

                                int varietyNumber = jsonArray.length();
                                varieties = new String[varietyNumber];
                                // Replacing varietiesId is what makes the submit button usable.
                                // Until the first successful reply the field stays null, and
                                // submit shows "Select Variety".
                                varietiesId = new String[varietyNumber];
                                for (int i = 0; i < varietyNumber; i++) {
                                    JSONObject variety = (JSONObject) jsonArray.get(i);

                                    String id = variety.getString("id");
                                    String name = variety.getString("name");
                                    String image = variety.getString("image");

                                    varieties[i] = name;
                                    varietiesId[i] = id;

                                }

                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(Inquiry.this, R.layout.spinner_layout, R.id.text, varieties);
                                spinnerVariety.setAdapter(spinnerArrayAdapter);
                                // Selecting position 0 gives submit a current variety as soon as
                                // the list is bound.
                                spinnerVariety.setSelection(0);

                            } else {

                                // For a non-200 response_code, obj carries a message string that
                                // is shown as is.
                                String message = jsonObject.getString("obj");
                                toast.makeText(Inquiry.this, message,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        toast.makeText(Inquiry.this, "Error:: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            });
        }


        /**
         * Same request and result contract as CategoryList.Call, with the body holding only
         * categoryId.
         */
        public Object Call(String categoryId) {

            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("categoryId", categoryId);

                String message = jsonObject.toString();

                // Debug print of the id, with no trailing newline.
                System.out.print(categoryId);

                String link = "https://api.example/api/web/getVarietyList";
                URL object = new URL(link);

                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json"); //set headers
                DataOutputStream writer2 = new DataOutputStream(con.getOutputStream());
                // Because writeBytes drops each char's high byte, the id reaches the server
                // unchanged only when it is ASCII.
                writer2.writeBytes(message); //data in bytes converting every character..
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


    /**
     * Submits one inquiry in the background. execute must be given the variety id, quantity, note
     * and user id in that order, all as strings. The server's message is shown as a toast whenever
     * a JSON reply with a response_code arrives.
     */
    public class SendInquiry extends AsyncTask<String, String, Object> {

        private final ProgressDialog progressDialog = new ProgressDialog(Inquiry.this);
        private final Toast toast = new Toast(Inquiry.this);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(String... objects) {

            // This argument order must match both the execute call in onCreate and Call's
            // parameter list.
            return Call(objects[0], objects[1], objects[2], objects[3]);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();

                        if (result.toString().equals("203")) {

                            toast.makeText(Inquiry.this, "Ooops ! Server Couldn't get Connected.",
                                    Toast.LENGTH_LONG).show();
                        } else if (result.toString().equals("204")) {

                            toast.makeText(Inquiry.this, "Null Ooops ! Server Couldn't get Connected.",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject jsonObject = (JSONObject) result;

                            String responseCode = jsonObject.getString("response_code");
                            // With response_code 200 the message is shown and the screen stays
                            // open for another inquiry. Any other code shows the message and then
                            // finishes the activity.
                            if (responseCode.equals("200")) {

                                String message = jsonObject.getString("obj");
                                toast.makeText(Inquiry.this, message,
                                        Toast.LENGTH_LONG).show();

                            } else {

                                String message = jsonObject.getString("obj");
                                toast.makeText(Inquiry.this, message,
                                        Toast.LENGTH_LONG).show();
                                // Closes this activity, returning to whatever activity lies
                                // beneath it in the back stack.
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        toast.makeText(Inquiry.this, "Error:: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            });
        }


        /**
         * Sends the four values as JSON strings. qty is the raw text of its field, possibly empty,
         * with no numeric conversion.
         */
        public Object Call(String varietyId, String qty, String note, String userId) {

            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("varietyId", varietyId);
                jsonObject.put("qty", qty);
                jsonObject.put("note", note);
                jsonObject.put("userId", userId);

                String message = jsonObject.toString();

                String link = "https://api.example/api/web/submitInquiry";
                URL object = new URL(link);

                HttpURLConnection con = (HttpURLConnection) object.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json"); //set headers
                DataOutputStream writer2 = new DataOutputStream(con.getOutputStream());
                // Unlike the two list requests, this body is encoded as UTF-8, so non-ASCII
                // characters in the note are sent intact.
                writer2.write(message.getBytes("UTF-8")); //data in UTF-8 bytes
                writer2.flush();
                writer2.close();

                // Any status other than 200 yields "204" without reading the error body.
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
