/*
 * Keeps a list of network loads shown as RecyclerView rows. add appends a row when a load starts;
 * update and error later find that row again by the identity of its DataSpec and rewrite it in
 * place; reset empties the list. Each change is reported to the RecyclerView for only the affected
 * position, which then rebinds that row through onBindViewHolder. The list is the caller's object,
 * stored without a copy, and the NetworkItem objects are changed in place, so anyone holding them
 * sees the new state.
 */
package com.raltatia.ui.analytics;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.raltatia.ui.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The analytics network list: one row per load the player starts (playlists, segments), updated
 * in place when the load completes, is cancelled or fails.
 */
public class NetworkAdapter extends RecyclerView.Adapter<NetworkAdapter.NetworkViewHolder> {

    private static final String TAG = NetworkAdapter.class.getSimpleName();

    /**
     * Kept beside the inflater because binding needs it for strings, colours and size formatting.
     */
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<NetworkItem> mItems;

    public NetworkAdapter(Context context, ArrayList<NetworkItem> items) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    public void add(NetworkItem item) {
        mItems.add(item);
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Sets the state, size and duration of the row for that load. A load with no row is ignored.
     */
    public void update(DataSpec dataSpec, Status status, long bytesLoaded, long loadDurationMs) {
        // Calls for a load that was never added, or that was added before a reset, find no row and
        // change nothing.
        int position = findPosition(dataSpec);
        if (position < 0) {
            return;
        }

        NetworkItem item = mItems.get(position);
        item.setStatus(status);
        item.setBytesLoaded(bytesLoaded);
        item.setLoadDurationMs(loadDurationMs);
        // Only this row is rebound. onBindViewHolder then shows size and duration, unless the
        // caller passes STARTED again.
        notifyItemChanged(position);
    }

    /**
     * Marks the row for that load as failed, with the error's message.
     */
    public void error(DataSpec dataSpec, IOException error) {
        int position = findPosition(dataSpec);
        if (position < 0) {
            return;
        }

        NetworkItem item = mItems.get(position);
        item.setStatus(Status.ERROR);
        // A null error leaves no message, and any message from an earlier error on this row is
        // replaced. Size and duration keep their previous values.
        item.setError(error != null ? error.getMessage() : null);
        notifyItemChanged(position);
    }

    public void reset() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * The newest row whose load has this DataSpec object, or -1.
     */
    private int findPosition(DataSpec dataSpec) {
        // Searching from the end finds the newest row first, so if the same DataSpec object were
        // added twice, the later row is the one changed. Comparison is by reference, so an equal
        // but separate DataSpec does not match.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).getDataSpec() == dataSpec) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public NetworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.analytics_network_item, parent, false);
        return new NetworkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NetworkViewHolder holder, int position) {
        NetworkItem item = mItems.get(position);

        holder.mStatus.setText(getStatusString(item.getStatus()));
        holder.mStatus.setTextColor(ContextCompat.getColor(mContext, getStatusColor(item.getStatus())));
        holder.mType.setText(getDataTypeString(item.getDataType()));

        // String.valueOf turns a null uri into the text "null" instead of throwing.
        String uri = String.valueOf(item.getDataSpec().uri);
        if (item.getError() != null) {
            // With an error, the row shows the URI followed by the message in parentheses, so no
            // extra view is needed for it.
            uri = uri + " (" + item.getError() + ")";
        }
        holder.mUri.setText(uri);

        Integer bitrate = item.getBitrate();
        // Null means the load had no track format, and Format.NO_VALUE means the format gave no
        // bitrate. Both cases clear the field, so a recycled row does not keep an old value.
        if (bitrate != null && bitrate != Format.NO_VALUE) {
            // Bits per second become megabits as a float: 2500000 is passed as 2.5 to the format
            // string.
            holder.mBitrate.setText(mContext.getString(R.string.analytics_network_bitrate, bitrate / 1000000f));
        } else {
            holder.mBitrate.setText("");
        }

        // A load still running has no final size or duration, so both fields are cleared. Clearing
        // also wipes any text left over from a recycled row.
        if (item.getStatus() == Status.STARTED) {
            holder.mSize.setText("");
            holder.mDuration.setText("");
        } else {
            holder.mSize.setText(Formatter.formatShortFileSize(mContext, item.getBytesLoaded()));
            holder.mDuration.setText(mContext.getString(R.string.analytics_network_duration, item.getLoadDurationMs()));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private String getStatusString(Status status) {
        switch (status) {
            case STARTED:
                return mContext.getString(R.string.analytics_network_started);
            case COMPLETED:
                return mContext.getString(R.string.analytics_network_completed);
            case CANCELLED:
                return mContext.getString(R.string.analytics_network_cancelled);
            default:
                // ERROR is the only value left, so it is handled by default.
                return mContext.getString(R.string.analytics_network_error);
        }
    }

    /**
     * Returns a colour resource id, which onBindViewHolder resolves through
     * ContextCompat.getColor.
     */
    private int getStatusColor(Status status) {
        switch (status) {
            case STARTED:
                return R.color.analytics_status_started;
            case COMPLETED:
                return R.color.analytics_status_completed;
            case CANCELLED:
                return R.color.analytics_status_cancelled;
            default:
                return R.color.analytics_status_error;
        }
    }

    private static String getDataTypeString(int dataType) {
        switch (dataType) {
            case C.DATA_TYPE_MANIFEST:
                return "manifest";
            case C.DATA_TYPE_MEDIA:
                return "media";
            case C.DATA_TYPE_MEDIA_INITIALIZATION:
                return "init";
            case C.DATA_TYPE_DRM:
                return "drm";
            case C.DATA_TYPE_TIME_SYNCHRONIZATION:
                return "time sync";
            case C.DATA_TYPE_AD:
                return "ad";
            default:
                // Any other data type shows its number, as "type " followed by the value.
                // Locale.US keeps the digits ASCII whatever the device locale is.
                return String.format(Locale.US, "type %d", dataType);
        }
    }

    static class NetworkViewHolder extends RecyclerView.ViewHolder {

        final TextView mStatus;
        final TextView mType;
        final TextView mUri;
        final TextView mBitrate;
        final TextView mSize;
        final TextView mDuration;

        /**
         * Each view is looked up once per row view, so binding only sets text and colour.
         */
        NetworkViewHolder(View view) {
            super(view);
            mStatus = (TextView) view.findViewById(R.id.analytics_network_status);
            mType = (TextView) view.findViewById(R.id.analytics_network_type);
            mUri = (TextView) view.findViewById(R.id.analytics_network_uri);
            mBitrate = (TextView) view.findViewById(R.id.analytics_network_bitrate);
            mSize = (TextView) view.findViewById(R.id.analytics_network_size);
            mDuration = (TextView) view.findViewById(R.id.analytics_network_duration);
        }
    }
}
