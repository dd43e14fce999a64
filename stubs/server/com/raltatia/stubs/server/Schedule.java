/*
 * Part of the backend stand-in: the programme schedule. Each channel names a schedule in the data,
 * a list of programmes that repeats back to back, from midnight UTC of the Unix epoch on; so the
 * events around any time follow from the clock.
 */
package com.raltatia.stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Schedule {

    private Schedule() {
    }

    /** The channel's events that overlap [from, to), in Unix seconds, as the app reads events. */
    static List<JSONObject> events(Backend backend, JSONObject channel, long from, long to, JSONObject user) throws JSONException {
        JSONArray programmes = backend.data().getJSONObject("schedules").getJSONArray(channel.getString("schedule"));
        long period = 0;
        for (int i = 0; i < programmes.length(); i++) {
            period += programmes.getJSONObject(i).getLong("duration");
        }
        List<JSONObject> events = new ArrayList<>();
        long cycle = Math.floorDiv(from, period);
        long start = cycle * period;
        for (int index = 0; start < to; index++) {
            int slot = index % programmes.length();
            JSONObject programme = programmes.getJSONObject(slot);
            long end = start + programme.getLong("duration");
            if (end > from) {
                long number = (cycle + index / programmes.length()) * programmes.length() + slot;
                events.add(event(backend, channel, programme, number, start, user));
            }
            start = end;
        }
        return events;
    }

    /** The event on air now, or null. */
    static JSONObject current(Backend backend, JSONObject channel, JSONObject user) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        List<JSONObject> events = events(backend, channel, now, now + 1, user);
        return events.isEmpty() ? null : events.get(0);
    }

    private static JSONObject event(Backend backend, JSONObject channel, JSONObject programme, long number, long start, JSONObject user) throws JSONException {
        boolean ppv = programme.optBoolean("ppv");
        JSONObject event = new JSONObject()
                .put("id", channel.getInt("id") * 1_000_000 + (int) (number % 1_000_000))
                .put("channel_id", channel.getInt("id"))
                .put("name", programme.getString("name"))
                .put("description", programme.getString("description"))
                .put("start", start)
                .put("duration", programme.getLong("duration"))
                .put("img", new JSONObject().put("medium", backend.url("/media/img/thumb.png")).put("large", backend.url("/media/img/cover.png")))
                .put("ppv", ppv);
        if (ppv) {
            JSONArray tickets = user == null ? null : user.optJSONArray("tickets");
            boolean ticket = false;
            for (int i = 0; tickets != null && i < tickets.length(); i++) {
                ticket |= programme.getString("name").equals(tickets.getString(i));
            }
            event.put("has_ticket", ticket);
        }
        return event;
    }
}
