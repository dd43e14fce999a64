/*
 * Builds the cards of a library grid from items the screen appends one at a time. Each add call
 * stores the item and its two listeners at the same index and announces one insertion;
 * RecyclerView then asks for the view type, inflates the matching layout, and binds the title,
 * duration, image and listeners for that position. Items can only be added, never removed or
 * reordered, which keeps the three lists aligned.
 */
package com.raltatia.ui.video;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of a video library grid: networks or categories first, as the screens add them, then
 * videos. Items and their listeners are kept in three parallel lists, where index i in each
 * belongs to the same card. The listeners go on the card's root view, the direct child of the
 * RecyclerView, so a focus listener can ask the RecyclerView for the card's position.
 */
public class VideoLibraryAdapter extends RecyclerView.Adapter<VideoLibraryAdapter.ViewHolder> {

    // Simple logging tag
    private static final String TAG = VideoLibraryAdapter.class.getName();

    /**
     * Any item that is not a Video gets the network layout, which categories share.
     */
    private static final int VIEW_TYPE_NETWORK = 1;
    private static final int VIEW_TYPE_VIDEO = 2;

    private final AppCompatActivity mActivity;
    /**
     * Holds only Video and VideoCategory objects, because the add methods are the only writers;
     * onBindViewHolder casts anything that is not a Video to VideoCategory.
     */
    private final List<Object> mItems = new ArrayList<>();
    private final List<View.OnFocusChangeListener> mFocusChangeListeners = new ArrayList<>();
    private final List<View.OnClickListener> mOnClickListeners = new ArrayList<>();

    public VideoLibraryAdapter(AppCompatActivity activity) {
        super();
        mActivity = activity;
    }

    /**
     * Adds a network or category card.
     */
    public void addNetwork(VideoCategory category, View.OnFocusChangeListener focusChangeListener, View.OnClickListener clickListener) {
        // Category cards go in through the same path as networks, so both use the network layout.
        addItem(category, focusChangeListener, clickListener);
    }

    public void addVideo(Video video, View.OnFocusChangeListener focusChangeListener, View.OnClickListener clickListener) {
        addItem(video, focusChangeListener, clickListener);
    }

    /**
     * The three lists must grow together, since a position reads all three in onBindViewHolder.
     */
    private void addItem(Object item, View.OnFocusChangeListener focusChangeListener, View.OnClickListener clickListener) {
        mItems.add(item);
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(clickListener);
        // The new item is always last, so only that position is announced.
        notifyItemInserted(mItems.size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // For example two categories followed by a video yield types 1, 1 and 2.
        return mItems.get(position) instanceof Video ? VIEW_TYPE_VIDEO : VIEW_TYPE_NETWORK;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == VIEW_TYPE_VIDEO ? R.layout.video_library_video_item : R.layout.video_library_network_item;
        // Inflating against parent without attaching gives the card the RecyclerView's layout
        // params; RecyclerView attaches it itself.
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object item = mItems.get(position);
        String imageUrl;

        if (item instanceof Video) {
            Video video = (Video) item;
            holder.mTitle.setText(video.getName());
            // Videos show their formatted duration below the title; category cards leave
            // mDescription untouched.
            holder.mDescription.setText(video.getDurationFormatted());
            imageUrl = video.getImageUrl();
        } else {
            VideoCategory category = (VideoCategory) item;
            holder.mTitle.setText(category.getName());
            imageUrl = category.getImageUrl();
        }

        // A card without an image keeps the placeholder; a recycled holder must drop the previous
        // card's pending load first.
        if (TextUtils.isEmpty(imageUrl)) {
            Glide.clear(holder.mImage);
            holder.mImage.setImageResource(R.drawable.video_library_placeholder);
        } else {
            // No disk cache is used, so images are fetched again once they leave memory; the
            // placeholder covers the load.
            Glide.with(mActivity)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.video_library_placeholder)
                    .centerCrop()
                    .into(holder.mImage);
        }

        // Listeners are rebound on every bind because holders are recycled across positions.
        holder.itemView.setOnFocusChangeListener(mFocusChangeListeners.get(position));
        // A null listener stored for a card clears the one left by the holder's previous position.
        holder.itemView.setOnClickListener(mOnClickListeners.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts networks, categories and videos together.
        return mItems.size();
    }

    /**
     * One card: image and title, and for a video its duration.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;
        public TextView mTitle;
        public TextView mDescription;

        public ViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.video_library_item_image);
            mTitle = (TextView) itemView.findViewById(R.id.video_library_item_title);
            mDescription = (TextView) itemView.findViewById(R.id.video_library_item_description);
        }
    }
}
