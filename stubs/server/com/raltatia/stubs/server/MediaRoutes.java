/*
 * Part of the backend stand-in: the media the app shows and plays. Images are plain placeholder
 * files. HLS playlists are computed from the clock: a live channel is a sliding window over an
 * endless run of 2-second segments, a video a fixed list as long as its duration. The segments
 * cycle through four small MPEG-TS files, made once with ffmpeg, with a discontinuity at each wrap.
 */
package com.raltatia.stubs.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class MediaRoutes {

    static final int SEGMENT_SECONDS = 2;
    private static final int SEGMENT_FILES = 4;
    private static final File MEDIA = new File(Backend.HOME, "media");

    private MediaRoutes() {
    }

    static void register(Backend backend) {
        backend.onRaw("GET", "/media/img/{name}", (request, exchange) ->
                file(exchange, new File(MEDIA, "img/" + request.path.get("name")), "image/png"));
        backend.onRaw("GET", "/media/seg/{name}", (request, exchange) ->
                file(exchange, new File(MEDIA, "seg/" + request.path.get("name")), "video/mp2t"));
        // A live channel: the last "window" seconds (30 by default) up to now.
        backend.onRaw("GET", "/media/live/{channel}/index.m3u8", (request, exchange) -> {
            int count = Math.max(3, request.queryInt("window", 30) / SEGMENT_SECONDS);
            long last = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
            Backend.send(exchange, 200, "application/vnd.apple.mpegurl", playlist(backend, last - count + 1, count, false));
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

    private static String cueTime(int seconds) {
        return String.format("%02d:%02d:%02d.000", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Segments first .. first+count-1. Segment n plays file n mod 4; a discontinuity comes before
     * each return to the first file, and the discontinuity sequence counts those before the window.
     */
    static byte[] playlist(Backend backend, long first, int count, boolean ended) {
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
            sb.append(backend.url("/media/seg/s" + (n % SEGMENT_FILES) + ".ts")).append('\n');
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
