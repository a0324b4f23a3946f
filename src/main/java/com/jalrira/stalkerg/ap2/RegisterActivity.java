/*
 * Builds an account from a login, email and password form. The click checks all three fields, and
 * RegisterTask sends them as headers through AuthActivity.sendForm on a worker thread.
 * onPostExecute then either opens the login screen and closes this one, or toasts the reason the
 * server gives.
 */
package com.jalrira.stalkerg.ap2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account, then sends the user to AuthActivity to log in with it.
 */
public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Called before the button can be pressed, so it precedes every RegisterTask.
        MainActivity.initNetworking(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        setTitle(R.string.Register);

        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText login = (EditText) findViewById(R.id.register_login);
                EditText email = (EditText) findViewById(R.id.register_email);
                EditText password = (EditText) findViewById(R.id.register_password);
                String loginText = login.getText().toString();
                String emailText = email.getText().toString();
                String passwordText = password.getText().toString();

                // Nothing is sent while a field is empty.
                if (loginText.isEmpty() || emailText.isEmpty() || passwordText.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, R.string.Fill_all_fields, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The argument order is the input order read in doInBackground: login at 0, email
                // at 1, password at 2.
                new RegisterTask().execute(loginText, emailText, passwordText);
            }
        });
    }

    /**
     * input is login, email and password. Returns null when the server can't be read.
     */
    private class RegisterTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String ... input) {
            Headers form = new Headers.Builder()
                    .add("login", input[0])
                    .add("email", input[1])
                    .add("password", input[2])
                    .build();
            // Goes through the shared sendForm, so a non-2xx reply and an I/O failure both come
            // back as null.
            return AuthActivity.sendForm("https://gallery.example/login/app_register", form);
        }

        @Override
        protected void onPostExecute(String json) {
            if (json == null) {
                Toast.makeText(RegisterActivity.this, R.string.Network_error, Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A reply without "success", or a refusal without "errormsg", throws JSONException
                // and ends in the catch with no toast and no screen change.
                if (jsonObject.getBoolean("success")) {
                    Toast.makeText(RegisterActivity.this, R.string.Registered, Toast.LENGTH_LONG).show();
                    // Nothing about the account is stored here; only the login on AuthActivity
                    // writes AuthFiles.
                    startActivity(new Intent(RegisterActivity.this, AuthActivity.class));
                    // Closing this screen means going back from the login screen does not return
                    // to the filled registration form.
                    finish();
                } else {
                    Toast.makeText(RegisterActivity.this, jsonObject.getString("errormsg"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
