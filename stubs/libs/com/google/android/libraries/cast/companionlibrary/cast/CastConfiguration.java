/*
 * Stand-in for the Cast Companion Library, which no registry serves: the receiver's
 * application id, as the app configures it.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

    private final String mApplicationId;

    private CastConfiguration(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public static class Builder {

        private final String mApplicationId;

        public Builder(String applicationId) {
            mApplicationId = applicationId;
        }

        public CastConfiguration build() {
            return new CastConfiguration(mApplicationId);
        }
    }
}
