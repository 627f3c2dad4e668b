package com.unity3d.mediation;

/**
 * Holds the banner view's listener of its ad's clicks and impressions.
 */
public class BannerListenerHolder {
    /**
     * The listener.
     */
    public final BannerAdView.BannerEventListener listener;

    /**
     * @param listener The listener.
     */
    public BannerListenerHolder(BannerAdView.BannerEventListener listener) {
        this.listener = listener;
    }
}
