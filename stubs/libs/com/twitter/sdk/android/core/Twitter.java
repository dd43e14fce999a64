/*
 * Stand-in for Twitter Kit, which no registry serves. It is a sign-in service, so it is not
 * rebuilt: initialize() keeps the context and nothing else happens.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
