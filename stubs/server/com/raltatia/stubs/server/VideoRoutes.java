/*
 * Part of the backend stand-in: the video library. The data's "video_library" holds a tree of
 * categories (one root for the categories tab, one for the networks) and the videos, each filed
 * under some categories; an entry with "episodes" stands for that many numbered episodes, one a
 * week. Answers are computed from it: a category's parents, children and videos, pages with
 * pager.total, the popular and latest lists, search, and a video's details with the user's ticket
 * for pay-per-view. It also keeps the playback errors that the players report.
 */
package com.raltatia.stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VideoRoutes {

    private static final int WEEK_DAYS = 7;

    private VideoRoutes() {
    }

    static void register(Backend backend) {
        backend.on("GET", "video/categories", request -> root(backend, "categories_root"));
        backend.on("GET", "video/networks", request -> root(backend, "networks_root"));

        // Root first, the category itself last.
        backend.on("GET", "video/categories/{id}/parents", request -> {
            List<JSONObject> parents = new ArrayList<>();
            for (JSONObject category = category(backend, request.pathInt("id")); category != null;
                    category = category(backend, category.optInt("parent"))) {
                parents.add(0, new JSONObject().put("id", category.getInt("id")).put("name", category.getString("name")));
            }
            return parents.isEmpty() ? missing("category", request) : Backend.ok().put("categories", new JSONArray(parents));
        });

        backend.on("GET", "video/categories/{id}/items", request -> {
            int id = request.pathInt("id");
            if (category(backend, id) == null) {
                return missing("category", request);
            }
            JSONArray children = new JSONArray();
            JSONArray all = library(backend).getJSONArray("categories");
            for (int i = 0; i < all.length(); i++) {
                JSONObject category = all.getJSONObject(i);
                if (category.optInt("parent") == id) {
                    JSONObject item = new JSONObject().put("id", category.getInt("id")).put("name", category.getString("name"));
                    if (category.has("img")) {
                        item.put("img", new JSONObject().put("medium", backend.url(category.getString("img"))));
                    }
                    children.put(item);
                }
            }
            return page(backend, request, inCategory(backend, id)).put("categories", children);
        });

        backend.on("GET", "video/categories/{id}/videos", request -> {
            int id = request.pathInt("id");
            return category(backend, id) == null ? missing("category", request) : page(backend, request, inCategory(backend, id));
        });

        backend.on("GET", "video/popular", request -> {
            List<JSONObject> videos = videos(backend);
            videos.sort(Comparator.comparingInt((JSONObject video) -> video.optInt("popularity")).reversed());
            return page(backend, request, videos);
        });

        backend.on("GET", "video/latest", request -> {
            List<JSONObject> videos = videos(backend);
            videos.sort(Comparator.comparingInt((JSONObject video) -> video.optInt("days")));
            return page(backend, request, videos);
        });

        // Videos whose name or description holds the query, in any case; an empty query finds none.
        backend.on("GET", "video/search", request -> {
            String query = request.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject video : videos(backend)) {
                String text = (video.getString("name") + "\n" + video.optString("description")).toLowerCase(Locale.ROOT);
                if (!query.isEmpty() && text.contains(query)) {
                    found.add(video);
                }
            }
            return page(backend, request, found);
        });

        // The details; a pay-per-view video's stream only for a user with a ticket for it.
        backend.on("GET", "videos/{id}", request -> {
            JSONObject video = video(backend, request.pathInt("id"));
            if (video == null) {
                return missing("video", request);
            }
            JSONObject details = item(backend, video, request.user);
            if (!details.getBoolean("ppv") || details.getBoolean("has_ticket")) {
                String hls = video.has("hls") ? video.getString("hls")
                        : "/media/vod/" + video.getInt("id") + "/index.m3u8?duration=" + video.getInt("duration");
                // A stream fetched for a Cast session is issued to that session.
                if (request.query.containsKey("castSessId")) {
                    hls += (hls.contains("?") ? "&" : "?") + "castSessId=" + request.query.get("castSessId");
                }
                details.put("sources", new JSONObject().put("hls", backend.url(hls)));
            } else {
                details.put("purchase_url", backend.url("/purchase/videos/" + video.getInt("id")));
            }
            return Backend.ok().put("video", details.put("url", backend.url("/watch/" + video.getInt("id"))));
        });
    }

    private static JSONObject library(Backend backend) throws JSONException {
        return backend.data().getJSONObject("video_library");
    }

    private static JSONObject root(Backend backend, String key) throws JSONException {
        JSONObject category = category(backend, library(backend).getInt(key));
        return Backend.ok().put("category", new JSONObject().put("id", category.getInt("id")).put("name", category.getString("name")));
    }

    private static JSONObject missing(String what, Backend.Request request) throws JSONException {
        return Backend.error(404, "Not Found", "There is no " + what + " " + request.path.get("id") + ".");
    }

    static JSONObject category(Backend backend, int id) throws JSONException {
        JSONArray all = library(backend).getJSONArray("categories");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** Every video of the catalogue, each series as its episodes, the first episode first. */
    static List<JSONObject> videos(Backend backend) throws JSONException {
        List<JSONObject> videos = new ArrayList<>();
        JSONArray all = library(backend).getJSONArray("videos");
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            int episodes = entry.optInt("episodes");
            if (episodes == 0) {
                videos.add(entry);
            }
            for (int k = 1; k <= episodes; k++) {
                JSONObject episode = new JSONObject(entry.toString());
                episode.remove("episodes");
                episode.put("id", entry.getInt("id") + k)
                        .put("name", entry.getString("name") + " ep. " + k)
                        .put("days", entry.getInt("days") + (episodes - k) * WEEK_DAYS)
                        .put("popularity", entry.getInt("popularity") / k);
                videos.add(episode);
            }
        }
        return videos;
    }

    static JSONObject video(Backend backend, int id) throws JSONException {
        for (JSONObject video : videos(backend)) {
            if (video.getInt("id") == id) {
                return video;
            }
        }
        return null;
    }

    private static List<JSONObject> inCategory(Backend backend, int id) throws JSONException {
        List<JSONObject> videos = new ArrayList<>();
        for (JSONObject video : videos(backend)) {
            if (ChannelRoutes.contains(video.getJSONArray("categories"), id)) {
                videos.add(video);
            }
        }
        return videos;
    }

    /** The videos from "offset" on, at most "limit" (20 by default), with the total count. */
    private static JSONObject page(Backend backend, Backend.Request request, List<JSONObject> videos) throws JSONException {
        int offset = Math.max(0, request.queryInt("offset", 0));
        int limit = request.queryInt("limit", 20);
        JSONArray items = new JSONArray();
        for (int i = offset; i < videos.size() && i < offset + limit; i++) {
            items.put(item(backend, videos.get(i), request.user));
        }
        return Backend.ok().put("videos", items).put("pager", new JSONObject().put("offset", offset).put("total", videos.size()));
    }

    /** A video as the lists give it. */
    private static JSONObject item(Backend backend, JSONObject video, JSONObject user) throws JSONException {
        int id = video.getInt("id");
        JSONObject item = new JSONObject()
                .put("id", id)
                .put("name", video.getString("name"))
                .put("description", video.optString("description"))
                .put("duration", video.getInt("duration"))
                .put("rating", video.getDouble("rating"))
                .put("img", new JSONObject().put("medium", backend.url("/media/img/thumb.png")).put("large", backend.url("/media/img/cover.png")))
                .put("trick_play_url", backend.url("/media/vod/" + id + "/_thumbs/index.bif"))
                .put("ppv", video.optBoolean("ppv"));
        if (video.optBoolean("ppv")) {
            JSONArray tickets = user == null ? null : user.optJSONArray("tickets");
            boolean ticket = false;
            for (int i = 0; tickets != null && i < tickets.length(); i++) {
                ticket |= video.getString("name").equals(tickets.getString(i));
            }
            item.put("has_ticket", ticket).put("price", video.getString("price"));
        }
        return item;
    }
}
