/*
 * Part of the backend stand-in: the media the app shows and plays. Images are plain placeholder
 * files. HLS playlists are computed from the clock: a live channel is a sliding window over an
 * endless run of 2-second segments, a video a fixed list as long as its duration. The segments
 * cycle through four small MPEG-TS files, made once with ffmpeg, with a discontinuity at each wrap.
 * A live channel's master playlist adds a WebVTT subtitle rendition for each of its languages,
 * whose segments are computed from the schedule.
 */
package com.raltatia.stubs.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.LongFunction;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaRoutes {

    static final int SEGMENT_SECONDS = 2;
    private static final int SEGMENT_FILES = 4;
    private static final File MEDIA = new File(Backend.HOME, "media");
    /** Segment n of a stream plays file n mod 4. */
    private static final LongFunction<String> SEGMENT_FILE = n -> "/media/seg/s" + (n % SEGMENT_FILES) + ".ts";
    /** The first timestamp of the segment files (ffmpeg starts at 1.4 s), in 90 kHz units. */
    private static final long FIRST_PTS = 126000;

    private MediaRoutes() {
    }

    static void register(Backend backend) {
        backend.onRaw("GET", "/media/img/{name}", (request, exchange) ->
                file(exchange, new File(MEDIA, "img/" + request.path.get("name")), "image/png"));
        backend.onRaw("GET", "/media/seg/{name}", (request, exchange) ->
                file(exchange, new File(MEDIA, "seg/" + request.path.get("name")), "video/mp2t"));
        // A live channel: the last "window" seconds (30 by default) up to now.
        backend.onRaw("GET", "/media/live/{channel}/index.m3u8", (request, exchange) ->
                live(backend, request, exchange, SEGMENT_FILE));
        // A live channel's master playlist: its one variant, without closed captions, and a
        // subtitle rendition for each language of the channel's "subtitles". A channel whose
        // "stream_down" is set answers with its origin's error page instead.
        backend.onRaw("GET", "/media/live/{channel}/playlist.m3u8", (request, exchange) -> {
            JSONObject channel;
            synchronized (backend) {
                channel = ChannelRoutes.find(backend, request.pathInt("channel"));
            }
            if (channel == null) {
                Backend.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (channel.optBoolean("stream_down")) {
                Backend.send(exchange, 200, "text/html", "<html><body>Encoder offline</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String window = "?window=" + request.queryInt("window", 30);
            JSONArray languages = channel.optJSONArray("subtitles");
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            for (int i = 0; languages != null && i < languages.length(); i++) {
                String language = languages.getString(i);
                sb.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"").append(language).append("\",LANGUAGE=\"").append(language)
                        .append("\",AUTOSELECT=YES,URI=\"subs/").append(language).append(".m3u8").append(window).append("\"\n");
            }
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=200000,RESOLUTION=320x180,CODECS=\"avc1.42c00c,mp4a.40.2\",CLOSED-CAPTIONS=NONE")
                    .append(languages == null ? "" : ",SUBTITLES=\"subs\"").append("\nindex.m3u8").append(window).append('\n');
            Backend.send(exchange, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
        });
        // A subtitle rendition: the same window as the video, one WebVTT file per segment.
        backend.onRaw("GET", "/media/live/{channel}/subs/{language}.m3u8", (request, exchange) -> {
            String base = "/media/live/" + request.path.get("channel") + "/subs/" + request.path.get("language") + "/";
            live(backend, request, exchange, n -> base + n + ".vtt");
        });
        // Segment n of a subtitle rendition: one cue over its two seconds, with the description
        // of the programme on air then. The timestamp map puts the cue on the video's timeline.
        backend.onRaw("GET", "/media/live/{channel}/subs/{language}/{n}.vtt", (request, exchange) -> {
            long n = Long.parseLong(request.path.get("n"));
            String text;
            synchronized (backend) {
                JSONObject channel = ChannelRoutes.find(backend, request.pathInt("channel"));
                long time = n * SEGMENT_SECONDS;
                text = channel == null ? "" : Schedule.events(backend, channel, time, time + 1, null).get(0).getString("description");
            }
            long start = n % SEGMENT_FILES * SEGMENT_SECONDS;
            String vtt = "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:" + FIRST_PTS + ",LOCAL:00:00:00.000\n\n"
                    + String.format("00:00:%02d.000 --> 00:00:%02d.000\n", start, start + SEGMENT_SECONDS)
                    + "[" + request.path.get("language") + "] " + text + "\n";
            Backend.send(exchange, 200, "text/vtt", vtt.getBytes(StandardCharsets.UTF_8));
        });
        // A video: a master playlist naming its stream and its English subtitles, each its whole
        // duration from sequence 0; the subtitles are one WebVTT file with a cue every 10 seconds.
        backend.onRaw("GET", "/media/vod/{video}/{file}", (request, exchange) -> {
            int seconds = request.queryInt("duration", 60);
            int count = Math.max(1, (seconds + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS);
            String query = "?duration=" + seconds;
            StringBuilder sb = new StringBuilder();
            switch (request.path.get("file")) {
                case "index.m3u8":
                    sb.append("#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",AUTOSELECT=NO,URI=\"subs.m3u8")
                            .append(query).append("\"\n#EXT-X-STREAM-INF:BANDWIDTH=800000,SUBTITLES=\"subs\",CLOSED-CAPTIONS=NONE\nvideo.m3u8").append(query).append('\n');
                    break;
                case "video.m3u8":
                    Backend.send(exchange, 200, "application/vnd.apple.mpegurl", playlist(backend, 0, count, true));
                    return;
                case "subs.m3u8":
                    sb.append("#EXTM3U\n#EXT-X-TARGETDURATION:").append(seconds).append("\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:").append(seconds)
                            .append(".0,\nsubs.vtt").append(query).append("\n#EXT-X-ENDLIST\n");
                    break;
                case "subs.vtt":
                    sb.append("WEBVTT\n");
                    for (int s = 0; s < seconds; s += 10) {
                        sb.append('\n').append(cueTime(s)).append(" --> ").append(cueTime(s + 5)).append("\nAt ").append(cueTime(s)).append('\n');
                    }
                    Backend.send(exchange, 200, "text/vtt", sb.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    Backend.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            Backend.send(exchange, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The last "window" seconds (30 by default) up to now, with segment n at segmentPath(n). */
    private static void live(Backend backend, Backend.Request request, com.sun.net.httpserver.HttpExchange exchange, LongFunction<String> segmentPath) throws java.io.IOException {
        int count = Math.max(3, request.queryInt("window", 30) / SEGMENT_SECONDS);
        long last = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
        Backend.send(exchange, 200, "application/vnd.apple.mpegurl", playlist(backend, last - count + 1, count, false, segmentPath));
    }

    private static String cueTime(int seconds) {
        return String.format("%02d:%02d:%02d.000", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Segments first .. first+count-1. Segment n plays file n mod 4; a discontinuity comes before
     * each return to the first file, and the discontinuity sequence counts those before the window.
     */
    static byte[] playlist(Backend backend, long first, int count, boolean ended) {
        return playlist(backend, first, count, ended, SEGMENT_FILE);
    }

    /** The same, with segment n at the path segmentPath gives for it. */
    static byte[] playlist(Backend backend, long first, int count, boolean ended, LongFunction<String> segmentPath) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        sb.append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        sb.append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / SEGMENT_FILES).append('\n');
        if (ended) {
            sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        }
        for (long n = first; n < first + count; n++) {
            if (n > first && n % SEGMENT_FILES == 0) {
                sb.append("#EXT-X-DISCONTINUITY\n");
            }
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n");
            sb.append(backend.url(segmentPath.apply(n))).append('\n');
        }
        if (ended) {
            sb.append("#EXT-X-ENDLIST\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void file(com.sun.net.httpserver.HttpExchange exchange, File file, String type) throws java.io.IOException {
        if (!file.isFile()) {
            Backend.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Backend.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }
}
