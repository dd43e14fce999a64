/*
 * Shows the packages held by the host ChoosePackageActivity as a vertical list and passes the one
 * the user picks back to that activity. onAttach takes the host, which must be a
 * ChoosePackageActivity. onCreateView then builds the list from the host's getPackages(), with one
 * Glide request manager shared by all rows, and onStart puts the focus on the first row once it
 * exists. PackagesAdapter fills each PackageViewHolder from a Package and rebuilds the channel
 * thumbnails on every bind. Each row's click reaches the host only while the fragment is still
 * attached.
 */
package com.raltatia.ui.upgrade;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Package;

import java.util.List;

/**
 * Lists the packages that ChoosePackageActivity has loaded: name, price, whether the user has it,
 * description and channel thumbnails. Each package is focusable with the D-pad, and choosing one
 * hands it to ChoosePackageActivity.onPackageSelected.
 */
public class ChoosePackageFragment extends Fragment {

    private static final String TAG = ChoosePackageFragment.class.getName();

    /**
     * Set in onAttach and cleared in onDetach. onCreateView reads the package list from it, and
     * row clicks report to it.
     */
    private ChoosePackageActivity mChoosePackageActivity;
    private RecyclerView mPackagesView;
    /**
     * Created in onCreateView from this fragment, so thumbnail loads follow the fragment's
     * lifecycle. Every row's bind shares it.
     */
    private RequestManager mGlide;

    public ChoosePackageFragment() {
        // Required empty public constructor
    }

    public static ChoosePackageFragment newInstance() {
        return new ChoosePackageFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment cannot work without this host, because both the package list and the
        // selection callback come from it, so any other host fails at once here rather than later.
        if (context instanceof ChoosePackageActivity) {
            mChoosePackageActivity = (ChoosePackageActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must be an instance of ChoosePackageActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click arriving after detach is dropped by the null check in the row
        // listener instead of reaching a host the fragment no longer belongs to.
        mChoosePackageActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_package, container, false);

        mGlide = Glide.with(this);

        mPackagesView = (RecyclerView) view.findViewById(R.id.packages);
        mPackagesView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // onAttach has already run, so the host is set here. The adapter keeps the list reference
        // it is given, so changes to that list show only once the adapter is notified.
        mPackagesView.setAdapter(new PackagesAdapter(mChoosePackageActivity.getPackages()));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first package takes the focus once it is laid out.
        mPackagesView.post(new Runnable() {
            @Override
            public void run() {
                // Position 0 has no holder while the list is empty or not yet laid out, and then
                // nothing gets the focus. A row that already holds the focus keeps it.
                RecyclerView.ViewHolder holder = mPackagesView.findViewHolderForAdapterPosition(0);
                if (holder != null && mPackagesView.getFocusedChild() == null) {
                    holder.itemView.requestFocus();
                }
            }
        });
    }

    private class PackagesAdapter extends RecyclerView.Adapter<PackageViewHolder> {

        private final List<Package> mPackages;

        PackagesAdapter(List<Package> packages) {
            mPackages = packages;
        }

        @Override
        public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PackageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_package_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PackageViewHolder holder, int position) {
            // Final so that the click listener below captures the package of this bind. Rebinding
            // a recycled holder replaces the listener with one for the new package.
            final Package ppackage = mPackages.get(position);

            holder.mName.setText(ppackage.getName());
            holder.mPrice.setText(getString(R.string.package_price, ppackage.getPrice()));
            holder.mSubscribed.setVisibility(ppackage.hasSubscription() ? View.VISIBLE : View.GONE);

            // A null or empty description hides the view. The else branch sets VISIBLE again
            // because a recycled holder may still be hidden from a package that had no
            // description.
            if (TextUtils.isEmpty(ppackage.getDescription())) {
                holder.mDescription.setVisibility(View.GONE);
            } else {
                holder.mDescription.setVisibility(View.VISIBLE);
                holder.mDescription.setText(ppackage.getDescription());
            }

            // Holders are recycled, so the thumbnails of the package bound before must be removed
            // before this package's channels are added. Without this the row would show both sets.
            holder.mChannels.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
            for (Channel channel : ppackage.getChannels()) {
                ImageView thumbnail = (ImageView) inflater.inflate(R.layout.package_channel_thumb, holder.mChannels, false);
                thumbnail.setContentDescription(channel.getName());
                // No disk cache is used, so each image is fetched again unless Glide still holds
                // it in memory. dontAnimate shows it without a fade.
                mGlide.load(channel.getImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontAnimate()
                        .into(thumbnail);
                holder.mChannels.addView(thumbnail);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mChoosePackageActivity != null) {
                        mChoosePackageActivity.onPackageSelected(ppackage);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPackages.size();
        }
    }

    /**
     * Looks its views up once per holder, so a bind only sets values.
     */
    private static class PackageViewHolder extends RecyclerView.ViewHolder {

        final TextView mName;
        final TextView mPrice;
        final TextView mSubscribed;
        final TextView mDescription;
        final LinearLayout mChannels;

        PackageViewHolder(View itemView) {
            super(itemView);

            mName = (TextView) itemView.findViewById(R.id.package_name);
            mPrice = (TextView) itemView.findViewById(R.id.package_price);
            mSubscribed = (TextView) itemView.findViewById(R.id.package_subscribed);
            mDescription = (TextView) itemView.findViewById(R.id.package_description);
            mChannels = (LinearLayout) itemView.findViewById(R.id.package_channels);
        }
    }
}
