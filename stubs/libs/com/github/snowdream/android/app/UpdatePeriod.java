/*
 * Stand-in for the snowdream auto-updater, which no registry serves. The app never starts it;
 * a check says plainly that this stand-in updates nothing.
 */
package com.github.snowdream.android.app;

public class UpdatePeriod {

    public UpdatePeriod(long period) {
    }
}
