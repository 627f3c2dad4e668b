/*
 * Bridges one network banner's listener events to two consumers: load success or failure goes to
 * the waterfall's load callback, while clicks and impressions go to whatever listener the holder
 * currently holds.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerAd;
import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerListener;
import com.unity3d.mediation.mediationadapter.errors.AdapterLoadError;
import com.unity3d.mediation.waterfallservice.NetworkAdLoadCallback;

public class BannerListenerAdapter implements IMediationBannerListener {
    public final BannerListenerHolder listenerHolder;
    public final NetworkAdLoadCallback<IMediationBannerAd> loadCallback;
    public final IMediationBannerAd bannerAd;
    
    public BannerListenerAdapter(BannerListenerHolder listenerHolder, NetworkAdLoadCallback<IMediationBannerAd> loadCallback, IMediationBannerAd bannerAd) {
        this.listenerHolder = listenerHolder;
        this.loadCallback = loadCallback;
        this.bannerAd = bannerAd;
    }

    @Override
    public void onFailed(AdapterLoadError adapterLoadError, String message) {
        this.loadCallback.onLoadFailed(adapterLoadError, message);
    }

    @Override
    public void onLoaded() {
        // Hands back the banner ad given at construction, so the load result is always that same
        // instance.
        this.loadCallback.onLoaded(this.bannerAd);
    }

    @Override
    public void onClicked() {
        // The holder's listener is read at call time, so a listener swapped in later receives the
        // event; a null listener there throws NullPointerException.
        this.listenerHolder.listener.onClicked();
    }

    @Override
    public void onImpression() {
        this.listenerHolder.listener.onImpression();
    }
}
