/*
 * Lets the user free a device slot. loadDevices fetches the account's devices, showDevices builds
 * one clickable row per device, and clicking a row calls replaceDevice with that device's id and
 * name. The replacement request also sends this device's own id and name, read from the
 * DeviceNotifier that PlaybackTimer holds, and on success the task returns to the home screen.
 * Loading and error states cover the list through BaseActivity's fragment container. The list
 * request is cancelled in onStop and started again in onRestart.
 */
package com.raltatia.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.notify.DeviceNotifier;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened when the account has reached its device limit. It lists the account's devices, and
 * choosing one replaces it with this device on the server. The home screen then checks the device
 * again.
 */
public class ReplaceDeviceActivity extends BaseActivity {

    private static final String TAG = ReplaceDeviceActivity.class.getName();

    private Api mApi;
    /**
     * Scroll view around the device rows; it is the view that the loading and error fragments
     * hide.
     */
    private View mDevicesScroll;
    /**
     * Holds one inflated row per device, rebuilt from scratch on every load.
     */
    private LinearLayout mDevicesView;
    /**
     * Heading text; it only changes when the reply includes a device limit.
     */
    private TextView mMessageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replace_device);

        mApi = Api.getInstance(getApplicationContext());

        mDevicesScroll = findViewById(R.id.devices_scroll);
        mDevicesView = (LinearLayout) findViewById(R.id.devices);
        mMessageView = (TextView) findViewById(R.id.message);

        loadDevices();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels the list request by its tag, the same one loadDevices clears before asking.
        mApi.cancelAll("Api:getDevices");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A load cancelled in onStop would leave the loading screen up.
        loadDevices();
    }

    private void loadDevices() {
        showFragment(mDevicesScroll, LoadingFragment.newInstance(getString(R.string.replace_device_loading)));

        // Clears a request still running from an earlier load, so only one reply fills the list.
        mApi.cancelAll("Api:getDevices");
        mApi.getDevices(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");

                    if (status == 200) {
                        // Read before the limit, so a reply without "devices" fails as a JSON
                        // error before the message is changed.
                        JSONArray devices = response.getJSONArray("devices");
                        // Without "device_limit" the message keeps the text the layout gives it.
                        if (response.has("device_limit")) {
                            mMessageView.setText(getString(R.string.replace_device_message_limit, response.getInt("device_limit")));
                        }
                        showDevices(devices);
                    } else {
                        showErrorFragment(mDevicesScroll, response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    showErrorFragment(mDevicesScroll, getString(R.string.json_error_title), getString(R.string.json_error_message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                showErrorFragment(mDevicesScroll, getString(R.string.communication_error_title), getString(R.string.communication_error_details));
            }
        });
    }

    private void showDevices(JSONArray devices) throws JSONException {
        // Clears rows from an earlier load; onRestart loads again, and without this each device
        // would be listed twice.
        mDevicesView.removeAllViews();

        // An empty list gets an error fragment instead, since nothing can be replaced; first would
        // stay null, which is why this returns before the focus is posted.
        if (devices.length() == 0) {
            showErrorFragment(mDevicesScroll, getString(R.string.replace_device_none_title), getString(R.string.replace_device_none_message));
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View first = null;

        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            // Final copies for the click listener. Id and name are required, and a row missing
            // either turns the whole list into a JSON error.
            final String deviceId = device.getString("id");
            final String deviceName = device.getString("name");
            String lastSeen = device.optString("last_seen", "");

            // Inflated against the parent for its layout parameters but not attached; addView
            // below attaches it.
            View item = inflater.inflate(R.layout.replace_device_item, mDevicesView, false);
            ((TextView) item.findViewById(R.id.device_name)).setText(deviceName);
            TextView lastSeenView = (TextView) item.findViewById(R.id.device_last_seen);
            // An empty or missing last_seen hides the line rather than showing an empty label.
            if (TextUtils.isEmpty(lastSeen)) {
                lastSeenView.setVisibility(View.GONE);
            } else {
                lastSeenView.setText(getString(R.string.replace_device_last_seen, lastSeen));
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    replaceDevice(deviceId, deviceName);
                }
            });
            mDevicesView.addView(item);

            // Keeps the first row so it can take focus once the list is shown.
            if (first == null) {
                first = item;
            }
        }

        removeFragment();
        mDevicesScroll.setVisibility(View.VISIBLE);
        // Posted, so that it runs after the list's first layout, in which the scroll view would
        // take the focus for itself.
        final View firstItem = first;
        mDevicesView.post(new Runnable() {
            @Override
            public void run() {
                // firstItem is never null here, because an empty list returned before the post.
                firstItem.requestFocus();
            }
        });
    }

    /**
     * The name is used only to label the loading text and the success toast; the id identifies the
     * device on the server.
     */
    private void replaceDevice(String replacedDeviceId, final String replacedDeviceName) {
        // The loading fragment covers the list, so another row cannot be chosen while this request
        // runs.
        showFragment(mDevicesScroll, LoadingFragment.newInstance(getString(R.string.replace_device_replacing, replacedDeviceName)));

        DeviceNotifier deviceNotifier = PlaybackTimer.getInstance(this).getDeviceNotifier();

        // Sends the chosen device's id together with this device's own id and name.
        mApi.replaceDevice(replacedDeviceId, deviceNotifier.getDeviceId(), deviceNotifier.getDeviceName(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");

                    if (status == 200) {
                        // A toast outlasts the activity, so it stays on screen after the finish
                        // below.
                        Toast.makeText(ReplaceDeviceActivity.this, getString(R.string.replace_device_done, replacedDeviceName), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(ReplaceDeviceActivity.this, WelcomeActivity.class);
                        // An existing home screen instance receives the intent, with the screens
                        // above it closed, instead of a new one being created.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // A refusal replaces the loading fragment with an error over the list,
                        // showing the server's status, title and reason.
                        showErrorFragment(mDevicesScroll, response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    showErrorFragment(mDevicesScroll, getString(R.string.json_error_title), getString(R.string.json_error_message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                // Network or HTTP failure: the error fragment takes the list's place.
                showErrorFragment(mDevicesScroll, getString(R.string.communication_error_title), getString(R.string.communication_error_details));
            }
        });
    }
}
