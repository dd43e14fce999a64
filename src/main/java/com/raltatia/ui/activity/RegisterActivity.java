/*
 * Runs the sign-up form in the same way as the login screen. register checks the username, email
 * and password in that order, disables the form, and sends them through Api. On status 200 the
 * settings are reset and the screen closes, which returns to whatever screen opened it. A refusal
 * shows the server's reason, or its title when there is none. onStop cancels the request and
 * enables the form again, so a return finds it usable.
 */
package com.raltatia.ui.activity;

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
 * Creates an account on the server. The server's reply logs the new user in (Api keeps the
 * session), and the settings are reset so that the menus load again for the user. Empty fields
 * are refused before any request, and a refusal shows the server's message.
 */
public class RegisterActivity extends BaseActivity {

    private static final String TAG = RegisterActivity.class.getName();

    private Api mApi;
    private EditText mUsernameView;
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * One line for validation, progress and error text; it is hidden whenever it is empty.
     */
    private TextView mMessageView;
    private Button mRegisterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mApi = Api.getInstance(getApplicationContext());

        mUsernameView = (EditText) findViewById(R.id.username);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mMessageView = (TextView) findViewById(R.id.message);
        mRegisterButton = (Button) findViewById(R.id.register);

        // Done on the password field, the last field, sends the form like the button.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    register();
                    return true;
                }
                return false;
            }
        });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });

        // The message line starts hidden, and focus starts on the first field.
        showMessage(null);
        mUsernameView.requestFocus();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled request gets no reply to enable the form again, so it is enabled here.
        mApi.cancelAll("Api:register");
        setFormEnabled(true);
    }

    private void register() {
        // Username and email are trimmed; the password is sent exactly as typed.
        final String username = mUsernameView.getText().toString().trim();
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        // Only the first empty field is reported and focused, and an email of spaces only counts
        // as empty; the email's format is not checked here.
        if (TextUtils.isEmpty(username)) {
            showMessage(getString(R.string.login_empty_username));
            mUsernameView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(email)) {
            showMessage(getString(R.string.register_empty_email));
            mEmailView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.login_empty_password));
            mPasswordView.requestFocus();
            return;
        }

        showMessage(getString(R.string.register_in_progress));
        // Disabled so the form cannot be sent twice while a request runs.
        setFormEnabled(false);

        // Drops a request still running, so only one reply acts on the form.
        mApi.cancelAll("Api:register");
        mApi.register(username, email, password, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Enabled before parsing, so even a malformed reply leaves the form usable.
                setFormEnabled(true);
                try {
                    int status = response.getInt("status");

                    if (status == 200) {
                        ((MyApplication) getApplication()).resetSettings();
                        Toast.makeText(RegisterActivity.this, getString(R.string.register_success, username), Toast.LENGTH_LONG).show();
                        // Closing returns to the screen below; when that is LoginActivity, its
                        // onRestart sees the session and closes too.
                        finish();
                    } else {
                        Log.e(TAG, response.getString("status") + ". " + response.getString("title"));
                        // All fields keep their text, so only the refused one needs correcting.
                        showMessage(response.has("reason") ? response.getString("reason") : response.getString("title"));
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
                // A network or HTTP failure has no server message, so a fixed one is shown.
                showMessage(getString(R.string.communication_error_details));
            }
        });
    }

    private void setFormEnabled(boolean enabled) {
        mUsernameView.setEnabled(enabled);
        mEmailView.setEnabled(enabled);
        mPasswordView.setEnabled(enabled);
        mRegisterButton.setEnabled(enabled);
    }

    private void showMessage(String message) {
        // Null or empty hides the line, so showMessage(null) clears it.
        mMessageView.setText(message);
        mMessageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
