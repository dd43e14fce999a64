/*
 * Shows a loading screen, fetches the purchasable packages, then fetches each package's details to
 * collect a capped set of channel thumbnails before showing the package chooser fragment. When the
 * intent carries a positive channel id, the package request is filtered by that channel, and that
 * channel and any video id are forwarded when a package is picked. mPackages and
 * mLoadedPackageDetails are shared by all detail callbacks. Each successful detail response adds
 * one to the count, and the chooser replaces the loading screen once the count reaches the list
 * size. Any failure swaps the container to a single reused ErrorFragment.
 */
package com.raltatia.ui.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Package;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoosePackageActivity extends BaseActivity {
  private static final String TAG = ChoosePackageActivity.class.getName();
  /**
   * These intent keys are read in onCreate and written again in onPackageSelected.
   */
  public static final String EXTRA_SELECTED_CHANNEL_ID = "selected_channel_id";
  public static final String EXTRA_SELECTED_CHANNEL_NAME = "selected_channel_name";
  public static final String EXTRA_SELECTED_VIDEO_ID = "selected_video_id";

  /**
   * Counts successful detail responses; it is compared with mPackages.size() to tell when every
   * package is ready.
   */
  private int mLoadedPackageDetails;
  /**
   * Zero means no channel filter. Only a positive id selects the filtered request, the channel
   * breadcrumb and the forwarding of channel extras.
   */
  private int mSelectedChannelId = 0;
  private int mSelectedVideoId = 0;
  private String mSelectedChannelName = "";
  private Api mApi;
  /**
   * Created on the first error and then reused, so later errors only update its title and message.
   */
  private ErrorFragment mErrorFragment;
  /**
   * Entries are added by the packages response, and each entry's channel list is filled by its
   * detail response. Nothing in this class removes entries.
   */
  private List<Package> mPackages;

  public ChoosePackageActivity() {
    super();

    mPackages = new ArrayList<>();
    mLoadedPackageDetails = 0;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_choose_package);

    mApi = Api.getInstance(getApplicationContext());

    // Runs only on a fresh start; after recreation the fragment manager restores whatever was
    // already in the container.
    if (savedInstanceState == null) {
      LoadingFragment loadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_packages));
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.replace(R.id.container, loadingFragment);
      fragmentTransaction.commitAllowingStateLoss();
    }

    // Missing extras give 0 for the ids and null for the name.
    mSelectedChannelId = getIntent().getIntExtra(EXTRA_SELECTED_CHANNEL_ID, 0);
    mSelectedChannelName = getIntent().getStringExtra(EXTRA_SELECTED_CHANNEL_NAME);
    mSelectedVideoId = getIntent().getIntExtra(EXTRA_SELECTED_VIDEO_ID, 0);

    TextView breadcrumbsStart = (TextView) findViewById(R.id.breadcrumbs_start);
    TextView breadcrumbsMore = (TextView) findViewById(R.id.breadcrumbs_more);

    // With a channel, the breadcrumb shows the channels label and then the packages label
    // formatted with the channel name; otherwise it shows only the available packages label.
    if (mSelectedChannelId > 0) {
      breadcrumbsStart.setText(R.string.channels);
      breadcrumbsMore.setText(getString(R.string.breadcrumb_packages, mSelectedChannelName));
    } else {
      breadcrumbsStart.setText(R.string.available_packages);
    }

    loadPackages();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // The packages request that onStop cancelled is sent again while the loading screen shows.
    if (mPackages.isEmpty() && getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadingFragment) {
      loadPackages();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Volley does not deliver responses for cancelled requests, so no packages callback changes
    // fragments after the activity stops.
    mApi.cancelAll("Api:getPackages");
  }

  public List<Package> getPackages() {
    return mPackages;
  }

  private void loadPackages() {
    // Cancels any earlier tagged request first, so only one packages response is handled.
    mApi.cancelAll("Api:getPackages");

    Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          int status = response.getInt("status");

          if (status == 200) {
            // Status OK, parse packages
            JSONArray packages = response.getJSONArray("plans");

            // The list comes from plans, and each entry needs id, name, description, price and
            // has_subscription. A missing field sends parsing to the JSON error screen, and
            // entries parsed before it stay in mPackages.
            for (int i = 0; i < packages.length(); i++) {
              JSONObject ppackage = packages.getJSONObject(i);
              Package p = new Package();
              p.setId(ppackage.getInt("id"));
              p.setName(ppackage.getString("name"));
              p.setDescription(ppackage.getString("description"));
              p.setPrice(ppackage.getDouble("price"));
              p.setHasSubscription(ppackage.getBoolean("has_subscription"));
              mPackages.add(p);
            }

            // An empty plans array shows this fixed message with an empty detail instead of the
            // chooser.
            if (mPackages.size() == 0) {
              // Content not available for purchase
              ErrorFragment errorFragment = getErrorFragment("Content not available for purchase", "");
              showErrorFragment(errorFragment);
              errorFragment.setButtonDefaultAction();
              return;
            }

            // Add loading channels fragment
            LoadingFragment loadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_package_channels));
            // A second loading screen replaces the first while the detail requests run.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, loadingFragment);
            fragmentTransaction.commitAllowingStateLoss();

            // Populate packages with an overview of the channels available
            for (Package p : mPackages) {
              // Detail requests are issued back to back without waiting, so responses can arrive
              // in any order.
              loadPackageDetails(p);
            }
          } else {
            // A non-200 reply must carry status, title and reason. The title shown reads status, a
            // period, then title, for example 404. Not Found.
            ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
            showErrorFragment(errorFragment);
            errorFragment.setButtonDefaultAction();
          }
        } catch (JSONException e) {
          Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
          ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
          showErrorFragment(errorFragment);
          errorFragment.setButtonDefaultAction();
        }
      }
    };

    Response.ErrorListener onError = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
        ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
        showErrorFragment(errorFragment);
        errorFragment.setButtonDefaultAction();
      }
    };

    // A positive channel id picks the filtered endpoint; both requests share the same two
    // callbacks.
    if (mSelectedChannelId > 0) {
      mApi.getPackagesFilteredByChannelId(mSelectedChannelId, onSuccess, onError);
    } else {
      mApi.getPackages(onSuccess, onError);
    }
  }

  private void loadPackageDetails(final Package ppackage) {
    // The thumbnail cap is read from resources; each channel list below stops adding once the
    // package holds this many channels.
    final int MAX_CHANNELS = getResources().getInteger(R.integer.package_channels_thumbs_limit);

    mApi.getPackage(ppackage.getId(), new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          int status = response.getInt("status");

          if (status == 200) {
            // Status OK, parse package channels
            JSONObject details = response.getJSONObject("details");
            // Get live channels first
            boolean hasHDLive = details.has("live_channels");
            // Live channels come first, then catchup, then radio, each only while the package is
            // below the cap. For example, a cap of 6 with 4 live and 5 catchup channels keeps 4
            // live and 2 catchup and skips radio.
            if (hasHDLive) {
              JSONArray hdLiveChannels = details.getJSONArray("live_channels");
              for (int i = 0; i < hdLiveChannels.length(); i++) {
                JSONObject channel = hdLiveChannels.getJSONObject(i);
                int stb_number;
                // stb_number is optional for each channel. getInt throws when it is missing or not
                // numeric, and the channel id is used instead.
                try {
                  stb_number = channel.getInt("stb_number");
                } catch (JSONException je) {
                  // Fallback to channel's id
                  stb_number = channel.getInt("id");
                }

                Channel c = new Channel(stb_number, channel.getString("name"));
                c.setId(channel.getInt("id"));
                // Live and catchup channels use the medium image.
                c.setImageUrl(channel.getJSONObject("img").getString("medium"));
                ppackage.getChannels().add(c);

                // Checked after each add, so the loop stops exactly at the cap.
                if (ppackage.getChannels().size() == MAX_CHANNELS) {
                  break;
                }
              }
            }
            // Add catchup channels next
            if (ppackage.getChannels().size() < MAX_CHANNELS && details.has("catchup_channels")) {
              // Reached only when the package is under the cap and the key exists; a missing array
              // is skipped, not treated as an error.
              JSONArray catchupChannels = details.getJSONArray("catchup_channels");
              for (int i = 0; i < catchupChannels.length(); i++) {
                JSONObject catchupChannel = catchupChannels.getJSONObject(i);
                int stb_number;
                try {
                  stb_number = catchupChannel.getInt("stb_number");
                } catch (JSONException je) {
                  // Fallback to channel's id
                  stb_number = catchupChannel.getInt("id");
                }

                Channel c = new Channel(stb_number, catchupChannel.getString("name"));
                c.setId(catchupChannel.getInt("id"));
                c.setImageUrl(catchupChannel.getJSONObject("img").getString("medium"));
                ppackage.getChannels().add(c);

                if (ppackage.getChannels().size() == MAX_CHANNELS) {
                  break;
                }
              }
            }
            // Add Radio channels next
            if (ppackage.getChannels().size() < MAX_CHANNELS && details.has("radio_channels")) {
              JSONArray radioChannels = details.getJSONArray("radio_channels");
              for (int i = 0; i < radioChannels.length(); i++) {
                JSONObject channel = radioChannels.getJSONObject(i);
                int stb_number;
                try {
                  stb_number = channel.getInt("stb_number");
                } catch (JSONException je) {
                  // Fallback to channel's id
                  stb_number = channel.getInt("id");
                }

                Channel c = new Channel(stb_number, channel.getString("name"));
                c.setId(channel.getInt("id"));
                // Radio entries take the small image instead of medium.
                c.setImageUrl(channel.getJSONObject("img").getString("small"));
                ppackage.getChannels().add(c);

                if (ppackage.getChannels().size() == MAX_CHANNELS) {
                  break;
                }
              }
            }

            // The count only rises on success, so if any package's details fail, the chooser never
            // replaces the error screen.
            mLoadedPackageDetails++;

            // With 3 packages, the chooser appears on the third successful response, whichever
            // package it belongs to.
            if (mLoadedPackageDetails >= mPackages.size()) {
              // All packages and channels loaded, proceed to choose package screen
              ChoosePackageFragment choosePackageFragment = ChoosePackageFragment.newInstance();
              FragmentManager fragmentManager = getSupportFragmentManager();
              FragmentTransaction ft = fragmentManager.beginTransaction();
              ft.replace(R.id.container, choosePackageFragment);
              ft.commitAllowingStateLoss();
            }
          } else {
            ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
            showErrorFragment(errorFragment);
            errorFragment.setButtonDefaultAction();
          }
        } catch (JSONException e) {
          Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
          ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
          showErrorFragment(errorFragment);
          errorFragment.setButtonDefaultAction();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
        ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
        showErrorFragment(errorFragment);
        errorFragment.setButtonDefaultAction();
      }
    });
  }

  /**
   * Reuses one fragment instance, so a later error overwrites the title and message of the one
   * already on screen.
   */
  private ErrorFragment getErrorFragment(String title, CharSequence message) {
    if (mErrorFragment == null) {
      mErrorFragment = ErrorFragment.newInstance(title, message);
    } else {
      mErrorFragment.setTitle(title);
      mErrorFragment.setMessage(message);
    }

    return mErrorFragment;
  }

  private void showErrorFragment(ErrorFragment errorFragment) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();
    ft.replace(R.id.container, errorFragment);
    ft.commitAllowingStateLoss();
    // Runs the replace immediately, so the fragment is already in the container before callers
    // call setButtonDefaultAction on it.
    fragmentManager.executePendingTransactions();
  }

  /**
   * Opens the details for the chosen package with package_id. The channel id and name, and the
   * video id, are forwarded only when positive.
   */
  public void onPackageSelected(Package ppackage) {
    Intent intent = new Intent(this, PackageDetailsActivity.class);
    intent.putExtra("package_id", ppackage.getId());
    // Optionally forward any selected channel and video id
    if (mSelectedChannelId > 0) {
      intent.putExtra(EXTRA_SELECTED_CHANNEL_ID, mSelectedChannelId);
      intent.putExtra(EXTRA_SELECTED_CHANNEL_NAME, mSelectedChannelName);
    }
    if (mSelectedVideoId > 0) {
      intent.putExtra(EXTRA_SELECTED_VIDEO_ID, mSelectedVideoId);
    }
    startActivity(intent);
  }

  public int getSelectedChannelId() {
    return mSelectedChannelId;
  }

  public int getSelectedVideoId() {
    return mSelectedVideoId;
  }
}
