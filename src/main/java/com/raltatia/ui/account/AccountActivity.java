/*
 * Shows the logged-in user's account. onCreate fills in the stored username at once, then
 * loadAccount puts a loading fragment over the details view and asks Api for the account. The
 * reply either fills the details through showAccount or puts an error fragment in their place. A
 * reply that lacks an expected key is shown as a JSON error. onStop cancels the request and
 * onRestart starts it again, so every return to the screen loads fresh data, and log out cancels
 * the load before leaving for the home screen.
 */
package com.raltatia.ui.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "My account": the logged-in user and the account's state as the server tells it. Log out ends
 * the session, on the server too, and returns to the home screen with the guest menu.
 */
public class AccountActivity extends BaseActivity {

    private static final String TAG = AccountActivity.class.getName();

    /**
     * Taken from the application context in onCreate and used for every request this screen makes.
     */
    private Api mApi;
    /**
     * Parent of the account fields; it stays hidden while a loading or error fragment stands in
     * its place, and only showAccount makes it visible again.
     */
    private View mDetailsView;
    private TextView mUserView;
    private TextView mUsernameView;
    private TextView mEmailView;
    private TextView mStateView;
    private TextView mPackagesView;
    private TextView mDevicesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        mApi = Api.getInstance(getApplicationContext());

        mDetailsView = findViewById(R.id.account_details);
        mUserView = (TextView) findViewById(R.id.account_user);
        mUsernameView = (TextView) findViewById(R.id.account_username);
        mEmailView = (TextView) findViewById(R.id.account_email);
        mStateView = (TextView) findViewById(R.id.account_state);
        mPackagesView = (TextView) findViewById(R.id.account_packages);
        mDevicesView = (TextView) findViewById(R.id.account_devices);

        Button logoutButton = (Button) findViewById(R.id.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        // The session's username is known before the server answers.
        SharedPreferences apiPreferences = getSharedPreferences(Api.PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Falls back to an empty name when no username has been stored, so the line is still
        // filled in before the server answers.
        mUserView.setText(getString(R.string.account_logged_in_as, apiPreferences.getString("username", "")));

        loadAccount();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels by the tag "Api:getAccount", the same tag loadAccount clears before asking, so a
        // reply cannot update a stopped screen.
        mApi.cancelAll("Api:getAccount");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A load cancelled in onStop would leave the loading screen up.
        loadAccount();
    }

    private void loadAccount() {
        // The loading fragment hides mDetailsView until showAccount or an error fragment replaces
        // it.
        showFragment(mDetailsView, LoadingFragment.newInstance(getString(R.string.account_loading)));

        // Drops a request still running from an earlier load, so two replies cannot race to fill
        // the screen.
        mApi.cancelAll("Api:getAccount");
        mApi.getAccount(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The body carries its own status; anything but 200 is a refusal whose status
                    // and title become the heading, e.g. status 403 with title "Forbidden" gives
                    // "403. Forbidden" above the reason.
                    int status = response.getInt("status");

                    if (status == 200) {
                        showAccount(response.getJSONObject("account"));
                    } else {
                        showErrorFragment(mDetailsView, response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                    }
                } catch (JSONException e) {
                    // Logs the message, or the exception's toString when the message is empty.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    showErrorFragment(mDetailsView, getString(R.string.json_error_title), getString(R.string.json_error_message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                // Reached on a network failure or an HTTP error status, where there is no body to
                // read.
                showErrorFragment(mDetailsView, getString(R.string.communication_error_title), getString(R.string.communication_error_details));
            }
        });
    }

    /**
     * Username and state are required and throw JSONException, which the caller shows as a JSON
     * error; email, packages and devices are optional.
     */
    private void showAccount(JSONObject account) throws JSONException {
        String username = account.getString("username");
        // Replaces the stored username shown by onCreate with the server's.
        mUserView.setText(getString(R.string.account_logged_in_as, username));
        mUsernameView.setText(username);
        mEmailView.setText(account.optString("email", ""));
        mStateView.setText(account.getString("state"));

        JSONArray packages = account.optJSONArray("packages");
        // A missing list and an empty list read the same.
        if (packages == null || packages.length() == 0) {
            mPackagesView.setText(R.string.account_no_packages);
        } else {
            StringBuilder names = new StringBuilder();
            // Joins the names with commas, e.g. [{"name":"A"},{"name":"B"}] gives "A, B"; an entry
            // without "name" throws, and the whole account then shows the JSON error.
            for (int i = 0; i < packages.length(); i++) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(packages.getJSONObject(i).getString("name"));
            }
            mPackagesView.setText(names.toString());
        }

        // Both numbers go into the account_devices_value text; with either key missing only the
        // count shows, and optInt gives 0 when "devices" itself is absent.
        if (account.has("devices") && account.has("device_limit")) {
            mDevicesView.setText(getString(R.string.account_devices_value, account.getInt("devices"), account.getInt("device_limit")));
        } else {
            mDevicesView.setText(String.valueOf(account.optInt("devices")));
        }

        // Swaps the loading fragment back out for the details, then gives the log out button
        // focus.
        removeFragment();
        mDetailsView.setVisibility(View.VISIBLE);
        findViewById(R.id.logout).requestFocus();
    }

    private void logout() {
        // Cancelled first so a late reply cannot draw into a screen that is finishing.
        mApi.cancelAll("Api:getAccount");
        // Tells the server, clears the session here and resets the settings.
        Utils.logout(this, true);

        Intent intent = new Intent(this, WelcomeActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing home screen in the task has the screens above
        // it closed and receives this intent instead of a new copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
