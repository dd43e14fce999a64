/*
 * Stateless helpers for the UI. They check the network and look up device addresses, and keep the
 * cached location, IP and timezone in a small private preferences file. They also end the session
 * through Api, give the guide's half-hour start time, and build Cast media descriptions for
 * channels and videos. The two partner-app launchers both go through startPartnerApp, and every
 * failure path there ends in showPartnerAppUnavailable.
 */
package com.raltatia.ui.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Video;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    /**
     * One private SharedPreferences file holds the "location", "location_ip" and "timezone" keys;
     * each getter returns "" for a key that was never set.
     */
    private static final String LOCATION_PREFERENCES_FILE = "LocationPreferences";

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Utils() {
    }

    /**
     * False when the connectivity service is absent, when there is no active network, or when that
     * network is not connected yet.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Sets up the Cast companion library's manager with the receiver application id and an
     * otherwise default configuration.
     */
    public static void initVideoCastManager(Context context, String applicationId) {
        VideoCastManager.initialize(context, new CastConfiguration.Builder(applicationId).build());
    }

    /**
     * Ends the session on this device and drops the settings loaded for the user. With
     * notifyServer the server is told to end the session too; the request takes the token along
     * before it is cleared here.
     */
    public static void logout(Context context, boolean notifyServer) {
        // The server is only called when notifyServer is set and Api still reports a login;
        // otherwise only local state is cleared.
        if (notifyServer && Api.getInstance(context).isLoggedIn()) {
            // The request is asynchronous and its listeners only log, so a failed server logout
            // never holds up the local clearing below.
            Api.getInstance(context).logout(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A body whose status is not 200 is logged as a failure even though the
                    // request itself succeeded; optInt gives 0 for a missing status, which also
                    // logs.
                    if (response.optInt("status") != 200) {
                        Log.e(Utils.class.getName(), "Logout: " + response.optString("status") + ". " + response.optString("title") + ":" + response.optString("reason"));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(Utils.class.getName(), "Logout: " + error.toString());
                }
            });
        }
        // Runs right after the request is queued, without waiting for its answer, and runs whether
        // or not the server was told.
        Api.getInstance(context).clearSession();
        ((MyApplication) context.getApplicationContext()).resetSettings();
    }

    /**
     * All three location keys share this one file.
     */
    private static SharedPreferences getLocationPreferences(Context context) {
        return context.getSharedPreferences(LOCATION_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static String getCachedLocation(Context context) {
        return getLocationPreferences(context).getString("location", "");
    }

    /**
     * apply makes the value visible to the getters at once and writes it to disk in the
     * background; the IP and timezone setters work the same way.
     */
    public static void setLocation(Context context, String location) {
        getLocationPreferences(context).edit().putString("location", location).apply();
    }

    public static String getCachedLocationIp(Context context) {
        return getLocationPreferences(context).getString("location_ip", "");
    }

    public static void setLocationIp(Context context, String ip) {
        getLocationPreferences(context).edit().putString("location_ip", ip).apply();
    }

    public static String getCachedTimezone(Context context) {
        return getLocationPreferences(context).getString("timezone", "");
    }

    public static void setTimezone(Context context, String timezone) {
        getLocationPreferences(context).edit().putString("timezone", timezone).apply();
    }

    /**
     * The first non-loopback address of the device, IPv4 or IPv6 as asked, or "" when there is
     * none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // getNetworkInterfaces can return null, and Collections.list then throws
            // NullPointerException, which the catch turns into "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String text = address.getHostAddress();
                    boolean isIPv4 = text.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) {
                        return text;
                    }
                    if (!useIPv4 && !isIPv4) {
                        // Any zone after '%' is cut off and the rest is upper-cased, so
                        // "fe80::1%wlan0" becomes "FE80::1".
                        int zone = text.indexOf('%');
                        return (zone < 0 ? text : text.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (SocketException | NullPointerException ignored) {
            // no interfaces
        }
        // Reached when no address of the requested family exists.
        return "";
    }

    /**
     * Null when the Wi-Fi service or its connection info is missing; the service is looked up
     * through the application context.
     */
    public static String getWiFiMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        return wifiInfo != null ? wifiInfo.getMacAddress() : null;
    }

    /**
     * The hardware address of the named interface, or of the first one that has one when the name
     * is null. Null when there is none.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The name match ignores case, so "WLAN0" finds "wlan0".
                if (interfaceName != null && !networkInterface.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                // Interfaces without a hardware address are skipped, and the search goes on to the
                // next one.
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two upper-case hex digits, negative bytes included, so the
                    // bytes 0x02 and 0xAB give "02:AB".
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (SocketException | NullPointerException ignored) {
            // no interfaces
        }
        // No interface matched the name, or none had a hardware address.
        return null;
    }

    /**
     * The ratio of physical pixels to density-independent pixels for the current display.
     */
    public static float getLogicalDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * True when both URLs are known and the same stream.
     */
    public static boolean isPreviousUri(String previousUrl, String url) {
        // A null previous URL never counts as a match, and a null url never equals a non-null
        // previous one.
        return previousUrl != null && previousUrl.equals(url);
    }

    /**
     * Now, in Unix seconds, floored to the half hour where the guide's window starts.
     */
    public static int getMinFromTs() {
        // Integer division floors the minute: at 14:47:12.345 local time the minute becomes 47 /
        // 30 * 30 = 30, and clearing the seconds and milliseconds gives 14:30:00.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / 30 * 30);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Milliseconds are divided down to whole seconds and truncated to int.
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * True when Google Play services, which Cast needs, are present and usable on the device.
     */
    public static boolean checkGooglePlayServices(Context context) {
        int result = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        // Any code other than SUCCESS is logged with its number and treated as unavailable.
        if (result != ConnectionResult.SUCCESS) {
            Log.w("Utils", "Google Play services are not available: " + result);
            return false;
        }
        return true;
    }

    /**
     * The Cast description of a channel whose stream URL is known, or null without one. The
     * channel id goes into the custom data, where the players compare it with the remote media.
     */
    public static MediaInfo getChannelMediaInfo(Channel channel) {
        // Null comes back while the stream URL is still null or empty, as for a channel loaded
        // only from the list, so callers can skip casting.
        if (channel == null || TextUtils.isEmpty(channel.getUrl())) {
            return null;
        }

        // Radio channels are described as music tracks and all others as movies.
        MediaMetadata metadata = new MediaMetadata(channel.isRadio()
                ? MediaMetadata.MEDIA_TYPE_MUSIC_TRACK
                : MediaMetadata.MEDIA_TYPE_MOVIE);
        // A null name or description becomes "".
        putCastMetadata(metadata, channel.getName(), channel.getDescription());

        JSONObject customData = new JSONObject();
        try {
            // If the put fails, the error is logged and the media goes out with empty custom data.
            customData.put("channel_id", channel.getId());
        } catch (JSONException e) {
            Log.e("Utils", "getChannelMediaInfo: " + e.getMessage(), e);
        }

        // Radio channels are plain audio streams, every other channel is a live HLS stream.
        return new MediaInfo.Builder(channel.getUrl())
                .setContentType(channel.isRadio() ? "audio/mpeg" : "application/x-mpegurl")
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setMetadata(metadata)
                .setCustomData(customData)
                .build();
    }

    /**
     * The Cast description of a video whose stream URL is known, or null without one.
     */
    public static MediaInfo getVideoMediaInfo(Video video) {
        if (video == null || TextUtils.isEmpty(video.getUrl())) {
            return null;
        }

        // Videos are always described as movies.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        putCastMetadata(metadata, video.getName(), video.getDescription());

        // The buffered stream type marks on-demand content, unlike the live channels. No custom
        // data is attached, so no id is sent along.
        return new MediaInfo.Builder(video.getUrl())
                .setContentType("application/x-mpegurl")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build();
    }

    /**
     * Cast metadata gets "" rather than null for a missing title or description.
     */
    private static void putCastMetadata(MediaMetadata metadata, String title, String description) {
        metadata.putString(MediaMetadata.KEY_TITLE, title != null ? title : "");
        metadata.putString(MediaMetadata.KEY_SUBTITLE, description != null ? description : "");
    }

    /**
     * Opens a TV Everywhere channel in its network's app through the channel's link. The app is
     * another program: when it is missing, or the channel has no link, a message says so.
     */
    public static void launchTvEverywhereChannel(Context context, Channel channel) {
        // A null or empty link goes straight to the message, and no intent is built.
        if (TextUtils.isEmpty(channel.getTveUrl())) {
            showPartnerAppUnavailable(context, channel);
            return;
        }

        // ACTION_VIEW lets the system pick whichever installed app handles the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(channel.getTveUrl()));
        // The program id goes along only when the channel has one.
        if (!TextUtils.isEmpty(channel.getTveProgramId())) {
            intent.putExtra(EXTRA_TVE_PROGRAM_ID, channel.getTveProgramId());
        }
        startPartnerApp(context, intent, channel);
    }

    /**
     * Opens the Sling TV app for a Sling channel. The app is another program: when it is not
     * installed, a message says so.
     */
    public static void launchSlingChannel(Context context, Channel channel) {
        // Tries the TV launcher entry first, then the normal launcher entry, so the app is found
        // on either kind of device.
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLeanbackLaunchIntentForPackage(SLING_PACKAGE);
        if (intent == null) {
            intent = packageManager.getLaunchIntentForPackage(SLING_PACKAGE);
        }
        // Neither entry exists, meaning the package is not installed or has nothing to launch.
        if (intent == null) {
            showPartnerAppUnavailable(context, channel);
            return;
        }
        startPartnerApp(context, intent, channel);
    }

    /**
     * Package whose launch intents are looked up.
     */
    private static final String SLING_PACKAGE = "com.sling";
    /**
     * Extra key under which the program id goes along with the link intent.
     */
    private static final String EXTRA_TVE_PROGRAM_ID = "program_id";

    private static void startPartnerApp(Context context, Intent intent, Channel channel) {
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; an Activity keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("Utils", "No app for channel " + channel.getId() + ": " + e.getMessage());
            showPartnerAppUnavailable(context, channel);
        }
    }

    private static void showPartnerAppUnavailable(Context context, Channel channel) {
        // The channel name is put into the partner_app_unavailable string.
        Toast.makeText(context, context.getString(R.string.partner_app_unavailable, channel.getName()), Toast.LENGTH_LONG).show();
    }
}
