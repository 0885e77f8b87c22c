package com.startapp.sdk.internal;

import android.content.Context;
import android.view.View;

import com.startapp.sdk.ads.banner.BannerListener;

/**
 * <p>A task dedicated to report an impression of a banner ad to its {@link BannerListener}.</p>
 */
public final class BannerImpressionTask implements Runnable {
	/**
	 * The banner listener to report an impression to.
	 */
	public final BannerListener bannerListener;

	/**
	 * The banner view to report an impression of.
	 */
	public final View view;

	/**
	 * Creates a new instance of a banner impression task.
	 * @param bannerListener    The {@link BannerListener} to report an impression to.
	 * @param view              The banner view to report an impression of.
	 * @param context           The context of the caller; not used.
	 */
	public BannerImpressionTask(BannerListener bannerListener, View view,Context context){
		// The context is dropped; only the listener and view are kept.
		this.bannerListener = bannerListener;
		this.view = view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		// Catching Throwable also covers Errors and the NullPointerException a null listener would
		// cause.
		try {
			// Each run reports another impression; nothing stops repeats.
			bannerListener.onImpression(view);
		} catch (Throwable throwable) {
			// Errors thrown by the listener are reported instead of propagated.
			BannerErrorReporter.report(bannerListener, throwable);
		}
	}
}
