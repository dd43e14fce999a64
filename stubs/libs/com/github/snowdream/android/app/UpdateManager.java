/*
 * Stand-in for the snowdream auto-updater, which no registry serves. The app never starts it;
 * a check says plainly that this stand-in updates nothing.
 */
package com.github.snowdream.android.app;

import android.content.Context;

public class UpdateManager {

    public UpdateManager(Context context) {
    }

    public void check(Context context, UpdateOptions options, AbstractUpdateListener listener) {
        throw new UnsupportedOperationException("The updater stand-in does not check " + options.getCheckUrl());
    }
}
