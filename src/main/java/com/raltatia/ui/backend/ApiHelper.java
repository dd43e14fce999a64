/*
 * Static helpers that turn backend JSON objects into Event, Video and Dvr model objects. Required
 * keys are read with getters that throw JSONException, so one missing key stops that whole object,
 * while optional keys are first checked with has or isNull. Status strings become enum values: an
 * unknown string gives NONE for an event but FAILED for a recording. getVideosFromJson uses
 * getVideoFromJson on each element and drops the entries that fail, instead of failing the whole
 * list.
 */
package com.raltatia.ui.backend;

import android.util.Log;

import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.EventDvrStatus;
import com.raltatia.ui.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {

    private static final String TAG = ApiHelper.class.getName();

    /**
     * Needs id, name, description, start, duration, img.medium and ppv, and also has_ticket when
     * ppv is true; if any is missing, the JSONException goes to the caller.
     */
    public static Event getEventFromJson(JSONObject item) throws JSONException {
        int id = item.getInt("id");
        String name = item.getString("name");
        String description = item.getString("description");
        int start = item.getInt("start");
        int duration = item.getInt("duration");
        String imageUrl = item.getJSONObject("img").getString("medium");
        boolean ppv = item.getBoolean("ppv");

        Event event = new Event(id, name);
        event.setDescription(description);
        event.setStart(start);
        event.setDuration(duration);
        event.setImageUrl(imageUrl);
        event.setPpv(ppv);
        if (ppv) {
            event.setTicket(item.getBoolean("has_ticket"));
        }

        // The DVR block is optional: a missing dvr object or status key gives NONE, the same as a
        // status string that is not recognised.
        try {
            switch (item.getJSONObject("dvr").getString("status")) {
                case "pending":
                    event.setDvrStatus(EventDvrStatus.PENDING);
                    break;

                case "recording":
                    event.setDvrStatus(EventDvrStatus.RECORDING);
                    break;

                case "finished":
                    event.setDvrStatus(EventDvrStatus.READY);
                    break;

                case "failed":
                    event.setDvrStatus(EventDvrStatus.FAILED);
                    break;

                default:
                    event.setDvrStatus(EventDvrStatus.NONE);
                    break;
            }
        } catch (JSONException ignored) {
            event.setDvrStatus(EventDvrStatus.NONE);
        }

        return event;
    }

    /**
     * Each element is parsed on its own, and failures are logged and skipped, so the result keeps
     * the input order but can be shorter than the input; an empty array gives an empty list.
     */
    public static List<Video> getVideosFromJson(JSONArray data) {
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                Video video = getVideoFromJson(data.getJSONObject(i));
                videos.add(video);
            } catch (JSONException e) {
                Log.e(TAG, "Skipped loading video: " + e.toString());
            }
        }

        return videos;
    }

    /**
     * Only id, name, img.medium and img.large are required; every other field is set only when its
     * key is present.
     */
    public static Video getVideoFromJson(JSONObject item) throws JSONException {
        Video video = new Video(item.getInt("id"), item.getString("name"));
        if (item.has("description")) {
            video.setDescription(item.getString("description"));
        }
        if (item.has("duration")) {
            video.setDuration(item.getLong("duration"));
        }
        video.setImageUrl(item.getJSONObject("img").getString("medium"));
        video.setBigImageUrl(item.getJSONObject("img").getString("large"));
        if (item.has("ads")) {
            video.setAds(item.getBoolean("ads"));
        }

        // attach channel?
        if (item.has("show_id")) {
            video.setChannelId(item.getInt("show_id"));
        }

        if (item.has("trick_play_url")) {
            String trickPlayUrl = item.getString("trick_play_url");
            video.setTrickPlayUrl(trickPlayUrl);
        }

        return video;
    }

    public static Dvr getDvrFromJson(JSONObject item, boolean markFailed) throws JSONException {
        JSONObject json = item.getJSONObject("event");
        Event event;
        // A missing or null name becomes the placeholder <unknown>, and the READY branch below
        // compares against that exact string to take the name from the video object, so the two
        // must stay the same.
        if (json.has("name") && !json.isNull("name")) {
            event = new Event(json.getInt("id"), json.getString("name"));
        } else {
            // event name is hidden away in video dump (JSONObject), see below
            event = new Event(json.getInt("id"), "<unknown>");
        }
        // A missing start is read as 0 and a missing end as 1, so the duration is end minus start:
        // with both missing it is 1, and with start 1000 and no end it is 1 - 1000 = -999.
        int start = item.has("start") && !item.isNull("start") ? item.getInt("start") : 0;
        event.setStart(start);
        int end = item.has("end") && !item.isNull("end") ? item.getInt("end") : 1;
        event.setDuration(end - start);
        event.setImageUrl(json.getJSONObject("img").getString("medium"));
        if (json.has("description") && !json.isNull("description")) {
            event.setDescription(json.getString("description"));
        }

        json = item.getJSONObject("channel");
        Dvr.Channel channel = new Dvr.Channel(json.getInt("id"), json.getString("name"), json.getJSONObject("img").getString("medium"));

        DvrStatus dvrStatus;
        // A missing status throws here, and any value that is not recognised, including failed,
        // maps to FAILED.
        switch (item.getString("status")) {
            case "pending":
                dvrStatus = DvrStatus.PENDING;
                break;

            case "recording":
                dvrStatus = DvrStatus.RECORDING;
                break;

            case "finished":
                dvrStatus = DvrStatus.READY;
                break;

            case "failed":
            default:
                dvrStatus = DvrStatus.FAILED;
                break;
        }

        Dvr dvr = new Dvr(event, channel, dvrStatus);

        // The video is read only for finished recordings and needs img.medium, sources.hls and
        // img.large; the duration is taken from the outer item, not from the video object.
        if (dvrStatus == DvrStatus.READY) {
            try {
                JSONObject video = item.getJSONObject("video");
                Dvr.Video dvrVideo = new Dvr.Video(video.getJSONObject("img").getString("medium"), video.getJSONObject("sources").getString("hls"));
                dvrVideo.setBigImageUrl(video.getJSONObject("img").getString("large"));
                if (item.has("duration")) {
                    dvrVideo.setDuration(item.getInt("duration"));
                }

                // let's put event details back:
                if (event.getName().equals("<unknown>")) {
                    if (video.has("name") && !video.isNull("name")) {
                        event.setName(video.getString("name"));
                    }
                }
                // The video's description is used only when the event's own description is null or
                // empty.
                if (event.getDescription() == null || event.getDescription().isEmpty()) {
                    if (video.has("description") && !video.isNull("description")) {
                        event.setDescription(video.getString("description"));
                    }
                }

                // let's put trick play URL back:
                if (video.has("trick_play_url")) {
                    String trickPlayUrl = video.getString("trick_play_url");
                    dvrVideo.setTrickPlayUrl(trickPlayUrl);
                }

                dvr.setVideo(dvrVideo);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                if (markFailed) {
                    dvr.setStatus(DvrStatus.FAILED);
                }
            }
        }

        return dvr;
    }
}
