/*
 * Keeps one process-wide count of playback seconds and sends it through a DeviceNotifier every ten
 * minutes while the timer runs. start records the start time and schedules a repeating Timer task.
 * Each tick adds the elapsed seconds, takes and zeroes the total, and sends it. stop cancels the
 * timer and adds the time since the last tick, which stays in the counter until the next send or
 * read.
 */
package com.raltatia.ui.notify;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PlaybackTimer {
  private static final String TAG = PlaybackTimer.class.getName();

  private final long PERIOD = 1000 * 60 * 10; // 10 minutes
  private static PlaybackTimer mInstance;
  private DeviceNotifier mDeviceNotifier;

  private Timer mTimer;
  private long mPlaybackTime = 0; // Keep playback time in seconds
  private long mPreviousTime; // Last update timestamp in milliseconds

  private PlaybackTimer(Context context) {
    mDeviceNotifier = new DeviceNotifier(context);
  }

  /**
   * The first caller's context builds the instance and its DeviceNotifier; contexts passed on
   * later calls are ignored.
   */
  public static synchronized PlaybackTimer getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new PlaybackTimer(context);
    }

    return mInstance;
  }

  public DeviceNotifier getDeviceNotifier() {
    return mDeviceNotifier;
  }

  public void start() {
    Log.d(TAG, "Playback timer start called");

    // A repeated start keeps the running timer and its start time, so no span is counted twice.
    if (mTimer != null) {
      Log.d(TAG, "... but timer was already started");
      return;
    }

    mPreviousTime = SystemClock.elapsedRealtime();
    mTimer = new Timer();
    // The first tick comes one full period after start and then every ten minutes, always on the
    // Timer's own thread.
    mTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        Log.e(TAG, "Playback timer tick");
        updatePlaybackTime();

        // Send playback time progress to server and reset counter
        long playbackTime = getAndResetPlaybacktime();
        mDeviceNotifier.sendNotification(playbackTime);
      }
    }, PERIOD, PERIOD);
  }

  public void stop() {
    Log.d(TAG, "Playback timer stop called");

    if (mTimer == null) {
      Log.d(TAG, "... but no timer was previously started");
      return;
    }

    mTimer.cancel();
    mTimer.purge();
    mTimer = null;

    updatePlaybackTime();
  }

  /**
   * Synchronized together with getAndResetPlaybacktime, because the Timer thread and the caller of
   * stop both reach these fields.
   */
  private synchronized void updatePlaybackTime() {
    long currentTime = SystemClock.elapsedRealtime();
    // Counts whole seconds only: 1500 ms adds 1, and the 500 ms remainder is dropped because
    // mPreviousTime moves to the current time.
    long delta = (currentTime - mPreviousTime) / 1000;

    mPreviousTime = currentTime;
    mPlaybackTime += delta;
  }

  public synchronized long getAndResetPlaybacktime() {
    long playbackTime = mPlaybackTime;
    mPlaybackTime = 0;

    return playbackTime;
  }
}
