/*
 * Logs the user in from a two-field form. A click checks both fields, then LoginTask sends them as
 * request headers through sendForm on a worker thread. Its onPostExecute either stores the
 * returned token and profile and restarts MainActivity, or toasts the server's message. sendForm
 * is static and shared with RegisterActivity, and both go through MainActivity.httpClient.
 */
package com.jalrira.stalkerg.ap2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in. On success the token and profile are stored in "AuthFiles" and a fresh
 * MainActivity is started, so the drawer is rebuilt for the logged-in user.
 */
public class AuthActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // Done in onCreate, so it always precedes any LoginTask, which can only be started by the
        // button wired below.
        MainActivity.initNetworking(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        setTitle(R.string.Auth);

        Button loginButton = (Button) findViewById(R.id.auth_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText login = (EditText) findViewById(R.id.auth_login);
                EditText password = (EditText) findViewById(R.id.auth_password);
                // The fields are read at click time, so whatever is typed when the button is
                // pressed is what gets sent.
                String loginText = login.getText().toString();
                String passwordText = password.getText().toString();

                // Nothing is sent while a field is empty.
                if (loginText.isEmpty() || passwordText.isEmpty()) {
                    Toast.makeText(AuthActivity.this, R.string.Fill_all_fields, Toast.LENGTH_SHORT).show();
                    return;
                }
                // execute runs doInBackground off the main thread, which the blocking call in
                // sendForm needs; the two arguments become input[0] and input[1] in that order.
                new LoginTask().execute(loginText, passwordText);
            }
        });
    }

    /**
     * Sends the form fields as headers, as the app's other calls do. Returns the reply, or null
     * when the server can't be read.
     */
    static String sendForm(String url, Headers form) {
        // headers(form) replaces every header already on the builder, so Content-type has to be
        // added after it or it would be lost.
        Request request = new Request.Builder()
                .url(url)
                .headers(form)
                .addHeader("Content-type", "application/json")
                .build();
        try {
            // execute blocks until the reply arrives, so sendForm must only be called from a
            // background thread, as both tasks do.
            Response response = MainActivity.httpClient.newCall(request).execute();
            // A non-2xx status falls through to the null below, the same result as an IOException,
            // so callers show one network error for both.
            if (response.isSuccessful()) {
                return response.body().string();
            }
            response.close();
        } catch (IOException e) {
            Log.e("AuthActivity", "Can't load json");
        }
        return null;
    }

    /**
     * input[0] is the login and input[1] the password. Returns null when the server can't be read.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String ... input) {
            // The server reads the fields by header name, so the key strings must match on both
            // sides; the order of input is fixed by the execute call in onClick.
            Headers form = new Headers.Builder()
                    .add("login", input[0])
                    .add("password", input[1])
                    .build();
            return sendForm("https://gallery.example/login/app_login", form);
        }

        @Override
        protected void onPostExecute(String json) {
            // null stands for both an I/O failure and a non-success status from sendForm.
            if (json == null) {
                Toast.makeText(AuthActivity.this, R.string.Network_error, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A reply missing "success", or any of the keys read below, throws JSONException;
                // the edits are then never committed, so nothing is stored and the screen stays as
                // it is.
                if (jsonObject.getBoolean("success")) {
                    // These keys are read by MainActivity.loadToken, clearAuth and the drawer.
                    SharedPreferences.Editor editor = getSharedPreferences("AuthFiles", Context.MODE_PRIVATE).edit();
                    editor.putString("token", jsonObject.getString("token"));
                    editor.putInt("user_id", jsonObject.getInt("user_id"));
                    editor.putString("avatar_url", jsonObject.getString("avatar"));
                    editor.putString("username", jsonObject.getString("name"));
                    // commit writes synchronously, so the new MainActivity finds the token.
                    editor.commit();

                    // CLEAR_TASK replaces the singleTop MainActivity with a new instance.
                    Intent intent = new Intent(AuthActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // On refusal the server's own errormsg text is shown, and the form stays open
                    // with its fields filled for another try.
                    Toast.makeText(AuthActivity.this, jsonObject.getString("errormsg"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
