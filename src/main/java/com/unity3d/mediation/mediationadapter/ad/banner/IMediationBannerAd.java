package com.unity3d.mediation.mediationadapter.ad.banner;

import android.view.View;

/**
 * A banner ad that an adapter created.
 */
public interface IMediationBannerAd {
    /**
     * Hears the view of a loaded banner.
     */
    interface OnBannerViewReadyListener {
        /**
         * Called with the banner's view.
         *
         * @param view The view to display.
         */
        void onBannerViewReady(View view);

        /**
         * Called when the banner has no view to give.
         */
        void onFailedToGetBannerView();
    }

    /**
     * Loads the banner.
     *
     * @param listener Hears how the load ended, and later the clicks and impressions.
     */
    void load(IMediationBannerListener listener);

    /**
     * Hands the loaded banner's view to the listener.
     *
     * @param listener Hears the view.
     */
    void getView(OnBannerViewReadyListener listener);

    /**
     * Releases the banner.
     */
    void destroy();

    /**
     * The ad network's own id of the ad source that filled the banner.
     *
     * @return The ad source instance.
     */
    String getAdSourceInstance();
}
