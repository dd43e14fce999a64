/*
 * Part of the backend stand-in: the user's recordings. Each entry of the data's "recordings"
 * names a user, a channel, a status and a time in hours from now; the recording is of the event
 * on air on that channel then, and is named by that event's id. A finished recording has a video
 * that plays like a library video, as long as its event.
 */
package com.raltatia.stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DvrRoutes {

    private DvrRoutes() {
    }

    static void register(Backend backend) {
        backend.on("GET", "dvrs", request -> {
            if (request.user == null) {
                return guest();
            }
            return Backend.ok().put("dvrs", new JSONArray(recordings(backend, request.user)));
        });

        backend.on("GET", "dvrs/{id}", request -> {
            if (request.user == null) {
                return guest();
            }
            for (JSONObject dvr : recordings(backend, request.user)) {
                if (dvr.getJSONObject("event").getInt("id") == request.pathInt("id")) {
                    return Backend.ok().put("dvr", dvr);
                }
            }
            return Backend.error(404, "Not Found", "There is no recording " + request.path.get("id") + ".");
        });
    }

    private static JSONObject guest() throws JSONException {
        return Backend.error(401, "Unauthorized", "Log in to see your recordings.");
    }

    private static List<JSONObject> recordings(Backend backend, JSONObject user) throws JSONException {
        List<JSONObject> dvrs = new ArrayList<>();
        JSONArray all = backend.data().getJSONArray("recordings");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < all.length(); i++) {
            JSONObject recording = all.getJSONObject(i);
            if (!user.getString("username").equals(recording.getString("username"))) {
                continue;
            }
            JSONObject channel = ChannelRoutes.find(backend, recording.getInt("channel"));
            long time = now + recording.getLong("hours") * 3600;
            JSONObject event = Schedule.events(backend, channel, time, time + 1, user).get(0);
            long start = event.getLong("start");
            long duration = event.getLong("duration");
            JSONObject dvr = new JSONObject()
                    .put("event", new JSONObject().put("id", event.getInt("id")).put("name", event.getString("name"))
                            .put("description", event.getString("description")).put("img", event.getJSONObject("img")))
                    .put("start", start)
                    .put("end", start + duration)
                    .put("channel", new JSONObject().put("id", channel.getInt("id")).put("name", channel.getString("name"))
                            .put("img", new JSONObject().put("medium", backend.url("/media/img/logo.png"))))
                    .put("status", recording.getString("status"));
            if ("finished".equals(recording.getString("status"))) {
                int id = event.getInt("id");
                dvr.put("duration", duration).put("video", new JSONObject()
                        .put("img", event.getJSONObject("img"))
                        .put("sources", new JSONObject().put("hls", backend.url("/media/vod/" + id + "/index.m3u8?duration=" + duration)))
                        .put("trick_play_url", backend.url("/media/vod/" + id + "/_thumbs/index.bif")));
            }
            dvrs.add(dvr);
        }
        return dvrs;
    }
}
