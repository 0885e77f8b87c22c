/*
 * Static helpers that each wrap one Android platform call: they create builders for media-metrics
 * playback events, build a codec performance point, and read or set properties on an AppBarLayout.
 * No state is kept, so the methods can be called in any order.
 */
package com.google.android.gms.internal.ads;

import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

import com.google.android.material.appbar.AppBarLayout;

public final class zzg$$ExternalSyntheticApiModelOutline0 {
    public static void m_6() {
    }

    public static void m$1() {
    }

    /**
     * Width, height and frame rate go to the platform constructor unchanged.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static NetworkEvent.Builder m() {
        return new NetworkEvent.Builder();
    }

    public static PlaybackErrorEvent.Builder m_3() {
        return new PlaybackErrorEvent.Builder();
    }

    public static PlaybackMetrics.Builder m_4() {
        return new PlaybackMetrics.Builder();
    }

    public static PlaybackStateEvent.Builder m_5() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The track type is the only value the builder is created with.
     */
    public static TrackChangeEvent.Builder m(int trackType) {
        return new TrackChangeEvent.Builder(trackType);
    }

    /**
     * View.getForeground returns null when no foreground drawable is set.
     */
    public static Drawable m(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    /**
     * Marks the layout as a keyboard navigation cluster, so keyboard focus can jump to it as one
     * group.
     */
    public static void m(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }
}
