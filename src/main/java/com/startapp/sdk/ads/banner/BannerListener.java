package com.startapp.sdk.ads.banner;

import android.view.View;

/**
 * <p>Implemented by the app to hear of its banner ads.</p>
 */
public interface BannerListener {
	/**
	 * Called when the banner has made an impression.
	 * @param view The banner view.
	 */
	void onImpression(View view);
}
