/*
 * Shows one package fetched from the server by the id in the intent, along with the channel and
 * video the user came from. onCreate reads the extras and builds a grid whose items, kept in
 * mChannelItems, are group header strings each followed by that group's Channel objects.
 * loadPackage then requests the package, and showPackage fills the views and that list before
 * swapping the loading fragment for the details. The request is cancelled in onStop and made again
 * in onRestart. Every failure, whether from the network, a non-200 status or a missing JSON key,
 * ends on an error fragment in the details container.
 */
package com.raltatia.ui.upgrade;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One package: its name, price, description, whether the user has it, its channels, and where to
 * subscribe. The app sells nothing itself: subscriptions are taken where the server says, and only
 * the server's data tells who has a package.
 */
public class PackageDetailsActivity extends BaseActivity {

    private static final String TAG = PackageDetailsActivity.class.getName();
    /**
     * Read in onCreate. A missing extra gives 0, which is then sent to the server as the package
     * id.
     */
    public static final String EXTRA_PACKAGE_ID = "package_id";

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CHANNEL = 1;

    private Api mApi;
    private int mPackageId;
    /**
     * 0 when the extra is missing. Together with mSelectedChannelName it decides whether the
     * selected-channel line is shown.
     */
    private int mSelectedChannelId;
    private String mSelectedChannelName;
    /**
     * Only written to the log in showPackage.
     */
    private int mSelectedVideoId;

