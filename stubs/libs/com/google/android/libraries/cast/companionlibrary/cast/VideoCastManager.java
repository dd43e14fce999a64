/*
 * Stand-in for the Cast Companion Library's VideoCastManager, which no registry serves. Cast
 * receivers are devices, so this stands in for one simulated receiver that is always in reach:
 * a route button connects to it, the media the app sends becomes its remote media, and the
 * controller screen shows that media's title.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.player.VideoCastControllerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VideoCastManager {

    private static VideoCastManager sInstance;

    private final Context mContext;
    private final CastConfiguration mConfiguration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VideoCastConsumer> mConsumers = new ArrayList<>();
    private int mUiCounter;
    private String mSessionId;
    private MediaInfo mRemoteMedia;

    private VideoCastManager(Context context, CastConfiguration configuration) {
        mContext = context.getApplicationContext();
        mConfiguration = configuration;
    }

    public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (sInstance == null) {
            sInstance = new VideoCastManager(context, configuration);
        }
        return sInstance;
    }

    public static VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return sInstance;
    }

    public void incrementUiCounter() {
        mUiCounter++;
    }

    public void decrementUiCounter() {
        mUiCounter--;
    }

    /**
     * The simulated receiver is always in reach.
     */
    public boolean isAnyRouteAvailable() {
        return true;
    }

    /**
     * Pressing the button connects to the simulated receiver.
     */
    public void addMediaRouterButton(MediaRouteButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
    }

    public void addVideoCastConsumer(final VideoCastConsumer consumer) {
        mConsumers.add(consumer);
        // The receiver is found right away, as a scan would find it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConsumers.contains(consumer)) {
                    consumer.onCastAvailabilityChanged(true);
                }
            }
        });
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    public boolean isConnected() {
        return mSessionId != null;
    }

    private void connect() {
        if (mSessionId != null) {
            return;
        }
        mSessionId = UUID.randomUUID().toString();
        for (VideoCastConsumer consumer : new ArrayList<>(mConsumers)) {
            consumer.onApplicationConnected(null, mSessionId, true);
        }
    }

    public void disconnect() {
        mSessionId = null;
        mRemoteMedia = null;
    }

    private void checkConnectivity() throws NoConnectionException {
        if (mSessionId == null) {
            throw new NoConnectionException();
        }
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mRemoteMedia != null;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mRemoteMedia;
    }

    /**
     * Loads the media on the receiver and opens the controller screen, which shows it.
     */
    public void startVideoCastControllerActivity(Context context, MediaInfo mediaInfo, int position, boolean shouldStart) {
        int status = CastStatusCodes.SUCCESS;
        if (mSessionId == null) {
            status = CastStatusCodes.FAILED;
        } else {
            mRemoteMedia = mediaInfo;
            MediaMetadata metadata = mediaInfo.getMetadata();
            Intent intent = new Intent(context, VideoCastControllerActivity.class);
            intent.putExtra(VideoCastControllerActivity.EXTRA_TITLE, metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : mediaInfo.getContentId());
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        for (VideoCastConsumer consumer : new ArrayList<>(mConsumers)) {
            consumer.onMediaLoadResult(status);
        }
    }
}
