package com.unity3d.mediation;

import com.unity3d.mediation.errors.LoadError;

/**
 * Hears what happens to a banner ad view, on the main thread.
 */
public interface IBannerAdViewListener {
    /** @param bannerAdView The view whose banner loaded and is displayed. */
    void onBannerAdViewLoaded(BannerAdView bannerAdView);

    /**
     * Called after each refresh.
     *
     * @param bannerAdView The view.
     * @param error        Null when the new banner is displayed; else why the refresh failed.
     * @param message      Null, or what went wrong.
     */
    void onBannerAdViewRefreshed(BannerAdView bannerAdView, LoadError error, String message);

    /**
     * @param bannerAdView The view whose banner failed to load.
     * @param error        The error.
     * @param message      What went wrong.
     */
    void onBannerAdViewFailedLoad(BannerAdView bannerAdView, LoadError error, String message);

    /** @param bannerAdView The view whose banner was clicked. */
    void onBannerAdViewClicked(BannerAdView bannerAdView);
}