    private View mDetailsView;
    private TextView mBreadcrumbsMore;
    private TextView mNameView;
    private TextView mPriceView;
    private TextView mSubscribedView;
    private TextView mDescriptionView;
    private TextView mSelectedChannelView;
    private TextView mSubscribeView;
    private RecyclerView mChannelsView;
    /**
     * Mixed list in which String entries are group headers and Channel entries are channels. The
     * span lookup, getItemViewType and onBindViewHolder all tell them apart by instanceof String,
     * so any other item type would be bound as a channel and fail the cast.
     */
    private final List<Object> mChannelItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_details);

        mApi = Api.getInstance(getApplicationContext());

        mPackageId = getIntent().getIntExtra(EXTRA_PACKAGE_ID, 0);
        mSelectedChannelId = getIntent().getIntExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_ID, 0);
        mSelectedChannelName = getIntent().getStringExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_NAME);
        mSelectedVideoId = getIntent().getIntExtra(ChoosePackageActivity.EXTRA_SELECTED_VIDEO_ID, 0);

        mDetailsView = findViewById(R.id.package_details);
        mBreadcrumbsMore = (TextView) findViewById(R.id.breadcrumbs_more);
        mNameView = (TextView) findViewById(R.id.package_name);
        mPriceView = (TextView) findViewById(R.id.package_price);
        mSubscribedView = (TextView) findViewById(R.id.package_subscribed);
        mDescriptionView = (TextView) findViewById(R.id.package_description);
        mSelectedChannelView = (TextView) findViewById(R.id.package_selected_channel);
        mSubscribeView = (TextView) findViewById(R.id.package_subscribe);
        mChannelsView = (RecyclerView) findViewById(R.id.package_channels);

        // Both the grid and the header span size read this one count, so a header fills exactly
        // one row whatever value the resource holds.
        final int columns = getResources().getInteger(R.integer.package_details_columns);
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Rows below the screen are laid out too, so that DOWN finds the next group.
                return mChannelsView.getHeight();
            }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A group header takes the whole row.
                return mChannelItems.get(position) instanceof String ? columns : 1;
            }
        });
        mChannelsView.setLayoutManager(layoutManager);
        mChannelsView.setAdapter(new ChannelsAdapter());

        ((TextView) findViewById(R.id.breadcrumbs_start)).setText(R.string.available_packages);

        loadPackage();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops a pending package request so that its answer does not update a stopped screen.
        // onRestart reloads for that reason.
        mApi.cancelAll("Api:getPackage");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A load cancelled in onStop would leave the loading screen up.
        loadPackage();
    }

    private void loadPackage() {
        // The loading fragment covers the details container until showPackage removes it or an
        // error fragment replaces it.
        showFragment(mDetailsView, LoadingFragment.newInstance(getString(R.string.loading_package)));

        // Cancels any earlier request first, so two overlapping loads never both fill the views.
        mApi.cancelAll("Api:getPackage");
        mApi.getPackage(mPackageId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A status field in the body, not the HTTP code, picks the branch. Any other
                    // value shows the server's own status, title and reason; for example, status
                    // 404 with title "Not found" gives the heading "404. Not found".
                    int status = response.getInt("status");

                    if (status == 200) {
                        showPackage(response.getJSONObject("package"), response.getJSONObject("details"));
                    } else {
                        showErrorFragment(mDetailsView, response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                    }
                } catch (JSONException e) {
                    // This also catches JSONException thrown from showPackage and addChannels, so
                    // a missing field anywhere in the package leads to the JSON error screen.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    showErrorFragment(mDetailsView, getString(R.string.json_error_title), getString(R.string.json_error_message));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley's network and HTTP failures land here. The log keeps the error's message,
                // or its toString when the message is empty.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                showErrorFragment(mDetailsView, getString(R.string.communication_error_title), getString(R.string.communication_error_details));
            }
        });
    }

    private void showPackage(JSONObject ppackage, JSONObject details) throws JSONException {
        // name, has_subscription and price are required and throw if missing. description and
        // subscribe_url default to the empty string.
        String name = ppackage.getString("name");
        boolean hasSubscription = ppackage.getBoolean("has_subscription");

        mBreadcrumbsMore.setText(name);
        mNameView.setText(name);
        mPriceView.setText(getString(R.string.package_price, ppackage.getDouble("price")));
        mSubscribedView.setVisibility(hasSubscription ? View.VISIBLE : View.GONE);

        String description = ppackage.optString("description", "");
        mDescriptionView.setText(description);
        mDescriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // Both checks are needed because the intent extras default to 0 and null, so a missing id
        // or a missing name hides the line.
        if (mSelectedChannelId > 0 && !TextUtils.isEmpty(mSelectedChannelName)) {
            mSelectedChannelView.setText(getString(R.string.package_details_selected_channel, mSelectedChannelName));
            mSelectedChannelView.setVisibility(View.VISIBLE);
        } else {
            mSelectedChannelView.setVisibility(View.GONE);
        }

        String subscribeUrl = ppackage.optString("subscribe_url", "");
        // Order matters: a subscribed user sees the has-subscription text even when a
        // subscribe_url is present. Only otherwise is the URL shown, and without a URL the contact
        // text is shown.
        if (hasSubscription) {
            mSubscribeView.setText(R.string.package_details_has_subscription);
        } else if (!TextUtils.isEmpty(subscribeUrl)) {
            mSubscribeView.setText(getString(R.string.package_details_subscribe_url, subscribeUrl));
        } else {
            mSubscribeView.setText(R.string.package_details_subscribe_contact);
        }

        // Cleared first because onRestart runs showPackage again on the same list. Without this
        // every group would be added twice.
        mChannelItems.clear();
        // Groups appear as live, then catch-up, then radio. Radio thumbnails use the small image
        // size and the others use medium.
        addChannels(details, "live_channels", "medium", getString(R.string.package_details_live_channels));
        addChannels(details, "catchup_channels", "medium", getString(R.string.package_details_catchup_channels));
        addChannels(details, "radio_channels", "small", getString(R.string.package_details_radio_channels));
        // One full refresh after all groups are added, since the list was rebuilt from scratch.
        mChannelsView.getAdapter().notifyDataSetChanged();

        Log.d(TAG, "Package " + mPackageId + " shown for channel " + mSelectedChannelId + ", video " + mSelectedVideoId);

        // The loading fragment is removed first, then the details are shown and the channel grid
        // takes the focus.
        removeFragment();
        mDetailsView.setVisibility(View.VISIBLE);
        mChannelsView.requestFocus();
    }

    /**
     * Adds a header and the group's channels, read like ChoosePackageActivity reads them.
     */
    private void addChannels(JSONObject details, String group, String imageSize, String header) throws JSONException {
        // A missing or empty group adds neither a header nor items, so no empty heading appears.
        JSONArray channels = details.optJSONArray(group);
        if (channels == null || channels.length() == 0) {
            return;
        }

        mChannelItems.add(header);
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            // getInt("id") is evaluated even when stb_number is present, so every channel needs an
            // id. A channel {"id": 7} with no stb_number gets stb number 7.
            int stbNumber = channel.optInt("stb_number", channel.getInt("id"));
            Channel c = new Channel(stbNumber, channel.getString("name"));
            c.setId(channel.getInt("id"));
            // Each channel needs an img object holding the requested size key, or else the whole
            // load ends in the caller's JSON catch.
            c.setImageUrl(channel.getJSONObject("img").getString(imageSize));
            mChannelItems.add(c);
        }
    }

    /**
     * Reads mChannelItems directly, so showPackage must notify the adapter after changing the
     * list.
     */
    private class ChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return mChannelItems.get(position) instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_CHANNEL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_TYPE_HEADER) {
                // ViewHolder is abstract, so each view type gets an empty anonymous subclass.
                // Binding looks the views up by id each time.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.package_channels_header, parent, false)) {
                };
            }
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.package_channel_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object item = mChannelItems.get(position);
            if (item instanceof String) {
                ((TextView) holder.itemView.findViewById(R.id.header)).setText((String) item);
                return;
            }

            Channel channel = (Channel) item;
            ((TextView) holder.itemView.findViewById(R.id.channel_name)).setText(channel.getName());
            ImageView image = (ImageView) holder.itemView.findViewById(R.id.channel_image);
            image.setContentDescription(channel.getName());
            // Uses the same loading as the package list, with no disk cache and no animation, tied
            // here to this activity's lifecycle.
            Glide.with(PackageDetailsActivity.this)
                    .load(channel.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .into(image);
        }

        @Override
        public int getItemCount() {
            return mChannelItems.size();
        }
    }
}
