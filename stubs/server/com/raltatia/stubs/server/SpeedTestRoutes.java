/*
 * Part of the backend stand-in: the speed test. Its settings point at a download of this server's
 * own, which sends expected_byte_size bytes paced at the data's bytes_per_second, as a line of
 * that speed would. Results are kept in the data: every finished test ("speedtest_results") and
 * those a logged-in user sends ("speedtest_sent").
 */
package com.raltatia.stubs.server;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpeedTestRoutes {

    private SpeedTestRoutes() {
    }

    static void register(Backend backend) {
        backend.on("GET", "speedtest/settings", request -> {
            JSONObject speedTest = backend.data().optJSONObject("speedtest");
            if (speedTest == null) {
                return Backend.error(503, "Service Unavailable", "The speed test is not available right now.");
            }
            return Backend.ok()
                    .put("download_url", backend.url("/speedtest/download"))
                    .put("expected_byte_size", speedTest.getInt("expected_byte_size"))
                    .put("location", new JSONObject().put("isp", speedTest.getString("isp")))
                    .put("grades", speedTest.getJSONObject("grades"));
        });

        backend.onRaw("GET", "/speedtest/download", (request, exchange) -> {
            JSONObject speedTest;
            synchronized (backend) {
                speedTest = backend.data().getJSONObject("speedtest");
            }
            long size = speedTest.getLong("expected_byte_size");
            long rate = speedTest.getLong("bytes_per_second");
            byte[] chunk = new byte[(int) Math.max(1, Math.min(size, rate / 20))];
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, size);
            long start = System.currentTimeMillis();
            try (OutputStream out = exchange.getResponseBody()) {
                for (long sent = 0; sent < size; ) {
                    int n = (int) Math.min(chunk.length, size - sent);
                    sent += n;
                    // Each chunk arrives once the line would have carried it.
                    Thread.sleep(Math.max(0, start + sent * 1000 / rate - System.currentTimeMillis()));
                    out.write(chunk, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // The app stopped the test and closed the connection.
            }
        });

        backend.on("POST", "speedtest/results", request -> store(backend, "speedtest_results", request, request.body.getString("device_name")));

        backend.on("POST", "speedtest/send", request -> {
            if (request.user == null) {
                return Backend.error(401, "Unauthorized", "Log in to send your results.");
            }
            return store(backend, "speedtest_sent", request, null);
        });
    }

    private static JSONObject store(Backend backend, String key, Backend.Request request, String deviceName) throws Exception {
        JSONArray results = backend.data().optJSONArray(key);
        if (results == null) {
            results = new JSONArray();
            backend.data().put(key, results);
        }
        results.put(new JSONObject()
                .put("download", request.body.getLong("download"))
                .put("latency", request.body.getLong("latency"))
                .put("device_name", deviceName)
                .put("username", request.user == null ? null : request.user.getString("username"))
                .put("time", System.currentTimeMillis() / 1000));
        return Backend.ok();
    }
}
