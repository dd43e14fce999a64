package com.raltatia.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public final class Utils {

    private static final String LOCATION_PREFERENCES_FILE = "LocationPreferences";

    private Utils() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void initVideoCastManager(Context context, String applicationId) {
        VideoCastManager.initialize(context, new CastConfiguration.Builder(applicationId).build());
    }

    /**
     * Ends the session on this device and drops the settings loaded for the user. With
     * notifyServer the server is told to end the session too; the request takes the token along
     * before it is cleared here.
     */
    public static void logout(Context context, boolean notifyServer) {
        if (notifyServer && Api.getInstance(context).isLoggedIn()) {
            Api.getInstance(context).logout(new com.android.volley.Response.Listener<org.json.JSONObject>() {
                @Override
                public void onResponse(org.json.JSONObject response) {
                    if (response.optInt("status") != 200) {
                        android.util.Log.e(Utils.class.getName(), "Logout: " + response.optString("status") + ". " + response.optString("title") + ":" + response.optString("reason"));
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    android.util.Log.e(Utils.class.getName(), "Logout: " + error.toString());
                }
            });
        }
        Api.getInstance(context).clearSession();
        ((MyApplication) context.getApplicationContext()).resetSettings();
    }

    private static SharedPreferences getLocationPreferences(Context context) {
        return context.getSharedPreferences(LOCATION_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public static String getCachedLocation(Context context) {
        return getLocationPreferences(context).getString("location", "");
    }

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
                        int zone = text.indexOf('%');
                        return (zone < 0 ? text : text.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (SocketException | NullPointerException ignored) {
            // no interfaces
        }
        return "";
    }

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
                if (interfaceName != null && !networkInterface.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (SocketException | NullPointerException ignored) {
            // no interfaces
        }
        return null;
    }

    public static float getLogicalDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * True when both URLs are known and the same stream.
     */
    public static boolean isPreviousUri(String previousUrl, String url) {
        return previousUrl != null && previousUrl.equals(url);
    }

    /**
     * Now, in Unix seconds, floored to the half hour where the guide's window starts.
     */
    public static int getMinFromTs() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / 30 * 30);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * True when Google Play services, which Cast needs, are present and usable on the device.
     */
    public static boolean checkGooglePlayServices(Context context) {
        int result = com.google.android.gms.common.GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        if (result != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            android.util.Log.w("Utils", "Google Play services are not available: " + result);
            return false;
        }
        return true;
    }

    /**
     * The Cast description of a channel whose stream URL is known, or null without one. The
     * channel id goes into the custom data, where the players compare it with the remote media.
     */
    public static com.google.android.gms.cast.MediaInfo getChannelMediaInfo(com.raltatia.ui.model.Channel channel) {
        if (channel == null || android.text.TextUtils.isEmpty(channel.getUrl())) {
            return null;
        }

        com.google.android.gms.cast.MediaMetadata metadata = new com.google.android.gms.cast.MediaMetadata(channel.isRadio()
                ? com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MUSIC_TRACK
                : com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);
        putCastMetadata(metadata, channel.getName(), channel.getDescription());

        org.json.JSONObject customData = new org.json.JSONObject();
        try {
            customData.put("channel_id", channel.getId());
        } catch (org.json.JSONException e) {
            android.util.Log.e("Utils", "getChannelMediaInfo: " + e.getMessage(), e);
        }

        // Radio channels are plain audio streams, every other channel is a live HLS stream.
        return new com.google.android.gms.cast.MediaInfo.Builder(channel.getUrl())
                .setContentType(channel.isRadio() ? "audio/mpeg" : "application/x-mpegurl")
                .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_LIVE)
                .setMetadata(metadata)
                .setCustomData(customData)
                .build();
    }

    /**
     * The Cast description of a video whose stream URL is known, or null without one.
     */
    public static com.google.android.gms.cast.MediaInfo getVideoMediaInfo(com.raltatia.ui.model.Video video) {
        if (video == null || android.text.TextUtils.isEmpty(video.getUrl())) {
            return null;
        }

        com.google.android.gms.cast.MediaMetadata metadata = new com.google.android.gms.cast.MediaMetadata(com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);
        putCastMetadata(metadata, video.getName(), video.getDescription());

        return new com.google.android.gms.cast.MediaInfo.Builder(video.getUrl())
                .setContentType("application/x-mpegurl")
                .setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build();
    }

    private static void putCastMetadata(com.google.android.gms.cast.MediaMetadata metadata, String title, String description) {
        metadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, title != null ? title : "");
        metadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_SUBTITLE, description != null ? description : "");
    }

    /**
     * Opens a TV Everywhere channel in its network's app through the channel's link. The app is
     * another program: when it is missing, or the channel has no link, a message says so.
     */
    public static void launchTvEverywhereChannel(Context context, com.raltatia.ui.model.Channel channel) {
        if (android.text.TextUtils.isEmpty(channel.getTveUrl())) {
            showPartnerAppUnavailable(context, channel);
            return;
        }

        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(channel.getTveUrl()));
        if (!android.text.TextUtils.isEmpty(channel.getTveProgramId())) {
            intent.putExtra(EXTRA_TVE_PROGRAM_ID, channel.getTveProgramId());
        }
        startPartnerApp(context, intent, channel);
    }

    /**
     * Opens the Sling TV app for a Sling channel. The app is another program: when it is not
     * installed, a message says so.
     */
    public static void launchSlingChannel(Context context, com.raltatia.ui.model.Channel channel) {
        android.content.pm.PackageManager packageManager = context.getPackageManager();
        android.content.Intent intent = packageManager.getLeanbackLaunchIntentForPackage(SLING_PACKAGE);
        if (intent == null) {
            intent = packageManager.getLaunchIntentForPackage(SLING_PACKAGE);
        }
        if (intent == null) {
            showPartnerAppUnavailable(context, channel);
            return;
        }
        startPartnerApp(context, intent, channel);
    }

    private static final String SLING_PACKAGE = "com.sling";
    private static final String EXTRA_TVE_PROGRAM_ID = "program_id";

    private static void startPartnerApp(Context context, android.content.Intent intent, com.raltatia.ui.model.Channel channel) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            android.util.Log.w("Utils", "No app for channel " + channel.getId() + ": " + e.getMessage());
            showPartnerAppUnavailable(context, channel);
        }
    }

    private static void showPartnerAppUnavailable(Context context, com.raltatia.ui.model.Channel channel) {
        android.widget.Toast.makeText(context, context.getString(com.raltatia.ui.R.string.partner_app_unavailable, channel.getName()), android.widget.Toast.LENGTH_LONG).show();
    }
}
