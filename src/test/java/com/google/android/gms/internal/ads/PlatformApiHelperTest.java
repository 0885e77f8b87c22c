/*
 * Runs under Robolectric and asserts that values from the statically imported helpers behave as
 * their platform types promise: PerformancePoint coverage, builders whose build returns non-null,
 * and an AppBarLayout whose foreground and keyboard-navigation-cluster flag can be reached.
 */
package com.google.android.gms.internal.ads;

import static com.google.android.gms.internal.ads.zzg$$ExternalSyntheticApiModelOutline0.*;
import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint;
import android.media.metrics.TrackChangeEvent;

import com.google.android.material.appbar.AppBarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformApiHelperTest {
    @Test
    public void helpersReachThePlatformApis() {
        PerformancePoint fullHd = m(1920, 1080, 60);
        assertTrue(fullHd.covers(m(1280, 720, 30)));
        assertFalse(fullHd.covers(m(3840, 2160, 60)));

        assertNotNull(m().build());
        assertNotNull(m_3().setException(new IllegalStateException()).build());
        assertNotNull(m_4().build());
        assertNotNull(m_5().build());
        // Only this builder's result is checked beyond being non-null: the track type given to it
        // must come back unchanged.
        assertEquals(TrackChangeEvent.TRACK_TYPE_VIDEO, m(TrackChangeEvent.TRACK_TYPE_VIDEO).build().getTrackType());

        AppBarLayout appBar = new AppBarLayout(RuntimeEnvironment.getApplication());
        ColorDrawable foreground = new ColorDrawable();
        appBar.setForeground(foreground);
        // assertSame requires the very drawable set above, not an equal copy.
        assertSame(foreground, m(appBar));
        m(appBar, true);
        assertTrue(appBar.isKeyboardNavigationCluster());
    }
}
