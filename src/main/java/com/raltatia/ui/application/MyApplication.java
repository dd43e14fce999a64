/*
 * Sets up process-wide state when the app starts and caches server settings for the rest of the
 * app. onCreate installs a default HTTPS socket factory whose trust managers are built from a key
 * store holding one bundled CA certificate, then initialises the Twitter and Facebook SDKs, the
 * Recommendations helper and the cast manager. processSettings fetches settings through the Api
 * singleton only until one response has been fully parsed. It keeps menu items, search permission
 * and player timeout in fields and writes dictionary strings to a private preferences file.
 * resetSettings drops that cache so the next processSettings call fetches again.
 */
package com.raltatia.ui.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.Recommendations;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.security.CompositeX509TrustManager;
import com.raltatia.ui.security.TLS12SocketFactory;
import com.raltatia.ui.welcome.MainMenuItem;
import com.twitter.sdk.android.core.Twitter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends MultiDexApplication {

    /**
     * Name of the private SharedPreferences file that processSettings fills with playback error,
     * player timeout and disclaimer strings, so anything reading those strings must open the same
     * name.
     */
    public static final String DICTIONARY_PREFERENCES_FILE = "DictionaryPreferences";

    public static final String TAG_HLS_ADAPTIVE_STREAMING = "HLS-Adaptive-Streaming";

    public static final String VIDEO_LIBRARY_NETWORKS_PREFERENCES_FILE = "VideoLibraryNetworksPreferences";

    /**
     * Feature switches are compile-time constants, so changing one needs a rebuild; of the ten
     * flags here, only MODULE_CAST is true.
     */
    public static final boolean MODULE_DVR = false;
    public static final boolean MODULE_ANNOTATIONS = false;
    public static final boolean MODULE_RADIO = false;
    public static final boolean MODULE_APPS_LISTING = false;
    public static final boolean MODULE_DEALER_REFERRAL = false;
    public static final boolean MODULE_AMAZON = false;
    public static final boolean MODULE_AFFILIATES = false;
    public static final boolean MODULE_STB = false;
    public static final boolean MODULE_CAST = true;

    public static final boolean MODULE_PEER5 = false;

    /**
     * Assigned in onCreate, so getRecommendations returns null if called before the application
     * has been created.
     */
    private Recommendations recommendations;

    /**
     * The getters return these lists themselves, not copies, so changes made by callers are seen
     * across the whole process; resetSettings does not clear them.
     */
    private ArrayList<Integer> expiredPreviewChannels = new ArrayList<>();
    private ArrayList<Integer> expiredRequiredMembershipTimeouts = new ArrayList<>();

    /**
     * Becomes true only after a status-200 settings response has been parsed without a
     * JSONException; while false, every processSettings call makes a new request.
     */
    private boolean settingsRetrieved = false;
    /**
     * resetSettings replaces this list object rather than clearing it, so code still holding the
     * old reference keeps the old items.
     */
    private List<MainMenuItem> mainMenuItems = new ArrayList<>();
    private boolean permissionUseSearch = false;
    /**
     * 90 * 60 * 1000 = 5,400,000 ms; resetSettings repeats the same literal, so a new default has
     * to be changed in both places.
     */
    private int playerTimeout = 90 * 60 * 1000; // in milliseconds => 1.5 hours

    @Override
    public void onCreate() {
        super.onCreate();

        // Any failure in building the certificate-based TLS setup is only logged, and startup
        // carries on without installing the custom factory.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate comes from the app's assets; the stream is closed in the finally
            // block even when parsing the certificate throws.
            InputStream caInput = new BufferedInputStream(getResources().getAssets().open("certs/DigiCertGlobalRootG2.crt"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store, and this has to happen before
            // setCertificateEntry can add the bundled certificate.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            TrustManager[] tmf = CompositeX509TrustManager.getTrustManagers(keyStore);

            // Create a SSLContext with the certificates that our TrustManager trusts
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Passing null key managers means no client certificate is offered, and a null
            // SecureRandom makes the context use its default source of randomness.
            sslContext.init(null, tmf, null);

            // set SSL factory to custom SSL context that includes the custom key store
            HttpsURLConnection.setDefaultSSLSocketFactory(new TLS12SocketFactory(sslContext.getSocketFactory()));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(GraphRequest.TAG, "Error while setting TLS v1.2 for HttpsURLConnection", e);
        } catch (CertificateException | KeyStoreException | IOException e) {
            Log.e(GraphRequest.TAG, "Error while setting custom key store for HttpsURLConnection", e);
        }

        Twitter.initialize(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

        // The Api singleton is created from the application context, so this helper is not tied to
        // any single activity.
        recommendations = new Recommendations(getApplicationContext());

        // The cast receiver id is read from a string resource, so it can be changed without
        // editing code.
        Utils.initVideoCastManager(this, getString(R.string.media_receiver_application_id));
    }

    public ArrayList<Integer> getExpiredPreviewChannels() {
        return expiredPreviewChannels;
    }

    public ArrayList<Integer> getExpiredRequiredMembershipTimeouts() {
        return expiredRequiredMembershipTimeouts;
    }

    /**
     * If settings are already cached, the callback runs at once on the calling thread; otherwise
     * it runs later, from the Volley listener. Callers also receive this application on a non-200
     * status, a JSON error or a network error, so they must rely on the getters, which then still
     * hold earlier or default values.
     */
    public void processSettings(final OnApplicationSettingsRetrieved onApplicationSettingsRetrieved) {
        if (settingsRetrieved) {
            onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(this);
        } else {
            Api api = Api.getInstance(getApplicationContext());
            api.getSettings(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // This checks the status field inside the JSON body; any other value
                        // leaves settingsRetrieved false, so the next call asks the server again.
                        if (response.getInt("status") == 200) {
                            // The list is cleared before parsing, so a JSONException part-way
                            // through leaves only the items read so far.
                            mainMenuItems.clear();

                            JSONObject settings = response.getJSONObject("settings");
                            JSONObject mainMenu = settings.getJSONObject("main_menu");
                            // If the main menu has no items key, the menu stays empty, but the
                            // rest of the settings are still processed.
                            if (mainMenu.has("items")) {
                                JSONArray items = mainMenu.getJSONArray("items");
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject(i);
                                    MainMenuItem mainMenuItem = new MainMenuItem(item.getString("name"));
                                    // Keeps only the file name without its extension, e.g. a URL
                                    // ending in /icons/home.png becomes home.png and then home;
                                    // lastIndexOf makes a.b.png become a.b, and the > 0 test
                                    // leaves a name that starts with a dot, such as .cfg,
                                    // unchanged.
                                    String icon = Uri.parse(item.getString("icon")).getLastPathSegment();
                                    if (icon.indexOf(".") > 0) {
                                        icon = icon.substring(0, icon.lastIndexOf("."));
                                    }
                                    mainMenuItem.setIcon(icon);
                                    mainMenuItem.setTarget(item.getString("action_target"));
                                    mainMenuItem.setTargetId(item.getInt("action_id"));
                                    mainMenuItems.add(mainMenuItem);
                                }
                            }

                            // The permissions object is required: if it is missing, the
                            // JSONException skips the dictionary, the timeout and the cache flag,
                            // and the callback runs from the catch block.
                            JSONObject permissions = settings.getJSONObject("permissions");
                            if (permissions.has("use_search")) {
                                setPermissionUseSearch(permissions.getBoolean("use_search"));
                            } else {
                                setPermissionUseSearch(false);
                            }

                            // All dictionary strings are gathered in one editor and written only
                            // when apply is reached.
                            if (settings.has("dictionary")) {
                                SharedPreferences sharedPreferences = getSharedPreferences(DICTIONARY_PREFERENCES_FILE, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                // playback errors dictionary
                                JSONObject playbackErrors = settings.getJSONObject("dictionary").getJSONObject("playback_errors");
                                editor.putString("channel_playback_error", playbackErrors.getString("channel_playback_error"));
                                editor.putString("video_playback_error", playbackErrors.getString("video_playback_error"));

                                // player_timeout dictionary
                                try {
                                    // The player timeout strings are optional: a missing object or
                                    // key is swallowed here, and any keys put before the failure
                                    // stay in the editor.
                                    JSONObject playerTimeout = settings.getJSONObject("dictionary").getJSONObject("playerTimeout");
                                    editor.putString("player_timeout_message", playerTimeout.getString("player_timeout_message"));
                                    editor.putString("player_paused_message", playerTimeout.getString("player_paused_message"));
                                    editor.putString("player_timeout_option", playerTimeout.getString("player_timeout_option"));
                                    editor.putString("player_paused_option", playerTimeout.getString("player_paused_option"));
                                } catch (JSONException e) {
                                    // no player timeout dictionary
                                }

                                // omniverse dictionary
                                JSONObject omniverse = settings.getJSONObject("dictionary").getJSONObject("omniverse");
                                // The omniverse block is required; if it is missing, the exception
                                // skips apply, so none of the dictionary edits, including the
                                // playback error strings, are saved.
                                editor.putString("omniverse_disclaimer_notice", omniverse.getString("disclaimer_notice"));

                                // apply writes to disk in the background, while the in-memory
                                // preferences show the new values right away.
                                editor.apply();
                            }

                            if (settings.has("playerTimeout")) {
                                // The server gives minutes, which are turned into milliseconds,
                                // e.g. 120 becomes 7,200,000; the product is int arithmetic, so it
                                // fits only up to 35,791 minutes.
                                setPlayerTimeout(settings.getInt("playerTimeout") * 60 * 1000);
                            }

                            // Reached only after every required part above was parsed, so later
                            // calls skip the network.
                            settingsRetrieved = true;

                            onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
                        } else {
                            onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
                        }
                    } catch (JSONException e) {
                        // Logs the exception's message, or its toString when the message is null
                        // or empty.
                        Log.e(GraphRequest.TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                        onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(GraphRequest.TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                    onApplicationSettingsRetrieved.onApplicationSettingsRetrieved(MyApplication.this);
                }
            });
        }
    }

    public Recommendations getRecommendations() {
        return recommendations;
    }

    public List<MainMenuItem> getMainMenuItems() {
        return mainMenuItems;
    }

    public boolean hasPermissionUseSearch() {
        return permissionUseSearch;
    }

    public void setPermissionUseSearch(boolean permissionUseSearch) {
        this.permissionUseSearch = permissionUseSearch;
    }

    public int getPlayerTimeout() {
        return playerTimeout;
    }

    public void setPlayerTimeout(int playerTimeout) {
        this.playerTimeout = playerTimeout;
    }

    /**
     * Restores the field defaults and forces the next processSettings call to fetch again; the
     * dictionary preferences and the expired id lists are left as they are.
     */
    public void resetSettings() {
        settingsRetrieved = false;
        mainMenuItems = new ArrayList<>();
        permissionUseSearch = false;
        playerTimeout = 90 * 60 * 1000;
    }
}
