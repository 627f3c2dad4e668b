package com.unity3d.mediation;

import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerAd;
import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerListener;
import com.unity3d.mediation.mediationadapter.errors.AdapterLoadError;
import com.unity3d.mediation.waterfallservice.NetworkAdLoadCallback;

public class BannerListenerAdapter implements IMediationBannerListener {
    public final BannerListenerHolder listenerWrapper;
    public final NetworkAdLoadCallback<IMediationBannerAd> loadCallback;
    public final IMediationBannerAd bannerAd;
    
    public BannerListenerAdapter(BannerListenerHolder listenerHolder, NetworkAdLoadCallback<IMediationBannerAd> loadCallback, IMediationBannerAd bannerAd) {
        this.listenerWrapper = listenerHolder;
        this.loadCallback = loadCallback;
        this.bannerAd = bannerAd;
    }

    @Override
    public void onFailed(AdapterLoadError adapterLoadError, String message) {
        this.loadCallback.onLoadFailed(adapterLoadError, message);
    }

    @Override
    public void onLoaded() {
        this.loadCallback.onLoaded(this.bannerAd);
    }

    @Override
    public void onClicked() {
        ((BannerAdView.BannerEventListener) this.listenerWrapper.listener).onClicked();
    }

    @Override
    public void onImpression() {
        ((BannerAdView.BannerEventListener) this.listenerWrapper.listener).onImpression();
    }
}
