/*
 * Part of the backend stand-in: the packages (the data's "plans") with their prices, the plans
 * that include a channel, and one plan with its live, catch-up and radio channels. Whether the
 * user has a plan comes from the logged-in user's "plans"; nothing here grants one.
 */
package com.raltatia.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PackageRoutes {

    private static final String[] GROUPS = {"live", "catchup", "radio"};

    private PackageRoutes() {
    }

    static void register(Backend backend) {
        // All plans, or with ?channel_id= only those that include the channel in any group.
        backend.on("GET", "packages", request -> {
            int channelId = request.queryInt("channel_id", 0);
            if (channelId > 0 && ChannelRoutes.find(backend, channelId) == null) {
                return Backend.error(404, "Not Found", "There is no channel " + channelId + ".");
            }
            JSONArray plans = backend.data().getJSONArray("plans");
            JSONArray answer = new JSONArray();
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                if (channelId <= 0 || includes(plan, channelId)) {
                    answer.put(summary(plan, request.user));
                }
            }
            return Backend.ok().put("plans", answer);
        });

        backend.on("GET", "packages/{id}", request -> {
            JSONObject plan = find(backend, request.pathInt("id"));
            if (plan == null) {
                return Backend.error(404, "Not Found", "There is no package " + request.path.get("id") + ".");
            }
            JSONObject details = new JSONObject();
            for (String group : GROUPS) {
                JSONArray ids = plan.getJSONArray(group);
                JSONArray channels = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject channel = ChannelRoutes.find(backend, ids.getInt(i));
                    channels.put(new JSONObject()
                            .put("id", channel.getInt("id"))
                            .put("stb_number", channel.getInt("stb_number"))
                            .put("name", channel.getString("name"))
                            .put("img", new JSONObject().put(group.equals("radio") ? "small" : "medium", backend.url("/media/img/logo.png"))));
                }
                details.put(group + "_channels", channels);
            }
            JSONObject summary = summary(plan, request.user).put("subscribe_url", backend.data().getString("plans_subscribe_url"));
            return Backend.ok().put("package", summary).put("details", details);
        });
    }

    private static JSONObject summary(JSONObject plan, JSONObject user) throws JSONException {
        JSONArray owned = user == null ? null : user.optJSONArray("plans");
        return new JSONObject()
                .put("id", plan.getInt("id"))
                .put("name", plan.getString("name"))
                .put("description", plan.getString("description"))
                .put("price", plan.getDouble("price"))
                .put("has_subscription", owned != null && ChannelRoutes.contains(owned, plan.getInt("id")));
    }

    private static boolean includes(JSONObject plan, int channelId) throws JSONException {
        for (String group : GROUPS) {
            if (ChannelRoutes.contains(plan.getJSONArray(group), channelId)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject find(Backend backend, int id) throws JSONException {
        JSONArray plans = backend.data().getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).getInt("id") == id) {
                return plans.getJSONObject(i);
            }
        }
        return null;
    }
}
