/*
 * Shows console lines in a RecyclerView, one row per ConsoleItem in list order. Callers append
 * with add and empty the list with reset, and the RecyclerView reads rows back through
 * getItemCount, onCreateViewHolder and onBindViewHolder. The backing list is the caller's own
 * object, held without a copy, so the adapter and its creator share it.
 */
package com.raltatia.ui.analytics;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.R;

import java.util.ArrayList;

/**
 * The analytics console: one text row per player event, oldest first.
 */
public class ConsoleAdapter extends RecyclerView.Adapter<ConsoleAdapter.ConsoleViewHolder> {

    private static final String TAG = ConsoleAdapter.class.getSimpleName();

    private final LayoutInflater mInflater;
    /**
     * Shared with the creator. Changes that bypass add and reset are not announced to the
     * RecyclerView, so its rows can fall out of step with the list.
     */
    private final ArrayList<ConsoleItem> mItems;

    public ConsoleAdapter(Context context, ArrayList<ConsoleItem> items) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    /**
     * Appends the line at the end of the list.
     */
    public void add(ConsoleItem item) {
        mItems.add(item);
        // The new item always takes the last index: with three rows, the fourth goes in at
        // position 3, and only that row is inserted and bound.
        notifyItemInserted(mItems.size() - 1);
    }

    public void reset() {
        mItems.clear();
        // After a clear there are no single positions left to report, so the whole data set is
        // marked changed.
        notifyDataSetChanged();
    }

    @Override
    public ConsoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the layout params from the XML apply.
        View view = mInflater.inflate(R.layout.analytics_console_item, parent, false);
        return new ConsoleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConsoleViewHolder holder, int position) {
        holder.mText.setText(mItems.get(position).getText());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ConsoleViewHolder extends RecyclerView.ViewHolder {

        final TextView mText;

        ConsoleViewHolder(View view) {
            super(view);
            // The lookup runs once per row view, and every later bind reuses mText.
            mText = (TextView) view.findViewById(R.id.analytics_console_text);
        }
    }
}
