/*
 * Runs the login form. login checks the fields, disables the form, and sends the username and
 * password through Api. The reply either resets the app settings and closes the screen, or shows
 * the server's refusal in the message line. onStop cancels the request and enables the form again.
 * onRestart closes the screen when Api reports a session, which covers the return from
 * RegisterActivity after a new account is made.
 */
package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs a user in with a username and password. Api checks them with the server and keeps the
 * session; the settings are then reset so that the menus load again for the user. Empty fields are
 * refused before any request, and a refusal shows the server's message.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getName();

    private Api mApi;
    private EditText mUsernameView;
    private EditText mPasswordView;
    /**
     * One line for validation, progress and error text; it is hidden whenever it is empty.
     */
    private TextView mMessageView;
    private Button mLoginButton;
    private Button mRegisterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mApi = Api.getInstance(getApplicationContext());

        mUsernameView = (EditText) findViewById(R.id.username);
        mPasswordView = (EditText) findViewById(R.id.password);
        mMessageView = (TextView) findViewById(R.id.message);
        mLoginButton = (Button) findViewById(R.id.login);
        mRegisterButton = (Button) findViewById(R.id.register);

        // The keyboard's Done action on the password field sends the form like the button;
        // returning false leaves any other action to the default handling.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    return true;
                }
                return false;
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the register screen on top; this one stays below it and is checked again
                // in onRestart.
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        // The message line starts hidden.
        showMessage(null);
        mUsernameView.requestFocus();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled request gets no reply to enable the form again, so it is enabled here;
        // otherwise the form would stay disabled on return.
        mApi.cancelAll("Api:login");
        setFormEnabled(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from registering: a new account is logged in already, so this screen has nothing
        // left to do.
        if (mApi.isLoggedIn()) {
            finish();
        }
    }

    private void login() {
        // The username is trimmed, but the password is sent exactly as typed, spaces included.
        final String username = mUsernameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        // Fields are checked in order, so only the first empty one is reported and focused; a
        // username of spaces only is empty after the trim.
        if (TextUtils.isEmpty(username)) {
            showMessage(getString(R.string.login_empty_username));
            mUsernameView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.login_empty_password));
            mPasswordView.requestFocus();
            return;
        }

        showMessage(getString(R.string.login_in_progress));
        // Disabled so the form cannot be sent again while a request runs.
        setFormEnabled(false);

        // Drops a request still running, so only one reply acts on the form.
        mApi.cancelAll("Api:login");
        mApi.login(username, password, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Enabled before parsing, so even a malformed reply leaves the form usable.
                setFormEnabled(true);
                try {
                    int status = response.getInt("status");

                    if (status == 200) {
                        // The menus and entitlements differ per user, so they are loaded again.
                        ((MyApplication) getApplication()).resetSettings();
                        Toast.makeText(LoginActivity.this, getString(R.string.login_success, username), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // getString also reads the numeric status as text, e.g. 401 with title
                        // "Unauthorized" logs "401. Unauthorized".
                        Log.e(TAG, response.getString("status") + ". " + response.getString("title"));
                        // Prefers the server's reason and falls back to the title when there is
                        // none.
                        showMessage(response.has("reason") ? response.getString("reason") : response.getString("title"));
                        // Only the password is cleared, so the username is kept for another try.
                        mPasswordView.setText("");
                        mPasswordView.requestFocus();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    showMessage(getString(R.string.json_error_message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                setFormEnabled(true);
                showMessage(getString(R.string.communication_error_details));
            }
        });
    }

    private void setFormEnabled(boolean enabled) {
        mUsernameView.setEnabled(enabled);
        mPasswordView.setEnabled(enabled);
        mLoginButton.setEnabled(enabled);
        mRegisterButton.setEnabled(enabled);
    }

    /**
     * Null or empty hides the line, so showMessage(null) clears it.
     */
    private void showMessage(String message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
