/*
 * Part of the device stand-in: the TV's own setting that windows start out of touch mode, as a TV
 * (no touch screen) configures config_defaultInTouchMode. Robolectric's framework resources are a
 * phone's, so a view that asks before it is on screen would think it is in touch mode and refuse
 * focus.
 */
package com.raltatia.stubs.device;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Resources.class)
public class TvResources extends ShadowResources {

    @RealObject
    private Resources mResources;

    private static final int CONFIG_DEFAULT_IN_TOUCH_MODE = Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android");

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == CONFIG_DEFAULT_IN_TOUCH_MODE) {
            return false;
        }
        // Every other id goes to the real Resources.getBoolean, so only the touch-mode setting
        // differs from Robolectric's framework.
        return Shadow.directlyOn(mResources, Resources.class, "getBoolean", ClassParameter.from(int.class, id));
    }
}
