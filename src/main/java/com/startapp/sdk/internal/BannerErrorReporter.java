package com.startapp.sdk.internal;

import android.util.Log;

import com.startapp.sdk.ads.banner.BannerListener;

/**
 * <p>Reports what a {@link BannerListener} threw to the log; never throws itself.</p>
 */
final class BannerErrorReporter {
	static final String TAG = "BannerListener";

	static void report(BannerListener bannerListener, Throwable throwable) {
		try {
			Log.e(TAG, "Banner listener " + bannerListener + " failed", throwable);
		} catch (Throwable ignored) {
			// The listener's toString() may throw too; reporting must not.
		}
	}
}
