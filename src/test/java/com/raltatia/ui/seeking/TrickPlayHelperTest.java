/*
 * Checks that TrickPlayHelper, given no index URL or one that is not a BIF index, reports ready on
 * the main looper with evenly spaced plain positions.
 */
package com.raltatia.ui.seeking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.raltatia.ui.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Trick play without thumbnails: the time bar and buttons still get positions to step through. */
public class TrickPlayHelperTest extends AppTestCase {

    @Test
    public void withoutAnIndexOrWithOneThatIsNoBifItIsReadyOnTheMainThreadWithPlainPositions() {
        // No URL, and the URL the player derives from a stream that is not named playlist.m3u8.
        for (String url : new String[]{null, backend.url("/media/live/2/playlist.m3u8?window=30")}) {
            List<Looper> readyOn = new ArrayList<>();
            // The span is 0 to 60000 ms. The ready callback records the looper it ran on.
            TrickPlayHelper helper = new TrickPlayHelper(app, url, 0, 60000, ready -> readyOn.add(Looper.myLooper()));
            assertTrue(helper.isStarted());
            waitFor("ready", () -> !readyOn.isEmpty());

            assertSame(Looper.getMainLooper(), readyOn.get(0));
            assertFalse(helper.isAdvanced());
            assertTrue(helper.isInitialised());
            // Seven positions over 60 s are 0, 10000, up to 60000. A time of 25000 falls into slot
            // 2, and choosing slot 2 seeks to 20000.
            assertEquals(7, helper.getThumbs().size());
            assertEquals(2, helper.getThumbPositionForTime(25000));
            helper.setCurrentPosition(2);
            assertEquals(20000, helper.getSeekingPosition());
        }
    }
}
