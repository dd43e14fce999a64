/*
 * Part of the device stand-in: Google Play services, which a TV with Cast has installed and up to
 * date. Robolectric's device has no Play services package, so the check would report them missing.
 */
package com.raltatia.stubs.device;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class PlayServices {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Always SUCCESS whatever minApkVersion; the library checks the installed version.
        return ConnectionResult.SUCCESS;
    }
}
