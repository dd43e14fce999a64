/*
 * Binds main menu entries to focusable item views, each showing a title and an icon found by
 * drawable name, with the entry's own click listener attached. Focus drives the highlight: a focus
 * listener set on every bind toggles the selected state and the title size through setHighlighted.
 * Binding first brings a recycled view in line with its current focus. setItems swaps the whole
 * list and rebinds every view.
 */
package com.raltatia.ui.welcome;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatia.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the home screen's main menu. Each item is a focusable MainMenuItemFrameLayout with
 * an icon, looked up by name among the drawables, and a title. A focused item is selected, so it is
 * measured wider and its title is enlarged; the click animation does the same in touch mode only.
 * The view's tag is left to WelcomeFragment, which keeps the title view there.
 */
public class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.ViewHolder> {

    private static final String TAG = MainMenuAdapter.class.getName();

    private final Context mContext;
    private final List<MainMenuItem> mItems;

    public MainMenuAdapter(Context context, List<MainMenuItem> items) {
        super();

        mContext = context;
        // Copied, so later changes to the caller's list reach the menu only through setItems.
        mItems = new ArrayList<>(items);
    }

    /**
     * Replaces every item with the given ones.
     */
    public void setItems(List<MainMenuItem> items) {
        mItems.clear();
        mItems.addAll(items);
        // Every row is rebound, since no per-item change is reported.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.main_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        MainMenuItem item = mItems.get(position);

        holder.mTitle.setText(item.getName());
        holder.mIcon.setImageResource(getIconResource(item.getIcon()));

        // A missing listener is set as null, so the view keeps no click action from a previous
        // item.
        holder.itemView.setOnClickListener(item.getOnClickListener());

        // A recycled view may still be marked selected by another item.
        setHighlighted(holder, holder.itemView.isFocused());

        // Set anew on every bind so the listener acts on this holder's current views.
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                setHighlighted(holder, hasFocus);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void setHighlighted(ViewHolder holder, boolean highlighted) {
        // The layout request runs only when the state flips; the text size is set on every call,
        // so a recycled title never keeps the other size.
        if (holder.itemView.isSelected() != highlighted) {
            holder.itemView.setSelected(highlighted);
            // The selected state changes the measured width.
            holder.itemView.requestLayout();
        }
        holder.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(
                highlighted ? R.dimen.main_menu_item_text_size_focused : R.dimen.main_menu_item_text_size));
    }

    /**
     * The drawable named like the icon, or the default menu icon when there is none.
     */
    private int getIconResource(String icon) {
        // getIdentifier returns 0 for an unknown name, so 0 doubles as not found; a null or empty
        // name skips the lookup and ends up with the default icon too.
        int resource = 0;
        if (!TextUtils.isEmpty(icon)) {
            resource = mContext.getResources().getIdentifier(icon, "drawable", mContext.getPackageName());
        }
        if (resource == 0) {
            Log.w(TAG, "No drawable for the menu icon \"" + icon + "\", using the default one");
        }
        return resource != 0 ? resource : R.drawable.main_menu_default;
    }

    /**
     * Looks up the icon and title once per view, so binding does not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView mIcon;
        public final TextView mTitle;

        public ViewHolder(View itemView) {
            super(itemView);

            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mTitle = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
