/*
 * Part of the backend stand-in: log in, register and log out, the account with its devices, and
 * the device heartbeat's verdict. The verdict follows from the account's state in the data: a
 * lock, a forced logout, disabled and replaced devices, the device limit, and the playback-time
 * allowance of guests and accounts without a package, counted from the reported seconds.
 */
package com.raltatia.stubs.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(Backend backend) {
        backend.on("POST", "login", request -> {
            JSONObject user = backend.findUser(request.body.optString("username"));
            if (user == null || !user.getString("password").equals(request.body.optString("password"))) {
                return Backend.error(401, "Unauthorized", "The username or the password is wrong.");
            }
            return session(backend, user);
        });

        backend.on("POST", "register", request -> {
            String username = request.body.optString("username").trim();
            String email = request.body.optString("email").trim();
            String password = request.body.optString("password");
            if (username.isEmpty() || password.isEmpty() || !email.contains("@")) {
                return Backend.error(400, "Bad Request", "A username, a valid email address and a password are needed.");
            }
            if (backend.findUser(username) != null) {
                return Backend.error(409, "Conflict", "The username " + username + " is taken.");
            }
            JSONObject user = new JSONObject().put("username", username).put("password", password).put("email", email)
                    .put("plans", new JSONArray()).put("tickets", new JSONArray());
            backend.data().getJSONArray("users").put(user);
            return session(backend, user);
        });

        backend.on("POST", "logout", request -> {
            if (request.user != null) {
                backend.closeSessions(request.user.getString("username"));
            }
            return Backend.ok();
        });

        backend.on("GET", "account", request -> {
            if (request.user == null) {
                return unauthorized();
            }
            JSONObject user = request.user;
            JSONArray packages = new JSONArray();
            JSONArray plans = backend.data().getJSONArray("plans");
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.getJSONObject(i);
                if (ChannelRoutes.contains(user.getJSONArray("plans"), plan.getInt("id"))) {
                    packages.put(new JSONObject().put("id", plan.getInt("id")).put("name", plan.getString("name")));
                }
            }
            return Backend.ok().put("account", new JSONObject()
                    .put("username", user.getString("username"))
                    .put("email", user.getString("email"))
                    .put("state", user.optBoolean("locked") ? "Locked" : "Active")
                    .put("packages", packages)
                    .put("devices", devices(user).length())
                    .put("device_limit", deviceLimit(backend, user)));
        });

        backend.on("GET", "account/devices", request -> {
            if (request.user == null) {
                return unauthorized();
            }
            return Backend.ok().put("devices", devices(request.user)).put("device_limit", deviceLimit(backend, request.user));
        });

        // The replaced device hears on its next heartbeat that it was disconnected.
        backend.on("POST", "account/devices/replace", request -> {
            if (request.user == null) {
                return unauthorized();
            }
            JSONArray devices = devices(request.user);
            int index = indexOf(devices, request.body.getString("replaced_device_id"));
            if (index < 0) {
                return Backend.error(404, "Not Found", "The account has no such device.");
            }
            String deviceName = request.body.getString("device_name");
            JSONObject replaced = (JSONObject) devices.remove(index);
            list(request.user, "replaced_devices").put(replaced.put("replaced_by", deviceName));
            devices.put(new JSONObject().put("id", request.body.getString("device_id")).put("name", deviceName).put("last_seen", now()));
            return Backend.ok();
        });
    }

    /** The heartbeat's answer for the device and the playback seconds it reports now. */
    static JSONObject notifyDevice(Backend backend, Backend.Request request) throws JSONException {
        String deviceId = request.body.getString("device_id");
        long seconds = request.body.getLong("playback_time");
        JSONObject user = request.user;
        JSONObject accounts = backend.data().getJSONObject("accounts");
        if (user != null) {
            if (user.optBoolean("locked")) {
                return Backend.error(403, "Account Locked", user.optString("lock_reason"));
            }
            if (user.optBoolean("force_logout")) {
                user.remove("force_logout");
                backend.closeSessions(user.getString("username"));
                return Backend.ok().put("force_logout", true);
            }
            JSONArray devices = devices(user);
            int index = indexOf(devices, deviceId);
            JSONArray replaced = list(user, "replaced_devices");
            int replacedIndex = indexOf(replaced, deviceId);
            if (index < 0 && replacedIndex >= 0) {
                JSONObject device = (JSONObject) replaced.remove(replacedIndex);
                return Backend.error(403, "Device Disconnected", "This device was replaced by " + device.getString("replaced_by") + " on the account.");
            }
            if (index < 0 && devices.length() >= deviceLimit(backend, user)) {
                return Backend.error(403, "Device Limit Reached", "The account already has " + devices.length() + " devices.");
            }
            if (index < 0) {
                devices.put(new JSONObject().put("id", deviceId));
                index = devices.length() - 1;
            }
            JSONObject device = devices.getJSONObject(index);
            if (device.optBoolean("disabled")) {
                return Backend.error(403, "Forbidden", "This device is disabled.");
            }
            device.put("name", request.body.getString("device_name")).put("last_seen", now());
        }
        if (user == null || user.getJSONArray("plans").length() == 0) {
            // Guests are counted per device, accounts without a package per account.
            JSONObject counter = user != null ? user : backend.data().optJSONObject("device_playback");
            if (counter == null) {
                counter = new JSONObject();
                backend.data().put("device_playback", counter);
            }
            String key = user != null ? "playback_time" : deviceId;
            long used = counter.optLong(key) + seconds;
            counter.put(key, used);
            if (used >= accounts.getLong("free_playback_time")) {
                return Backend.error(403, "Playback Time Limit", "The free playback time is used up.")
                        .put("context", new JSONObject().put("upgrade", accounts.getString("upgrade")));
            }
        }
        return Backend.ok();
    }

    private static JSONObject session(Backend backend, JSONObject user) throws JSONException {
        String username = user.getString("username");
        return Backend.ok().put("token", backend.openSession(username)).put("username", username);
    }

    private static JSONObject unauthorized() throws JSONException {
        return Backend.error(401, "Unauthorized", "Log in to see your account.");
    }

    private static JSONArray devices(JSONObject user) throws JSONException {
        return list(user, "devices");
    }

    private static JSONArray list(JSONObject user, String name) throws JSONException {
        if (!user.has(name)) {
            user.put(name, new JSONArray());
        }
        return user.getJSONArray(name);
    }

    private static int deviceLimit(Backend backend, JSONObject user) throws JSONException {
        return user.optInt("device_limit", backend.data().getJSONObject("accounts").getInt("device_limit"));
    }

    private static int indexOf(JSONArray devices, String id) throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            if (id.equals(devices.getJSONObject(i).getString("id"))) {
                return i;
            }
        }
        return -1;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }
}
