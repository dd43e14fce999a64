/*
 * Reports the device to the backend along with playback seconds, then turns the backend's reply
 * into a screen. sendNotification stamps the send time and checks connectivity. It then passes a
 * hashed device id, a readable device name, a MAC address, the build serial and the playback time
 * to Api.notifyDevice. The reply's status and title decide which activity to start, while JSON and
 * transport errors are only logged. shouldNotify and resetLastNotified read and clear the
 * timestamp that sendNotification writes, so callers can limit sends to one per ten minutes.
 */
package com.raltatia.ui.notify;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.account.ReplaceDeviceActivity;
import com.raltatia.ui.activity.DeviceNotifiedActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.Installation;
import com.raltatia.ui.helper.Utils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNotifier {
  /**
   * Sent as the MAC address when every interface lookup in getMACAddress returns null.
   */
  private static final String UNKNOWN_MAC_ADDRESS = "00:00:00:00:00:00";
  private static final String TAG = DeviceNotifier.class.getName();

  private Api mApi;
  private Context mContext;
  /**
   * Elapsed-realtime milliseconds of the last sendNotification call. -1 means no call yet, which
   * makes shouldNotify return true once uptime reaches 599999 ms.
   */
  private long mLastNotified = -1;
  /**
   * Built by setDeviceId on the first getDeviceId call and then cached for the life of this
   * instance.
   */
  private String mDeviceId;

  public DeviceNotifier(Context context) {
    mContext = context;
    mApi = Api.getInstance(mContext);
  }

  /**
   * playbackTime is forwarded unchanged; PlaybackTimer passes the whole seconds it has counted
   * since its previous send.
   */
  public void sendNotification(long playbackTime) {
    // Stamped before the connectivity check, so a send skipped for lack of network still counts as
    // a notification for shouldNotify.
    mLastNotified = SystemClock.elapsedRealtime();

    if (!Utils.isNetworkConnected(mContext)) {
      Log.w(TAG, "No connectivity, skipping device notification with playback time " + playbackTime);
      return;
    }

    Log.d(TAG, "Sending device notification with playback time " + playbackTime);

    // The device id is cached, but the MAC address is looked up again on every call.
    mApi.notifyDevice(getDeviceId(),
      getDeviceName(),
      getMACAddress(),
      Build.SERIAL,
      playbackTime,
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          try {
            // getInt throws JSONException when status is missing, and the catch below only logs
            // it, so no screen is shown.
            int status = response.getInt("status");

            if (status == 200) {
              // Status OK, check if autologout was requested by the response
              if (response.has("force_logout") && response.getBoolean("force_logout")) {
                // Autologout requested
                Utils.logout(mContext, false);
                // Utils.logout runs first, and only then is the forced-logout screen started.
                showForcedLogoutScreen();
              }
            } else {
              // A non-200 reply must carry a title, or a JSONException ends handling with only a
              // log line. reason is optional and stays empty when absent.
              String title = response.getString("title");
              String reason = "";

              if (response.has("reason")) {
                reason = response.getString("reason");
              }

              // Redirect user to content not available screen depending on title
              if (status == 403 && title.compareTo("Account Locked") == 0) {
                // Titles are matched exactly and case-sensitively, and only with status 403. Any
                // other status or title falls through to the generic forbidden screen at the end
                // of this chain.
                showAccountLockedScreen(reason);
              } else if (status == 403 && title.compareTo("Device Limit Reached") == 0) {
                showDeviceLockedScreen(reason);
              } else if (status == 403 && title.compareTo("Playback Time Limit") == 0) {
                // A Playback Time Limit reply must carry context.upgrade; if it is absent, the
                // JSONException is logged and no screen opens.
                JSONObject context = response.getJSONObject("context");
                String upgradeText = context.getString("upgrade");

                showPlaybackTimeLimitScreen(upgradeText);
              } else if (status == 403 && title.compareTo("Device Disconnected") == 0) {
                showDeviceDisconnectedScreen(reason);
              } else if (status == 403 && title.compareTo("Forbidden") == 0) {
                showDeviceDisabledScreen();
              } else {
                // For example, status 500 with any title, or 403 with an unlisted title, lands
                // here. It shows the forbidden screen with the reason, which may be empty, and
                // logs status, title and reason.
                showDeviceForbiddenScreen(reason);

                Log.e(TAG, response.getString("status") + ". " + response.getString("title") + ": " + reason);
              }
            }
          } catch (JSONException e) {
            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "JSONException", e);
          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // Transport failures are only logged. mLastNotified was already set, so shouldNotify
          // still waits the full ten minutes before the next send.
          Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : "VolleyError", error);
        }
      });
  }

  public String getDeviceId() {
    // Built lazily on first use. The id is a name-based UUID, so it is the same every time for the
    // same inputs.
    if (mDeviceId == null) {
      setDeviceId();
    }
    return mDeviceId;
  }

  public boolean shouldNotify() {
    long now = SystemClock.elapsedRealtime();

    // True once at least 600000 ms (ten minutes) have passed since the last send. For example,
    // with the last send at 500000 and now at 1000000 the threshold is 400000, so the result stays
    // false until now reaches 1100000.
    return mLastNotified <= now - 1000 * 60 * 10;
  }

  public void resetLastNotified() {
    // After a reset, shouldNotify returns true as soon as uptime is past ten minutes.
    mLastNotified = -1;
  }

  /**
   * Builds a seed of the form androidId-serial, dropping whichever part is unavailable; for
   * example, id abc and serial XYZ give abc-XYZ. The seed is then hashed into a UUID string.
   */
  private void setDeviceId() {
    StringBuilder sb = new StringBuilder();

    String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    // A null ANDROID_ID and this one specific value are both left out of the seed.
    if (android_id != null && !"9774d56d682e549c".equals(android_id)) {
      sb.append(android_id);
    }

    String serial = Build.SERIAL;
    if (serial != null) {
      if (sb.length() > 0) {
        sb.append("-");
      }
      sb.append(serial);
    }

    // Get application installation uuid as a fallback
    if (sb.length() == 0) {
      // Used only when neither ANDROID_ID nor serial added anything, so the id then depends on the
      // per-installation value.
      sb.append(Installation.id(mContext));
    }

    UUID deviceUuid;
    try {
      // nameUUIDFromBytes makes a version 3 UUID from the MD5 hash of the seed bytes, so the same
      // seed always yields the same id string.
      deviceUuid = UUID.nameUUIDFromBytes(sb.toString().getBytes("utf8"));
    } catch (UnsupportedEncodingException uee) {
      // Every Java platform must support UTF-8, so this only turns the checked exception into an
      // unchecked one.
      throw new RuntimeException(uee);
    }

    mDeviceId = deviceUuid.toString();
  }

  /**
   * Joins manufacturer, model, optional product and OS release. For example, Maker, M1, p1 and 10
   * give Maker M1 p1 Android 10, and a null or empty product is skipped together with its space.
   */
  public String getDeviceName() {
    StringBuilder sb = new StringBuilder(Build.MANUFACTURER);
    sb.append(" ");
    sb.append(Build.MODEL);
    if (Build.PRODUCT != null && !Build.PRODUCT.isEmpty()) {
      sb.append(" ");
      sb.append(Build.PRODUCT);
    }
    sb.append(" Android ");
    sb.append(Build.VERSION.RELEASE);

    return sb.toString();
  }

  /**
   * Tries the sources in order and returns the first non-null address, or UNKNOWN_MAC_ADDRESS if
   * all fail. Whether WiFi is connected decides if the wireless or the wired interface is tried
   * first.
   */
  private String getMACAddress() {
    String address;

    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getNetworkInfo may return null, which is handled the same as disconnected WiFi.
    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    if (networkInfo != null && networkInfo.isConnected()) {
      // WiFi connected, get the WiFi mac address
      // Get mac address from system interface, based on Wifi Manager connection info
      address = Utils.getWiFiMacAddress(mContext);
      // This fixed value is treated like no result and sends the lookup on to the wlan0 interface.
      if (address == null || address.equals("02:00:00:00:00:00")) {
        // If no luck, iterate through network interface and pick the one named 'wlan0'
        address = Utils.getMACAddress("wlan0");
        // If no luck again, try to find the next best interface
        if (address == null) {
          // A null interface name asks Utils.getMACAddress for its general fallback lookup.
          address = Utils.getMACAddress(null);
        }
      }
    } else {
      // WiFi disconnected, try the wired interface, then the next best network interface
      address = Utils.getMACAddress("eth0");
      if (address == null) {
        address = Utils.getMACAddress(null);
      }
    }

    if (address == null) {
      address = UNKNOWN_MAC_ADDRESS;
    }

    return address;
  }

  /**
   * Uses a default text when the reason is empty, otherwise inserts the reason into the
   * operator-reason format string. The TITLE extra is a literal English string, not a resource.
   */
  private void showAccountLockedScreen(String reason) {
    // Check if the reason is empty and use the default reason, otherwise use the operator's reason
    String reasonText = "";
    if (reason.isEmpty()) {
      reasonText = mContext.getResources().getString(R.string.account_locked_no_reason);
    } else {
      reasonText = String.format(mContext.getResources().getString(R.string.account_locked_operator_reason), reason);
    }

    Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
    intent.putExtra(DeviceNotifiedActivity.EXTRA_TYPE, DeviceNotifiedActivity.TYPE_ACCOUNT_LOCKED);
    intent.putExtra("TITLE", "Account Locked");
    intent.putExtra("MESSAGE", reasonText);
    mContext.startActivity(intent);
  }

  private void showDeviceLockedScreen(String reason) {
    // Starts the device replacement flow with no extras.
    Intent intent = new Intent(mContext, ReplaceDeviceActivity.class);
    mContext.startActivity(intent);
  }

  private void showDeviceDisconnectedScreen(String reason) {
    Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
    intent.putExtra(DeviceNotifiedActivity.EXTRA_TYPE, DeviceNotifiedActivity.TYPE_DEVICE_DISCONNECTED);
    intent.putExtra("TITLE", mContext.getString(R.string.device_disconnected_title));
    intent.putExtra("MESSAGE", reason);
    mContext.startActivity(intent);
  }

  /**
   * Uses the same screen type as showDeviceForbiddenScreen, but with fixed title and message
   * resources instead of a reason.
   */
  private void showDeviceDisabledScreen() {
    Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
    intent.putExtra(DeviceNotifiedActivity.EXTRA_TYPE, DeviceNotifiedActivity.TYPE_DEVICE_FORBIDDEN);
    intent.putExtra("TITLE", mContext.getString(R.string.device_disabled_title));
    intent.putExtra("MESSAGE", mContext.getResources().getString(R.string.device_disabled_message));
    mContext.startActivity(intent);
  }

  private void showDeviceForbiddenScreen(String reason) {
    Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
    intent.putExtra(DeviceNotifiedActivity.EXTRA_TYPE, DeviceNotifiedActivity.TYPE_DEVICE_FORBIDDEN);
    intent.putExtra("TITLE", mContext.getString(R.string.device_forbidden_title));
    intent.putExtra("MESSAGE", reason);
    mContext.startActivity(intent);
  }

  /**
   * Carries only the type extra, with no title or message.
   */
  private void showForcedLogoutScreen() {
    Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
    intent.putExtra(DeviceNotifiedActivity.EXTRA_TYPE, DeviceNotifiedActivity.TYPE_FORCED_LOGOUT);
    mContext.startActivity(intent);
  }

  /**
   * Passes the upgrade text as MESSAGE and sets no TITLE extra.
   */
  private void showPlaybackTimeLimitScreen(String upgradeText) {
    Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
    intent.putExtra(DeviceNotifiedActivity.EXTRA_TYPE, DeviceNotifiedActivity.TYPE_PLAYBACK_TIME_LIMIT);
    intent.putExtra("MESSAGE", upgradeText);
    mContext.startActivity(intent);
  }
}
