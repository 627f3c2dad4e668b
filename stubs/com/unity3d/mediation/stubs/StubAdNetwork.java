/*
 * STAND-IN for an ad network and its adapter (not part of the SDK). It implements the SDK's adapter
 * API for one network: it initializes (or fails to, when its init parameter "init" is "fail"), gives
 * a header-bidding token (unless told not to answer), loads ads (and fails with NO_FILL when the line
 * item's parameter "fill" is "false") and shows them (failing when "show" is "fail"), calling the
 * listeners as a network would: shown, impression, click, reward, close. A banner gives a plain View,
 * a solid blue block of a banner's 320x50 dp standing in for the creative (one that already has a
 * parent, which can't be displayed, when "view" is "attached").
 */
package com.unity3d.mediation.stubs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.mediation.mediationadapter.AdUnitFormat;
import com.unity3d.mediation.mediationadapter.IHeaderBiddingTokenFetchListener;
import com.unity3d.mediation.mediationadapter.IMediationInitializationAdapter;
import com.unity3d.mediation.mediationadapter.IMediationInitializationListener;
import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;
import com.unity3d.mediation.mediationadapter.ad.IMediationAdLoadListener;
import com.unity3d.mediation.mediationadapter.ad.IMediationAdShowListener;
import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerAd;
import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerAdapter;
import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerListener;
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialAd;
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialAdapter;
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialLoadListener;
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialShowListener;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationReward;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedAd;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedAdapter;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedLoadListener;
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedShowListener;
import com.unity3d.mediation.mediationadapter.errors.AdapterInitializationError;
import com.unity3d.mediation.mediationadapter.errors.AdapterLoadError;
import com.unity3d.mediation.mediationadapter.errors.AdapterShowError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class StubAdNetwork implements IMediationInitializationAdapter, IMediationInterstitialAdapter,
        IMediationRewardedAdapter, IMediationBannerAdapter {

    public final List<MediationAdapterConfiguration> initializations = new CopyOnWriteArrayList<>();
    public final AtomicInteger tokensGiven = new AtomicInteger();
    public final AtomicReference<Banner> lastBanner = new AtomicReference<>();
    /** Whether token requests are answered; when not, the SDK's timeout ends them. */
    public volatile boolean answerTokens = true;
    /** Whether every load has no fill, whatever the line item says. */
    public volatile boolean noFill;

    @Override
    public void initialize(Context context, IMediationInitializationListener listener,
                           MediationAdapterConfiguration configuration) {
        initializations.add(configuration);
        if ("fail".equals(configuration.adapterParameters.get("init"))) {
            listener.onFailed(AdapterInitializationError.NETWORK_ERROR, "stand-in network refused to initialize");
        } else {
            listener.onInitialized();
        }
    }

    @Override
    public void getHeaderBiddingToken(Context context, AdUnitFormat format, IHeaderBiddingTokenFetchListener listener) {
        if (answerTokens) {
            listener.onHeaderBiddingTokenReceived("stub-token-" + format + "-" + tokensGiven.incrementAndGet());
        }
    }

    @Override
    public IMediationInterstitialAd createAd(Activity activity, MediationAdapterConfiguration configuration) {
        return new Interstitial(configuration);
    }

    @Override
    public IMediationRewardedAd createRewardedAd(Activity activity, MediationAdapterConfiguration configuration) {
        return new Rewarded(configuration);
    }

    private boolean load(MediationAdapterConfiguration configuration, IMediationAdLoadListener listener) {
        if (noFill || "false".equals(configuration.adapterParameters.get("fill"))) {
            listener.onFailed(AdapterLoadError.NO_FILL, "stand-in network has no fill");
            return false;
        }
        listener.onLoaded();
        return true;
    }

    private static void show(MediationAdapterConfiguration configuration, IMediationAdShowListener listener,
                             Runnable reward) {
        if ("fail".equals(configuration.adapterParameters.get("show"))) {
            listener.onFailed(AdapterShowError.AD_NETWORK_ERROR, "stand-in network failed to show");
            return;
        }
        listener.onShown();
        listener.onImpression();
        listener.onClicked();
        reward.run();
        listener.onClosed();
    }

    /** An interstitial ad of the stand-in network. */
    public class Interstitial implements IMediationInterstitialAd {
        final MediationAdapterConfiguration configuration;

        Interstitial(MediationAdapterConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public void load(IMediationInterstitialLoadListener listener) {
            StubAdNetwork.this.load(configuration, listener);
        }

        @Override
        public void show(Activity activity, IMediationInterstitialShowListener listener) {
            StubAdNetwork.show(configuration, listener, () -> { });
        }

        @Override
        public String getAdSourceInstance() {
            return "stub-instance";
        }
    }

    /** A rewarded ad of the stand-in network; it rewards "coins", as many as its "reward" parameter says. */
    public class Rewarded implements IMediationRewardedAd {
        final MediationAdapterConfiguration configuration;

        Rewarded(MediationAdapterConfiguration configuration) {
            this.configuration = configuration;
        }

        @Override
        public void load(IMediationRewardedLoadListener listener) {
            StubAdNetwork.this.load(configuration, listener);
        }

        @Override
        public void show(Activity activity, IMediationRewardedShowListener listener) {
            String amount = configuration.adapterParameters.getOrDefault("reward", "10");
            StubAdNetwork.show(configuration, listener, () -> listener.onUserRewarded(new IMediationReward() {
                @Override
                public String getType() {
                    return "coins";
                }

                @Override
                public String getAmount() {
                    return amount;
                }
            }));
        }

        @Override
        public String getAdSourceInstance() {
            return "stub-instance";
        }
    }

    /** A banner of the stand-in network: a plain View; it records an impression when handed over. */
    public class Banner implements IMediationBannerAd {
        final Activity activity;
        final MediationAdapterConfiguration configuration;
        IMediationBannerListener listener;
        public volatile boolean destroyed;

        Banner(Activity activity, MediationAdapterConfiguration configuration) {
            this.activity = activity;
            this.configuration = configuration;
        }

        @Override
        public void load(IMediationBannerListener listener) {
            this.listener = listener;
            if (StubAdNetwork.this.load(configuration, listener)) {
                lastBanner.set(this);
            }
        }

        @Override
        public void getView(OnBannerViewReadyListener viewListener) {
            View view = new View(activity);
            view.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
            float density = activity.getResources().getDisplayMetrics().density;
            view.setLayoutParams(new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density)));
            if ("attached".equals(configuration.adapterParameters.get("view"))) {
                new FrameLayout(activity).addView(view);
            }
            viewListener.onBannerViewReady(view);
            listener.onImpression();
        }

        /** The user clicks the banner. */
        public void click() {
            listener.onClicked();
        }

        @Override
        public void destroy() {
            destroyed = true;
        }

        @Override
        public String getAdSourceInstance() {
            return "stub-banner-instance";
        }
    }

    @Override
    public IMediationBannerAd createBannerAd(Activity activity, MediationAdapterConfiguration configuration) {
        return new Banner(activity, configuration);
    }
}
