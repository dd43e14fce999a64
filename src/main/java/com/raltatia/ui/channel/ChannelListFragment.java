/*
 * Shows the channels held by the ChannelProvider singleton as a four-column grid, in one of two
 * modes set by the boolean argument given to newInstance: social broadcasts or OTT channels. The
 * host activity must implement both the channel-selection listener and the player-control
 * interface, which onAttach checks. onCreateView reads the mode and sets the header text and tabs,
 * then onViewCreated fills a ChannelsAdapter and gives every item the same focus and click
 * listeners. Focus updates the counter text, a click passes the looked-up Channel to the host, and
 * onResume stops the host's player and records this list in History.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.video.GridLayoutManager;

import java.util.List;

public class ChannelListFragment extends Fragment
{
    /**
     * Host activity, cast in onAttach; it receives the Channel found for a clicked grid item.
     */
    private OnChannelSelectedListener mChannelSelectedListener;
    private RecyclerView mRecyclerView;
    private TextView mAllChannelsCounter;
    private TextView mNoChannelsInfo;
    private TextView mAllChannelsTitle;
    /**
     * True for social-broadcasts mode. It is read from the arguments in onCreateView, so it only
     * holds the real mode from then on. It picks the header labels, which tab is clickable and the
     * empty-list message.
     */
    private boolean mSocialBroadcasts = false;

    /**
     * Also the host activity; onResume uses it to stop playback whenever the list comes to the
     * front.
     */
    private SimpleExoPlayerControl mSimpleExoPlayerControl;

    public ChannelListFragment(){}

    /**
     * The mode goes into the arguments bundle rather than a field, so it survives the framework
     * recreating the fragment through the empty constructor.
     */
    public static ChannelListFragment newInstance(boolean socialBroadcasts)
    {
        ChannelListFragment fragment = new ChannelListFragment();

        Bundle args = new Bundle();
        args.putBoolean("social_broadcasts", socialBroadcasts);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A host that lacks either interface fails here with a ClassCastException naming the missing
     * one, not later at first use.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mChannelSelectedListener = (OnChannelSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnChannelSelectedListener");
        }

        try
        {
            mSimpleExoPlayerControl = (SimpleExoPlayerControl) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement SimpleExoPlayerControl");
        }
    }

    /**
     * Same two casts as the Activity overload, with the same messages on failure.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            mChannelSelectedListener = (OnChannelSelectedListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnChannelSelectedListener");
        }

        try
        {
            mSimpleExoPlayerControl = (SimpleExoPlayerControl) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement SimpleExoPlayerControl");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without arguments, for example when built with the plain constructor, the mode stays at
        // its default of OTT channels.
        if (getArguments() != null)
        {
            mSocialBroadcasts = getArguments().getBoolean("social_broadcasts", false);
        }

        final View view = inflater.inflate(R.layout.fragment_channels, container, false);

        mRecyclerView = view.findViewById(R.id.recyclerview_all_channels_library);
        mAllChannelsCounter = view.findViewById(R.id.all_channels_counter);
        mNoChannelsInfo = view.findViewById(R.id.no_channels_info);

        TextView channelsTypeInfo = view.findViewById(R.id.breadcrumbs);
        TextView tabOttChannels = view.findViewById(R.id.tab_ott_channels);
        TextView tabSocialBroadcasts = view.findViewById(R.id.tab_social_broadcasts);
        mAllChannelsTitle = view.findViewById(R.id.all_channels_title);

        // Marks the current mode's tab as selected and gives a click listener only to the other
        // tab, so tapping the current tab does nothing.
        if (mSocialBroadcasts)
        {
            channelsTypeInfo.setText(String.format(" / %s", getString(R.string.social_broadcasts)));
            mAllChannelsTitle.setText(R.string.all_social_broadcasts);

            tabSocialBroadcasts.setSelected(true);

            tabOttChannels.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(getActivity(), ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_OTT);
                    // CLEAR_TOP removes activities above an existing ChannelActivity in the task,
                    // and the extras ask it to open the channel list in OTT mode.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                }
            });
        }
        else
        {
            channelsTypeInfo.setText(String.format(" / %s", getString(R.string.ott_channels)));
            mAllChannelsTitle.setText(R.string.all_ott_channels);

            tabOttChannels.setSelected(true);

            tabSocialBroadcasts.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(getActivity(), ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS);
                    // Same relaunch as the OTT tab, but the extra asks for the social-broadcast
                    // list instead.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Four columns per row; the decoration below adds side and bottom gaps around each item.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new ChannelSpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
        // Tells RecyclerView that adapter changes do not change its own size, so inserts don't
        // force it to measure itself again.
        mRecyclerView.setHasFixedSize(true);

        //Initialize and setup RecyclerView adapter
        ChannelsAdapter adapter = new ChannelsAdapter(getActivity());

        // The whole provider list is shown and nothing here filters it by mode; the mode only
        // changes labels and messages.
        List<Channel> channels = ChannelProvider.getInstance().getChannels();

        if (channels.size() > 0)
        {
            final int channelsCount = channels.size();
            // The plural form is chosen by count and then used as a format string, e.g. 12
            // channels fills the chosen form with 12. The result goes through Html.fromHtml, so
            // the resource may contain markup.
            final String format = getResources().getQuantityString(R.plurals.grid_channels_count, channelsCount);
            final String amountOfChannels = String.format(format, channelsCount);

            //Focus change on item to show current item correctly
            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // Losing focus restores the total; gaining focus shows the 1-based position,
                    // e.g. adapter position 4 of 12 fills the format with 5 and 12. For a view
                    // with no adapter position, getChildAdapterPosition returns -1, which would
                    // show 0.
                    if (!hasFocus)
                    {
                        mAllChannelsCounter.setText(Html.fromHtml(amountOfChannels));
                    }
                    else
                    {
                        int position = mRecyclerView.getChildAdapterPosition(view) + 1;

                        String format = getResources().getQuantityString(R.plurals.current_grid_channels_count, channelsCount);
                        final String currentChannelText = String.format(format, position, channelsCount);
                        mAllChannelsCounter.setText(Html.fromHtml(currentChannelText));
                    }
                }
            };

            //Click listener to set on channel select
            View.OnClickListener onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // With stable ids the item id is the channel id, so the view maps back to its
                    // channel; the cast narrows the long id to int. If the provider no longer
                    // holds that id, the click is ignored.
                    int clickedId = (int) mRecyclerView.getChildItemId(view);

                    if (ChannelProvider.getInstance().hasById(clickedId))
                    {
                        // A channel has been selected.
                        // The event is fired...
                        Channel channel = ChannelProvider.getInstance().getById(clickedId);

                        mChannelSelectedListener.onChannelSelected(channel);
                    }
                }
            };

            // Every item shares the same two listener instances, and each listener finds its item
            // from the view it is given.
            for (Channel channel : channels)
            {
                adapter.addItem(channel, focusChangeListener, onClickListener);
            }
            // Sets the total count before any item has focus.
            mAllChannelsCounter.setText(Html.fromHtml(amountOfChannels));
        }
        else
        {
            // Empty list: the title is hidden and a mode-specific message is shown. The counter is
            // left unchanged and the empty adapter is still attached below.
            mAllChannelsTitle.setVisibility(View.GONE);

            if (mSocialBroadcasts)
            {
                mNoChannelsInfo.setText(R.string.no_social_broadcasts_available);
            }
            else
            {
                mNoChannelsInfo.setText(R.string.no_ott_channels_available);
            }

            mNoChannelsInfo.setVisibility(View.VISIBLE);
        }

        mRecyclerView.setAdapter(adapter);

        // Requesting focus on first item
        ViewTreeObserver observer = mRecyclerView.getViewTreeObserver();
        // After the first layout pass, focuses the grid's first item, then removes the listener so
        // later layouts don't pull focus back. With no items, position 0 has no holder and nothing
        // is focused.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(0);
                if (viewHolder != null)
                {
                    viewHolder.itemView.requestFocus();
                }

                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, including a return from another screen, so the player never keeps
        // running under the list.
        mSimpleExoPlayerControl.getSimpleExoPlayer().stop();

        // Records the list in the History singleton each time the fragment resumes.
        History.getInstance(getActivity()).setHistoryChannelList();
    }
}
