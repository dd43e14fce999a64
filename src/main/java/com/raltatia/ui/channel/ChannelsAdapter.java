/*
 * Backs the channel grid with three parallel lists that addItem fills together: a channel, its
 * focus listener and its click listener sit at the same index. onBindViewHolder reads all three at
 * the bound position, loads the preview image with Glide and shows one type label chosen from the
 * channel's flags. Stable item ids come from channel ids, and the fragment's click handler uses
 * them to map a view back to its channel.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder>
{
    /**
     * Parallel to the two listener lists; index i in each belongs to the same item, so every add
     * and clear must change all three.
     */
    private final List<Channel> mItems;
    private Activity mActivity;
    private final List<View.OnFocusChangeListener> mFocusChangeListeners;
    private final List<View.OnClickListener> mOnClickListeners;

    public ChannelsAdapter(Activity activity)
    {
        super();

        mActivity = activity;
        mItems = new ArrayList<>();
        mFocusChangeListeners = new ArrayList<>();
        mOnClickListeners = new ArrayList<>();

        // Must run before the adapter is attached to a RecyclerView, since RecyclerView throws if
        // stable ids change once observers are registered.
        setHasStableIds(true);
    }

    public void addItem(final Channel channel, final View.OnFocusChangeListener focusChangeListener, final View.OnClickListener clickListener)
    {
        mItems.add(channel);
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(clickListener);
        // Reports a single insert at the new last index, e.g. the third channel added is inserted
        // at position 2.
        notifyItemInserted(mItems.size() - 1);
    }

    public void clear()
    {
        mItems.clear();
        mFocusChangeListeners.clear();
        mOnClickListeners.clear();
        // All three lists are emptied together, and notifyDataSetChanged makes the whole grid
        // rebind.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // Inflates without attaching to the parent, because RecyclerView adds the item view
        // itself.
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.channel_list_grid_item, parent, false));
    }

    //Bind the data from our list to the ViewHolder views
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Holders are recycled, so every text, image, listener and label visibility is set again
        // on each bind.
        Channel channel = mItems.get(position);

        // Title label
        holder.mChannelTitle.setText(channel.getName());

        // Preview image URL
        Glide.with(mActivity)
                .load(channel.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(holder.mChannelImage);

        // Channel number
        holder.mChannelDescription.setText(channel.getFormattedNumber());

        // Listeners are taken from the bound position, so a recycled view always carries the
        // listeners of its current item.
        View.OnFocusChangeListener focusChangeListener = mFocusChangeListeners.get(position);
        holder.itemView.setOnFocusChangeListener(focusChangeListener);

        View.OnClickListener clickListener = mOnClickListeners.get(position);
        holder.itemView.setOnClickListener(clickListener);

        // Selected label
        if (channel.isRadio())
        {
            // Label order is radio, then TV Everywhere, then Sling, then catch-up, with live as
            // the fallback; a channel with several flags shows only the first match. Every branch
            // sets all five labels, so no label is left over from a recycled view.
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.VISIBLE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        }
        else if (channel.isTvEverywhere())
        {
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.VISIBLE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        }
        else if (channel.isSling())
        {
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.VISIBLE);
        }
        else if (channel.isCatchUpTv())
        {
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.VISIBLE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        }
        else
        {
            holder.mChannelTypeLive.setVisibility(View.VISIBLE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The channel id serves as the stable id and is also what the fragment's click handler
        // looks up, so it has to identify one channel.
        return mItems.get(position).getId();
    }

    /**
     * Holds the views of one grid card, found once when the holder is created, so binding doesn't
     * call findViewById again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView mChannelTitle;
        public ImageView mChannelImage;
        public TextView mChannelDescription;

        public TextView mChannelTypeLive;
        public TextView mChannelTypeRadio;
        public TextView mChannelTypeCatchUp;
        public TextView mChannelTypeTve;
        public TextView mChannelTypeSling;

        public ViewHolder(View itemView)
        {
            super(itemView);

            mChannelTitle = itemView.findViewById(R.id.channel_title);
            mChannelImage = itemView.findViewById(R.id.channel_image);
            mChannelDescription = itemView.findViewById(R.id.channel_description);
            mChannelTypeLive = itemView.findViewById(R.id.selected_label_live);
            mChannelTypeRadio = itemView.findViewById(R.id.selected_label_radio);
            mChannelTypeCatchUp = itemView.findViewById(R.id.selected_label_catchup_tv);
            mChannelTypeTve = itemView.findViewById(R.id.selected_label_tve);
            mChannelTypeSling = itemView.findViewById(R.id.selected_label_sling);
        }
    }
}
