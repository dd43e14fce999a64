/*
 * Part of the backend stand-in: the app's settings, the home screen's recommendations, the
 * device's location, and the device heartbeat.
 */
package com.raltatia.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SettingsRoutes {

    private SettingsRoutes() {
    }

    static void register(Backend backend) {
        backend.on("GET", "settings", request -> {
            JSONObject settings = new JSONObject(backend.data().getJSONObject("settings").toString());
            JSONArray items = settings.getJSONObject("main_menu").optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                item.put("icon", backend.url(item.getString("icon")));
            }
            return Backend.ok().put("settings", settings);
        });

        backend.on("GET", "recommendations", request -> {
            JSONObject source = backend.data().getJSONObject("recommendations");
            JSONArray items = new JSONArray();
            JSONArray all = source.getJSONArray("items");
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = new JSONObject(all.getJSONObject(i).toString());
                item.put("cover_image", backend.url(item.getString("cover_image")));
                if (!item.getString("text_icon").isEmpty()) {
                    item.put("text_icon", backend.url(item.getString("text_icon")));
                }
                items.put(item);
            }
            return Backend.ok().put("rotation_interval", source.getInt("rotation_interval")).put("recommendations", items);
        });

        // The location of the network the request comes from: the first entry whose prefix the
        // caller's address starts with.
        backend.on("GET", "location", request -> {
            JSONArray locations = backend.data().getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                if (request.address.startsWith(location.getString("address_prefix"))) {
                    return Backend.ok()
                            .put("location", new JSONObject()
                                    .put("city", location.getString("city"))
                                    .put("country", new JSONObject().put("code", location.getString("country_code"))))
                            .put("timezone", location.getString("timezone"));
                }
            }
            return Backend.error(404, "Not Found", "No location is known for " + request.address);
        });

        // The heartbeat: the account's verdict on the device and on the playback seconds it reports.
        backend.on("POST", "device/notify", request -> AccountRoutes.notifyDevice(backend, request));
    }
}
