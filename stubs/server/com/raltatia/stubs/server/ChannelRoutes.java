/*
 * Part of the backend stand-in: the channel lists, a channel's details with the user's
 * entitlements, and its current event.
 */
package com.raltatia.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChannelRoutes {

    private static final String[] FLAGS = {"is_hd", "is_adult", "is_catchup_tv", "is_premium", "is_omniverse", "dvr", "live_dvr"};

    private ChannelRoutes() {
    }

    static void register(Backend backend) {
        backend.on("GET", "channels/ott", request -> list(backend, "ott"));
        backend.on("GET", "channels/social", request -> list(backend, "social"));

        backend.on("GET", "channels/{id}", request -> {
            JSONObject channel = find(backend, request.pathInt("id"));
            if (channel == null) {
                return Backend.error(404, "Not Found", "There is no channel " + request.path.get("id") + ".");
            }
            JSONObject details = new JSONObject().put("live", !channel.optBoolean("offline"));
            boolean premium = channel.optBoolean("is_premium");
            details.put("premium", premium);
            if (premium) {
                int plans = plansWith(backend, channel.getInt("id"));
                details.put("has_subscription", subscribed(backend, request.user, channel.getInt("id")));
                details.put("subscription_available_packages", plans);
                if (channel.has("no_subscription_message")) {
                    details.put("no_subscription_message", channel.getString("no_subscription_message"));
                }
                if (channel.has("free_preview_timeout")) {
                    details.put("free_preview", "yes");
                    details.put("free_preview_timeout", channel.getInt("free_preview_timeout"));
                    details.put("preview_hls_stream", liveUrl(backend, channel));
                }
            }
            if (!channel.optBoolean("no_sources")) {
                details.put("sources", new JSONObject().put("hls", liveUrl(backend, channel)));
            }
            JSONObject membership = channel.optJSONObject("membership_required");
            if (membership != null && request.user == null) {
                details.put("membership_required", "yes")
                        .put("membership_required_timeout", membership.getInt("timeout"))
                        .put("membership_required_message", membership.getString("message"))
                        .put("membership_required_info", membership.getString("info"));
            }
            return Backend.ok().put("channel", details);
        });

        backend.on("GET", "channels/{id}/current_event", request -> {
            JSONObject channel = find(backend, request.pathInt("id"));
            JSONObject event = channel == null ? null : Schedule.current(backend, channel, request.user);
            if (event == null) {
                return Backend.error(404, "Not Found", "Nothing is on air on channel " + request.path.get("id") + ".");
            }
            return Backend.ok().put("event", event);
        });
    }

    private static JSONObject list(Backend backend, String list) throws JSONException {
        JSONArray channels = new JSONArray();
        JSONArray all = backend.data().getJSONArray("channels");
        for (int i = 0; i < all.length(); i++) {
            JSONObject channel = all.getJSONObject(i);
            if (!list.equals(channel.getString("list"))) {
                continue;
            }
            JSONObject item = new JSONObject()
                    .put("id", channel.getInt("id"))
                    .put("stb_number", channel.getInt("stb_number"))
                    .put("name", channel.getString("name"))
                    .put("img", new JSONObject().put("medium", backend.url("/media/img/logo.png")).put("large", backend.url("/media/img/logo.png")))
                    .put("category", new JSONObject().put("name", channel.getString("category")));
            for (String flag : FLAGS) {
                if (channel.has(flag)) {
                    item.put(flag, channel.getBoolean(flag));
                }
            }
            channels.put(item);
        }
        return Backend.ok().put("channels", channels);
    }

    static JSONObject find(Backend backend, int id) throws JSONException {
        JSONArray all = backend.data().getJSONArray("channels");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    static String liveUrl(Backend backend, JSONObject channel) throws JSONException {
        // A channel with a live DVR window offers the last half hour, others the last 30 seconds.
        int window = channel.optBoolean("live_dvr") ? 1800 : 30;
        return backend.url("/media/live/" + channel.getInt("id") + "/playlist.m3u8?window=" + window);
    }

    /** The number of plans that include the channel. */
    static int plansWith(Backend backend, int channelId) throws JSONException {
        int count = 0;
        JSONArray plans = backend.data().getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            count += contains(plans.getJSONObject(i).getJSONArray("live"), channelId) ? 1 : 0;
        }
        return count;
    }

    /** Whether one of the user's plans includes the channel; a guest has none. */
    static boolean subscribed(Backend backend, JSONObject user, int channelId) throws JSONException {
        JSONArray owned = user == null ? null : user.optJSONArray("plans");
        JSONArray plans = backend.data().getJSONArray("plans");
        for (int i = 0; owned != null && i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            if (contains(owned, plan.getInt("id")) && contains(plan.getJSONArray("live"), channelId)) {
                return true;
            }
        }
        return false;
    }

    static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }
}
