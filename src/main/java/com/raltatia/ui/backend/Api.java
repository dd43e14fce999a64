/*
 * Builds and queues the app's backend HTTP requests through one lazily created Api singleton. Each
 * public method picks a path and a query or JSON body, then goes through get or post to send. send
 * reads the stored token, adds it as a bearer Authorization header, tags the request and queues it
 * with caching off. Volley then calls the given listeners with the JSON reply or the error; login
 * and register first store the session through keepSession. The shared state is the RequestQueue
 * and the session in the preferences file, which isLoggedIn, clearSession and every send read or
 * write.
 */
package com.raltatia.ui.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.raltatia.ui.R;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.model.Channel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend client: one Volley queue for the whole app. Every request is tagged
 * "Api:" + method, so that screens can cancel their own. Answers carry their status in the JSON
 * body. The session token that login returns is kept in the "ApiPreferences" file, with the
 * username, and is sent with every request.
 */
public class Api {

    private static final String TAG = Api.class.getName();

    public static final String PREFERENCES_FILE = "ApiPreferences";
    private static final String PREFERENCE_USERNAME = "username";
    private static final String PREFERENCE_TOKEN = "token";

    /**
     * Created on the first getInstance call and kept for the life of the process. It is only read
     * and written inside the synchronized getInstance.
     */
    private static Api mInstance;

    private final Context mContext;
    private final RequestQueue mRequestQueue;
    private final String mBaseUrl;

    private Api(Context context) {
        // The application context is held rather than the caller's, so a singleton created from an
        // activity does not keep that activity alive.
        mContext = context.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(mContext);
        // uri adds no separator between this value and a path. The value must therefore end with
        // the path separator for a path like "settings" to become its own segment.
        mBaseUrl = mContext.getString(R.string.api_base_url);
    }

