package com.ixnenex.singandrecord.main;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The banner host: the ad SDK stand-ins serve no ads, so this is a plain empty FrameLayout that
 * shows nothing. MainActivity places it and shows or hides it.
 */
public class AdsBannerView extends FrameLayout {

	/**
	 * The ad settings are taken so callers build it the same way with or without ads; none of them
	 * is used.
	 */
	public AdsBannerView(Context context, boolean showBannerAds, String admobAdUnitId, int smaatoPublisherId,
			int smaatoAdspaceId, String bannerTypes, boolean enableCustomAds) {
		super(context);
	}

	/**
	 * Nothing is loaded, so there is nothing to release.
	 */
	public void destroy() {
	}

	/**
	 * No banner to rotate to.
	 */
	public void rotateCheckingCondition(boolean nextPage) {
	}
}
