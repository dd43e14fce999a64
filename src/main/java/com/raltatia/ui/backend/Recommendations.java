/*
 * Keeps a list of recommendations fetched from the backend, with a cursor that steps forward or
 * back through it and wraps around at both ends. refreshIfNeeded fetches again only when the last
 * successful fetch is an hour old or more; otherwise it hands back the cached list straight away.
 * A successful fetch replaces the whole list, resets the cursor and updates the rotation interval
 * before it notifies the listener. A non-200 status, a parse error or a network error is only
 * logged, and the listener is not called.
 */
package com.raltatia.ui.backend;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.model.Recommendation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recommendations {

    private static final String TAG = Recommendations.class.getName();

    private Api api;

    private List<Recommendation> items;
    /**
     * Stays 30 until a successful response gives rotation_interval.
     */
    private int rotationInterval = 30;
    /**
     * The value -1 means the list was never fetched, so the first refreshIfNeeded call always goes
     * to the server.
     */
    private long mLastRetrieved = -1;
    /**
     * The value -1 puts the cursor before the first item, so the first getNext returns index 0.
     */
    private int currentIndex = -1;

    public Recommendations(Context context) {
        api = Api.getInstance(context);
        items = new ArrayList<>();
    }

    public List<Recommendation> getItems() {
        return items;
    }

    public int getRotationInterval() {
        return rotationInterval;
    }

    /**
     * Moves the cursor forward and wraps it, e.g. with 3 items, index 2 becomes 0. With a single
     * item, index 0 goes to 1 and wraps back to 0, the same as before, so null is returned unless
     * allowCurrentItem is true.
     */
    public Recommendation getNext(boolean allowCurrentItem) {
        if (items.size() == 0) {
            return null;
        } else {
            // Post-increment: lastIndex keeps the index from before the step so the wrapped result
            // can be compared with it.
            int lastIndex = currentIndex++;
            if (currentIndex > items.size() - 1) {
                currentIndex = 0;
            }

            if (lastIndex == currentIndex && !allowCurrentItem) {
                return null;
            } else {
                return items.get(currentIndex);
            }
        }
    }

    public Recommendation getNext() {
        return getNext(false);
    }

    /**
     * Moves the cursor back and wraps it; from the initial -1 the cursor goes to -2 and wraps to
     * the last item, and with a single item the result is null unless allowCurrentItem is true.
     */
    public Recommendation getPrevious(boolean allowCurrentItem) {
        if (items.size() == 0) {
            return null;
        } else {
            int lastIndex = currentIndex--;
            if (currentIndex < 0) {
                currentIndex = items.size() - 1;
            }

            if (lastIndex == currentIndex && !allowCurrentItem) {
                return null;
            } else {
                return items.get(currentIndex);
            }
        }
    }

    public Recommendation getPrevious() {
        return getPrevious(false);
    }

    public void refreshIfNeeded(RefreshedListener listener) {
        long now = System.currentTimeMillis();
        // E.g. after a fetch at time T, calls made before T + 3,600,000 ms call the listener at
        // once, on the calling thread.
        if (mLastRetrieved <= now - 60 * 60 * 1000/*one hour*/) {
            retrieveFromServer(listener);
        } else {
            listener.onRefresh(this);
        }
    }

    private void retrieveFromServer(final RefreshedListener listener) {
        // Parsed into a local list and swapped in only after the whole array is read, so a bad
        // entry keeps the old items. If rotation_interval is missing, the list, timestamp and
        // cursor are already updated, but the listener is not called.
        final List<Recommendation> items = new ArrayList<>();
        api.getRecommendations(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONArray recommendations = response.getJSONArray("recommendations");
                        for (int i = 0; i < recommendations.length(); i++) {
                            JSONObject item = recommendations.getJSONObject(i);

                            Recommendation recommendation = new Recommendation();
                            recommendation.setCoverImage(item.getString("cover_image"));
                            recommendation.setTextLarge(item.getString("text_large"));
                            recommendation.setTextSmall(item.getString("text_small"));
                            recommendation.setTextIcon(item.getString("text_icon"));
                            recommendation.setActionTarget(item.getString("action_target"));
                            recommendation.setActionId(item.getInt("action_id"));

                            items.add(recommendation);
                        }

                        Recommendations.this.items = items;

                        mLastRetrieved = System.currentTimeMillis();
                        currentIndex = -1;

                        rotationInterval = response.getInt("rotation_interval");

                        listener.onRefresh(Recommendations.this);
                    } else {
                        // Leaves mLastRetrieved unchanged so the next refreshIfNeeded call tries
                        // again; if title or reason is missing, the getString throws and the catch
                        // below logs that instead.
                        Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the listener is never called, so callers must not wait for
                // it.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            }
        });
    }

    /**
     * Called with this instance after a successful fetch, or at once when the cached list is less
     * than an hour old.
     */
    public interface RefreshedListener {
        void onRefresh(Recommendations recommendations);
    }
}
