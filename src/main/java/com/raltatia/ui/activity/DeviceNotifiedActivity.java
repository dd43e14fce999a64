/*
 * Builds one screen from the intent. TYPE chooses the default title and message and which buttons
 * lead on, while non-empty TITLE and MESSAGE extras override those defaults. Time limit and forced
 * logout get an action button, to the packages or the login screen, plus a home button. Every
 * other type shows only an OK button that goes home. Back, OK and home all use goHome, which
 * returns to an existing home screen and closes this one.
 */
package com.raltatia.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.upgrade.ChoosePackageActivity;
import com.raltatia.ui.welcome.WelcomeActivity;

/**
 * Tells the user why the server refused this device, as DeviceNotifier reports it: extra TYPE
 * picks the case, TITLE and MESSAGE (both optional) give the server's words. Each case offers its
 * way on. Leaving the screen goes to the home screen, whose next device check asks the server
 * again, so the refusal stays in force.
 */
public class DeviceNotifiedActivity extends BaseActivity {

    private static final String TAG = DeviceNotifiedActivity.class.getName();

    /**
     * Intent extra keys; TITLE and MESSAGE may be absent or empty.
     */
    public static final String EXTRA_TYPE = "TYPE";
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_MESSAGE = "MESSAGE";

    /**
     * TYPE values; any other value, including the 0 used when TYPE is missing, is handled like
     * TYPE_DEVICE_FORBIDDEN.
     */
    public static final int TYPE_ACCOUNT_LOCKED = 258;
    public static final int TYPE_DEVICE_FORBIDDEN = 259;
    public static final int TYPE_PLAYBACK_TIME_LIMIT = 260;
    public static final int TYPE_FORCED_LOGOUT = 261;
    public static final int TYPE_DEVICE_DISCONNECTED = 262;

    /**
     * Set once in onCreate and read again there to choose the buttons.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_notified);

        // 0 when the extra is missing, which falls to the default case below.
        mType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);

        TextView titleView = (TextView) findViewById(R.id.title);
        TextView messageView = (TextView) findViewById(R.id.message);
        Button actionButton = (Button) findViewById(R.id.action);
        Button homeButton = (Button) findViewById(R.id.home);

        // Each case fills in only what the extras left empty, e.g. TYPE 260 with TITLE "Limit" and
        // no MESSAGE shows "Limit" above the default time limit message.
        switch (mType) {
            case TYPE_ACCOUNT_LOCKED:
                title = orDefault(title, R.string.device_notified_account_locked_title);
                message = orDefault(message, R.string.account_locked_no_reason);
                break;
            case TYPE_PLAYBACK_TIME_LIMIT:
                title = orDefault(title, R.string.device_notified_playback_time_limit_title);
                message = orDefault(message, R.string.device_notified_playback_time_limit_message);
                actionButton.setText(R.string.device_notified_see_packages);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing here means back from the packages screen does not return to this
                        // one.
                        startActivity(new Intent(DeviceNotifiedActivity.this, ChoosePackageActivity.class));
                        finish();
                    }
                });
                break;
            case TYPE_FORCED_LOGOUT:
                title = orDefault(title, R.string.device_notified_forced_logout_title);
                message = orDefault(message, R.string.device_notified_forced_logout_message);
                actionButton.setText(R.string.device_notified_log_in);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing here means back from the login screen does not return to this
                        // one.
                        startActivity(new Intent(DeviceNotifiedActivity.this, LoginActivity.class));
                        finish();
                    }
                });
                break;
            case TYPE_DEVICE_DISCONNECTED:
                title = orDefault(title, R.string.device_disconnected_title);
                message = orDefault(message, R.string.device_notified_disconnected_message);
                break;
            case TYPE_DEVICE_FORBIDDEN:
            default:
                title = orDefault(title, R.string.device_forbidden_title);
                message = orDefault(message, R.string.device_notified_forbidden_message);
                break;
        }

        titleView.setText(title);
        messageView.setText(message);

        if (mType == TYPE_PLAYBACK_TIME_LIMIT || mType == TYPE_FORCED_LOGOUT) {
            // The home button is the second choice here.
            homeButton.setVisibility(View.VISIBLE);
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goHome();
                }
            });
        } else {
            // The only way on is the home screen.
            homeButton.setVisibility(View.GONE);
            // OK replaces the layout's label, and goHome becomes the only way on.
            actionButton.setText(R.string.device_notified_ok);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goHome();
                }
            });
        }

        // Focus starts on the action button, the one choice every type has.
        actionButton.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // Back must not return to a player that the server has refused.
        goHome();
    }

    private void goHome() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing home screen and closes the
        // screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Returns text unless it is null or empty; in that case it returns the resource string.
     */
    private String orDefault(String text, int defaultResource) {
        return !TextUtils.isEmpty(text) ? text : getString(defaultResource);
    }
}
