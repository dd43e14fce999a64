/*
 * Drives the welcome screen through network state. Each onResume sends a playback-time
 * notification and registers a connectivity receiver; when online, it waits for application
 * settings and then either follows a saved history redirect or shows the welcome fragment. When
 * offline, it shows a connecting fragment and starts a 30 second timer that falls back to a
 * no-network fragment, and a reconnect cancels the timer and restores the welcome fragment. The
 * receiver and timer live only between onResume and onPause, and an inner listener turns the
 * stages of an update check into toasts and dialogs.
 */
package com.raltatia.ui.welcome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.github.snowdream.android.app.AbstractUpdateListener;
import com.github.snowdream.android.app.DownloadTask;
import com.github.snowdream.android.app.UpdateFormat;
import com.github.snowdream.android.app.UpdateInfo;
import com.github.snowdream.android.app.UpdateManager;
import com.github.snowdream.android.app.UpdateOptions;
import com.github.snowdream.android.app.UpdatePeriod;
import com.google.android.gms.tasks.Task;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.BaseActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnApplicationSettingsRetrieved;
import com.raltatia.ui.notify.PlaybackTimer;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {
	
	private static final String TAG = WelcomeActivity.class.getName();
	
    private Timer mConnectingToNetworkTimer;
    private BroadcastReceiver mConnectivityChangeReceiver;
    /**
     * True while the activity treats the network as lost. The receiver compares against it, so the
     * countdown starts once per loss and the welcome fragment is restored once per recovery.
     */
    private boolean mIsNetworkDisconnected = false;
    
    private Api mApi;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        
        // Obtained with the application context rather than the activity.
        mApi = Api.getInstance(getApplicationContext());
        
        Log.d(TAG, "Skipping subscribing with FCM servers because radio module is disabled");
        
    }
    
    private static void onSubscribeTopicComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            Log.i(TAG, "FCM: subscribed to topic /topics/radio");
        } else {
            Log.e(TAG, "FCM: subscribtion to topic /topics/radio failed", task.getException());
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        PlaybackTimer playbackTimer = PlaybackTimer.getInstance(this);
        // getAndResetPlaybacktime both reads and clears the accumulated time, so the same time is
        // not sent again on the next resume.
        playbackTimer.getDeviceNotifier().sendNotification(playbackTimer.getAndResetPlaybacktime());
        
        mConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Only CONNECTIVITY_ACTION is registered below, so any other action is just
                // logged.
                if (action.compareTo(ConnectivityManager.CONNECTIVITY_ACTION) == 0) {
                    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                        // Got network connected. Cancel countdown timer - recovery succeeded
                        Log.d(TAG, "Got network isConnected()");
                        
                        // The welcome fragment is restored only on a change from lost to
                        // connected; repeated connected broadcasts leave the current screen alone.
                        if (mIsNetworkDisconnected) {
                            cancelConnectingToNetworkTimer();
                            
                            // Re-init default screen
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.container, WelcomeFragment.newInstance());
                            ft.commitAllowingStateLoss();
                        }
                        
                        mIsNetworkDisconnected = false;
                    } else if (activeNetwork == null || activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                        // When the extra is missing, the default of true treats the disconnect as
                        // total.
                        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);

                        if (noConnectivity) {
                            // Got network disconnect and there is no other connection available. Start countdown timer
                            Log.d(TAG, "Got network disconnect and there is no other connection available");

                            // Only the first total disconnect starts the countdown; later ones
                            // while the flag is set do not restart the 30 second timer.
                            if (!mIsNetworkDisconnected) {
                                // Start countdown timer
                                showConnectingToNetwork();
                            }
                            mIsNetworkDisconnected = true;
                        } else {
                            // Got network disconnect, but we still have connectivity.
                            Log.d(TAG, "Got network disconnect, but we still have connectivity");
                        }
                    } else {
                        // States such as SUSPENDED or DISCONNECTING leave both the flag and the
                        // screen unchanged.
                        Log.d(TAG, "Ignoring network info state: " + activeNetwork.getState().toString());
                    }
                } else {
                    Log.e(TAG, "Unknown intent action: " + intent.getAction());
                }
            }
        };
        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Current connectivity is checked directly instead of waiting for a broadcast.
        if (Utils.isNetworkConnected(this)) {
            MyApplication application = (MyApplication) getApplication();
            application.processSettings(new OnApplicationSettingsRetrieved() {
                @Override
                public void onApplicationSettingsRetrieved(MyApplication application) {
                    // The redirect is read first and the history is then cleared, so a saved entry
                    // is followed at most once; the welcome fragment is added only when no
                    // redirect happened.
                    boolean redirected = History.getInstance(WelcomeActivity.this).redirectHistory();
                    History.getInstance(WelcomeActivity.this).clearHistory();

                    if (!redirected) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.container, WelcomeFragment.newInstance());
                        ft.commitAllowingStateLoss();
                    }
                }
            });
        } else {
            // Setting the flag before the countdown starts means a later connected broadcast will
            // cancel the countdown and restore the welcome fragment.
            mIsNetworkDisconnected = true;
            showConnectingToNetwork();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Stops a pending no-network fallback so it cannot fire while paused. The receiver
        // reference is nulled so a second onPause does not unregister it twice.
        cancelConnectingToNetworkTimer();
        
        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
        }
    }
    
    private void cancelConnectingToNetworkTimer() {
        // cancel stops future runs, purge drops cancelled tasks from the queue, and nulling the
        // field marks that no countdown is pending.
        if (mConnectingToNetworkTimer != null) {
            mConnectingToNetworkTimer.cancel();
            mConnectingToNetworkTimer.purge();
            mConnectingToNetworkTimer = null;
        }
    }
    
    private void showConnectingToNetwork() {
        // Cancelling first keeps at most one countdown pending even if this is called repeatedly.
        cancelConnectingToNetworkTimer();

        mConnectingToNetworkTimer = new Timer();
        // 1000 * 30 milliseconds is 30 seconds; unless a reconnect or onPause cancels it first,
        // the task replaces the container with the no-network fragment.
        mConnectingToNetworkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Connecting to network expired ...");
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container, NoNetworkFragment.newInstance());
                ft.commitAllowingStateLoss();
            }
        }, 1000 * 30);

        // The connecting fragment is shown immediately while the countdown runs.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, ConnectingFragment.newInstance());
        ft.commitAllowingStateLoss();
    }
    
    private void setupAutoUpdater() {
        // Builds the check options, including package-name checking, and starts the check with an
        // AutoUpdateListener receiving each stage.
        UpdateOptions options = new UpdateOptions.Builder(WelcomeActivity.this)
				.checkUrl("https://updates.example/api/8/android-stb/update")
				.updateFormat(UpdateFormat.JSON)
				.updatePeriod(new UpdatePeriod(0))
                .checkPackageName(true)

				.build();
        
        new UpdateManager(WelcomeActivity.this).check(WelcomeActivity.this, options, new AutoUpdateListener());
    }
    
    /**
     * Keeps the checking toast and the download progress dialog in fields so later callbacks can
     * cancel or update the same objects.
     */
    private class AutoUpdateListener
	extends AbstractUpdateListener {

    	private Toast toast = null;
    	private ProgressDialog progressDialog = null;
    	
		@Override
		public void onStart() {
			// With no context nothing is shown; otherwise the checking toast is kept so an update
			// prompt can cancel it.
			Context context = getContext();
			if ( context != null ) {
				// start to check update
				final int duration = Toast.LENGTH_SHORT;
				toast = Toast.makeText(context, R.string.autoupdate_checking, duration);
				toast.show();
			}
		}
		
		@Override
		public void onShowUpdateUI(final UpdateInfo info) {		
			// A null info shows nothing. The checking toast is cancelled first, and the dialog
			// cannot be cancelled, so the user must choose confirm, which calls informUpdate, or
			// skip, which calls informSkip with null.
			if ( null == info ) {
				return;
			}
					
			Context context = getContext();
			if ( context != null ) {
				if ( toast != null ) {
					toast.cancel();
					toast = null;
				}
				
				new AlertDialog.Builder(context)
				.setTitle(context.getText(R.string.autoupdate_update_tips))
				.setMessage(getUpdateTips(info))
				.setPositiveButton(context.getText(R.string.autoupdate_confirm), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						informUpdate(info);
					}
	
				})
				.setNeutralButton(context.getText(R.string.autoupdate_skip), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						informSkip(null);
					}
	
				}).setCancelable(false).create().show();
			}
		}

		@Override
		public void onShowNoUpdateUI() {	
			Context context = getContext();
			if ( context != null ) {
				final int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, R.string.autoupdate_no_update, duration);
				toast.show();
			}
		}

		@Override
		public void onShowUpdateProgressUI(final UpdateInfo info, final DownloadTask task, final int progress) {
			Context context = getContext();
			if ( (context != null) && (task != null) && (info != null) ) {
				// The dialog is created and shown on the first progress callback and only updated
				// after that; it is dismissed once progress reaches 100. A null context, task or
				// info ignores the callback.
				if ( progressDialog == null ) {
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(WelcomeActivity.this.getString(R.string.downloading_please_wait));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setCancelable(false);
					progressDialog.setProgress(progress);
					progressDialog.show();
				}else{
					progressDialog.setProgress(progress);
					if ( progress >= 100 ) {
						progressDialog.dismiss();
					}
				}
			}
		}
    	
		@Override
		public void ExitApp() {
			// Dismisses the progress dialog when one was created.
			if ( progressDialog != null ) {
				progressDialog.dismiss();
			}
		}		
		
		@Override
		public void onFinish() {

		}
		
    }
    
}
