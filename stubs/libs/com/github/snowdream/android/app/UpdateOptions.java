/*
 * Stand-in for the snowdream auto-updater, which no registry serves. The app never starts it;
 * a check says plainly that this stand-in updates nothing.
 */
package com.github.snowdream.android.app;

import android.content.Context;

public class UpdateOptions {

    private final String mCheckUrl;

    private UpdateOptions(Builder builder) {
        mCheckUrl = builder.mCheckUrl;
    }

    public String getCheckUrl() {
        return mCheckUrl;
    }

    public static class Builder {

        private String mCheckUrl;

        public Builder(Context context) {
        }

        public Builder checkUrl(String checkUrl) {
            mCheckUrl = checkUrl;
            return this;
        }

        public Builder updateFormat(UpdateFormat format) {
            return this;
        }

        public Builder updatePeriod(UpdatePeriod period) {
            return this;
        }

        public Builder checkPackageName(boolean check) {
            return this;
        }

        public UpdateOptions build() {
            return new UpdateOptions(this);
        }
    }
}
