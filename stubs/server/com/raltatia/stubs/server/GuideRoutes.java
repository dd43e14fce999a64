/*
 * Part of the backend stand-in: the programme guide's schedule for a time span, and the BIF
 * thumbnail indexes that trick play steps through, for live-DVR channels and for videos. A BIF
 * holds one placeholder JPEG (made once with ffmpeg) per THUMB_SECONDS of the stream, at times
 * computed from the clock as the live playlists are.
 */
package com.raltatia.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GuideRoutes {

    static final int THUMB_SECONDS = 10;
    private static final File THUMB = new File(Backend.HOME, "media/img/trick.jpg");
    private static final byte[] BIF_MAGIC = {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a};

    private GuideRoutes() {
    }

    static void register(Backend backend) {
        // Every channel's events that overlap [from, to), in Unix seconds.
        backend.on("GET", "guide/events", request -> {
            int from = request.queryInt("from", -1);
            int to = request.queryInt("to", -1);
            if (from < 0 || to <= from) {
                return Backend.error(400, "Bad Request", "The guide needs a time span: from and to in Unix seconds.");
            }
            JSONArray events = new JSONArray();
            JSONArray channels = backend.data().getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                for (JSONObject event : Schedule.events(backend, channels.getJSONObject(i), from, to, request.user)) {
                    String status = recordingStatus(backend, request.user, event);
                    if (status != null) {
                        event.put("dvr", new JSONObject().put("status", status));
                    }
                    events.put(event);
                }
            }
            return Backend.ok().put("events", events);
        });

        // A live-DVR channel: its window, as the playlist of the same query has it.
        backend.onRaw("GET", "/media/live/{channel}/_thumbs/index.bif", (request, exchange) -> {
            JSONObject channel = ChannelRoutes.find(backend, request.pathInt("channel"));
            if (channel == null || !channel.optBoolean("live_dvr")) {
                Backend.send(exchange, 404, "text/plain", "No live DVR".getBytes());
                return;
            }
            int seconds = Math.max(3, request.queryInt("window", 30) / MediaRoutes.SEGMENT_SECONDS) * MediaRoutes.SEGMENT_SECONDS;
            long end = (System.currentTimeMillis() / 1000 / MediaRoutes.SEGMENT_SECONDS + 1) * MediaRoutes.SEGMENT_SECONDS;
            bif(exchange, end - seconds, seconds);
        });

        // A video, from its start.
        backend.onRaw("GET", "/media/vod/{video}/_thumbs/index.bif", (request, exchange) ->
                bif(exchange, 0, request.queryInt("duration", 60)));
    }

    /**
     * The BIF of a stream that starts at Unix second start and lasts the given seconds: a thumbnail
     * at each multiple of THUMB_SECONDS of the clock within it, timed in seconds from its start.
     */
    private static void bif(HttpExchange exchange, long start, int seconds) throws Exception {
        long first = Math.floorDiv(start + THUMB_SECONDS - 1, THUMB_SECONDS) * THUMB_SECONDS;
        int count = (int) Math.max(0, (start + seconds - first + THUMB_SECONDS - 1) / THUMB_SECONDS);
        byte[] jpeg = Files.readAllBytes(THUMB.toPath());
        int offset = 64 + (count + 1) * 8;
        ByteBuffer head = ByteBuffer.allocate(offset).order(ByteOrder.LITTLE_ENDIAN);
        head.put(BIF_MAGIC).putInt(0).putInt(count).putInt(1000);
        head.position(64);
        for (int i = 0; i < count; i++) {
            head.putInt((int) (first - start) + i * THUMB_SECONDS).putInt(offset + i * jpeg.length);
        }
        head.putInt(0xffffffff).putInt(offset + count * jpeg.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array());
        for (int i = 0; i < count; i++) {
            out.write(jpeg);
        }
        Backend.send(exchange, 200, "application/octet-stream", out.toByteArray());
    }

    /**
     * The status of the user's series recording that covers the event, from the clock: pending
     * before it airs, recording while it does, finished after; null when the user records none.
     */
    private static String recordingStatus(Backend backend, JSONObject user, JSONObject event) throws JSONException {
        JSONArray series = backend.data().optJSONArray("series_recordings");
        for (int i = 0; user != null && series != null && i < series.length(); i++) {
            JSONObject item = series.getJSONObject(i);
            if (item.getString("username").equals(user.getString("username")) && item.getInt("channel_id") == event.getInt("channel_id")
                    && item.getString("programme").equals(event.getString("name"))) {
                long now = System.currentTimeMillis() / 1000;
                long start = event.getLong("start");
                return now < start ? "pending" : now < start + event.getLong("duration") ? "recording" : "finished";
            }
        }
        return null;
    }
}
