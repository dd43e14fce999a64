/*
 * Stand-in for the snowdream auto-updater, which no registry serves. The app never starts it;
 * a check says plainly that this stand-in updates nothing.
 */
package com.github.snowdream.android.app;

import android.content.Context;

public abstract class AbstractUpdateListener {

    public void onStart() {
    }

    public void onFinish() {
    }

    public abstract void onShowUpdateUI(UpdateInfo info);

    public abstract void onShowNoUpdateUI();

    public abstract void onShowUpdateProgressUI(UpdateInfo info, DownloadTask task, int progress);

    public abstract void ExitApp();

    public Context getContext() {
        return null;
    }

    public String getUpdateTips(UpdateInfo info) {
        throw new UnsupportedOperationException("The updater stand-in has no updates");
    }

    public void informUpdate(UpdateInfo info) {
        throw new UnsupportedOperationException("The updater stand-in has no updates");
    }

    public void informSkip(UpdateInfo info) {
        throw new UnsupportedOperationException("The updater stand-in has no updates");
    }
}