    public static synchronized Api getInstance(Context context) {
        if (mInstance == null) {
            // Once the instance exists, the context passed to later calls is ignored.
            mInstance = new Api(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Volley matches tags by identity, and string literals are interned. Passing the literal
     * "Api:getVideo" therefore cancels requests from both getVideo overloads.
     */
    public void cancelAll(String tag) {
        mRequestQueue.cancelAll(tag);
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // Only the presence of a token is checked, and an empty string counts as logged out. The
        // server is not asked whether the token is still valid.
        return !TextUtils.isEmpty(getPreferences().getString(PREFERENCE_TOKEN, null));
    }

    /**
     * Forgets the session on this device.
     */
    public void clearSession() {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next send already goes without the token.
        getPreferences().edit().remove(PREFERENCE_USERNAME).remove(PREFERENCE_TOKEN).apply();
    }

    private Uri.Builder uri(String path) {
        // buildUpon lets callers append query parameters, which Uri.Builder encodes.
        return Uri.parse(mBaseUrl + path).buildUpon();
    }

    private void get(String method, Uri.Builder uri, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // GET requests never carry a body.
        send(method, Request.Method.GET, uri.build().toString(), null, listener, errorListener);
    }

    private void post(String method, String path, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(method, Request.Method.POST, uri(path).build().toString(), body, listener, errorListener);
    }

    private void send(String method, int httpMethod, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The token is read once here, not in getHeaders. A request therefore keeps the session it
        // was made with, even if that session is cleared or replaced before Volley sends it. This
        // is what lets logout be followed at once by clearSession.
        final String token = getPreferences().getString(PREFERENCE_TOKEN, null);
        JsonObjectRequest request = new JsonObjectRequest(httpMethod, url, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Without a stored token the request goes out with no Authorization header.
                if (!TextUtils.isEmpty(token)) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }
        };
        // Volley cancels by tag identity, so the tag is the interned string that equals the
        // callers' literals.
        request.setTag(("Api:" + method).intern());
        // Replies are never taken from or stored in Volley's cache, so every call reaches the
        // server.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    /**
     * Takes alternating keys and values: body("a", 1, "b", 2) yields {"a":1,"b":2}, and body()
     * yields an empty object. Each key must be a String.
     */
    private static JSONObject body(Object... keysAndValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // JSONObject.put throws for a null key or a NaN or infinite number. The exception is
            // rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    public void getSettings(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getSettings", uri("settings"), listener, errorListener);
    }

    public void getRecommendations(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getRecommendations", uri("recommendations"), listener, errorListener);
    }

    public void getLocation(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getLocation", uri("location"), listener, errorListener);
    }

    public void notifyDevice(String deviceId, String deviceName, String macAddress, String serial, long playbackTime, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("notifyDevice", "device/notify", body("device_id", deviceId, "device_name", deviceName, "mac_address", macAddress, "serial", serial, "playback_time", playbackTime), listener, errorListener);
    }

    public void getChannels(boolean socialBroadcasts, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The two lists use different tags, so cancelling one leaves a request for the other
        // running.
        if (socialBroadcasts) {
            get("getSocialBroadcasts", uri("channels/social"), listener, errorListener);
        } else {
            get("getOTTChannels", uri("channels/ott"), listener, errorListener);
        }
    }

    /**
     * favorites is sent as the text "true" or "false".
     */
    public void getRadioChannels(boolean favorites, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getRadioChannels", uri("radio").appendQueryParameter("favorites", String.valueOf(favorites)), listener, errorListener);
    }

    public void getChannel(int channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getChannel", uri("channels/" + channelId), listener, errorListener);
    }

    public void getRadioChannel(int channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getRadioChannel", uri("radio/" + channelId), listener, errorListener);
    }

    /**
     * Sets the channel's current event, or none when the server has none or fails, and then
     * calls the listener.
     */
    public void loadCurrentEvent(final Channel channel, final OnCurrentEventListener listener) {
        get("getCurrentEvent", uri("channels/" + channel.getId() + "/current_event"), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An event is set only for status 200 with an "event" field. Any other status,
                    // a missing field or a parse error leaves the channel with no event, so an old
                    // event is not kept.
                    if (response.getInt("status") == 200 && response.has("event")) {
                        channel.setCurrentEvent(ApiHelper.getEventFromJson(response.getJSONObject("event")));
                    } else {
                        channel.setCurrentEvent(null);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    channel.setCurrentEvent(null);
                }
                // The listener runs on both the success and the error paths, always after the
                // channel has been updated.
                listener.onCurrentEvent(channel);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure is handled like an answer with no event.
                Log.e(TAG, error.toString());
                channel.setCurrentEvent(null);
                listener.onCurrentEvent(channel);
            }
        });
    }

    public void reportPlaybackError(String username, String deviceId, String deviceName, String url, String type, int id, int errorCounter, String message, String details, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("reportPlaybackError", "playback/errors", body("username", username, "device_id", deviceId, "device_name", deviceName, "url", url, "type", type, "id", id, "error_counter", errorCounter, "message", message, "details", details), listener, errorListener);
    }

    public void getVideo(int videoId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getVideo", uri("videos/" + videoId), listener, errorListener);
    }

    /**
     * The query, such as "castSessId=...", is added to the request's query string.
     */
    public void getVideo(int videoId, String query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getVideo", uri("videos/" + videoId).encodedQuery(query), listener, errorListener);
    }

    public void getVideoCategoryParents(int categoryId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getVideoCategoryParents", uri("video/categories/" + categoryId + "/parents"), listener, errorListener);
    }

    public void getItemsPerCategory(int categoryId, int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getItemsPerCategory", page(uri("video/categories/" + categoryId + "/items"), offset, limit), listener, errorListener);
    }

    public void getVideosPerCategory(int categoryId, int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getVideosPerCategory", page(uri("video/categories/" + categoryId + "/videos"), offset, limit), listener, errorListener);
    }

    public void getVideoNetworksRoot(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getVideoNetworksRoot", uri("video/networks"), listener, errorListener);
    }

    private static Uri.Builder page(Uri.Builder uri, int offset, int limit) {
        // offset 40 and limit 20 yield ?offset=40&limit=20 on the path.
        return uri.appendQueryParameter("offset", String.valueOf(offset)).appendQueryParameter("limit", String.valueOf(limit));
    }

    public void getPackages(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getPackages", uri("packages"), listener, errorListener);
    }

    /**
     * Tagged like getPackages, so that one cancel stops either list.
     */
    public void getPackagesFilteredByChannelId(int channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getPackages", uri("packages").appendQueryParameter("channel_id", String.valueOf(channelId)), listener, errorListener);
    }

    public void getPackage(int packageId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getPackage", uri("packages/" + packageId), listener, errorListener);
    }

    public void getSpeedTestSettings(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getSpeedTestSettings", uri("speedtest/settings"), listener, errorListener);
    }

    public void storeSpeedTestResult(long downloadBitsPerSecond, long latencyMs, String deviceName, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("storeSpeedTestResult", "speedtest/results", body("download", downloadBitsPerSecond, "latency", latencyMs, "device_name", deviceName), listener, errorListener);
    }

    public void sendSpeedTestResult(long downloadBitsPerSecond, long latencyMs, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("sendSpeedTestResult", "speedtest/send", body("download", downloadBitsPerSecond, "latency", latencyMs), listener, errorListener);
    }

    /**
     * Checks the credentials with the server. A status 200 reply carries the session token, which
     * is kept with the username before the listener hears the reply.
     */
    public void login(final String username, String password, final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The password is only placed in the request body; it is never stored.
        post("login", "login", body("username", username, "password", password), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The session is saved before the listener runs, so the listener can at once call
                // isLoggedIn or make authorised requests.
                keepSession(username, response);
                listener.onResponse(response);
            }
        }, errorListener);
    }

    /**
     * Creates the account on the server. A status 200 reply logs the new user in, like login.
     */
    public void register(final String username, String email, String password, final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("register", "register", body("username", username, "email", email, "password", password), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                keepSession(username, response);
                listener.onResponse(response);
            }
        }, errorListener);
    }

    /**
     * Ends the session on the server. The request carries the token it has when it is made, so the
     * session on this device may be cleared right after.
     */
    public void logout(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The body is an empty JSON object, so the request is still a JSON POST.
        post("logout", "logout", body(), listener, errorListener);
    }

    public void getAccount(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getAccount", uri("account"), listener, errorListener);
    }

    public void getDevices(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getDevices", uri("account/devices"), listener, errorListener);
    }

    /**
     * Puts this device in the place of one of the account's devices.
     */
    public void replaceDevice(String replacedDeviceId, String deviceId, String deviceName, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        post("replaceDevice", "account/devices/replace", body("replaced_device_id", replacedDeviceId, "device_id", deviceId, "device_name", deviceName), listener, errorListener);
    }

    private void keepSession(String username, JSONObject response) {
        // optString with a null fallback gives null when the key is missing, and TextUtils.isEmpty
        // then rejects both a missing and an empty token.
        String token = response.optString("token", null);
        // Any status other than 200, including a reply with no status (read as 0), stores nothing
        // and keeps whatever session was there.
        if (response.optInt("status") == 200 && !TextUtils.isEmpty(token)) {
            // The server's spelling of the username wins when the reply has one; otherwise the
            // name the caller passed is kept.
            saveSession(response.optString("username", username), token);
        } else if (response.optInt("status") == 200) {
            // A 200 reply with no token is only logged; an earlier session is not cleared.
            Log.e(TAG, "No token in the session reply");
        }
    }

    private void saveSession(String username, String token) {
        // Both values go in one edit, so username and token are written together.
        getPreferences().edit().putString(PREFERENCE_USERNAME, username).putString(PREFERENCE_TOKEN, token).apply();
    }

    /**
     * The programme schedule of all channels for [from, to), in Unix seconds: "events" is an
     * array of event objects, each with its "channel_id".
     */
    public void getEvents(int from, int to, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getEvents", uri("guide/events").appendQueryParameter("from", String.valueOf(from)).appendQueryParameter("to", String.valueOf(to)), listener, errorListener);
    }

    /**
     * The root of the video categories: "category" with its "id", like getVideoNetworksRoot.
     */
    public void getVideoCategoriesRoot(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getVideoCategoriesRoot", uri("video/categories"), listener, errorListener);
    }

    /**
     * The most watched videos first: "videos" and "pager.total".
     */
    public void getPopularVideos(int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getPopularVideos", page(uri("video/popular"), offset, limit), listener, errorListener);
    }

    /**
     * The most recently published videos first: "videos" and "pager.total".
     */
    public void getLatestEpisodes(int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getLatestEpisodes", page(uri("video/latest"), offset, limit), listener, errorListener);
    }

    /**
     * The videos matching the query: "videos" and "pager.total".
     */
    public void searchVideos(String query, int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("searchVideos", page(uri("video/search").appendQueryParameter("query", query), offset, limit), listener, errorListener);
    }

    /**
     * The user's recordings: "dvrs", an array of recording objects.
     */
    public void getDvrs(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getDvrs", uri("dvrs"), listener, errorListener);
    }

    /**
     * One recording, "dvr", named by the id of its event.
     */
    public void getDvr(int dvrItemId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("getDvr", uri("dvrs/" + dvrItemId), listener, errorListener);
    }
}
