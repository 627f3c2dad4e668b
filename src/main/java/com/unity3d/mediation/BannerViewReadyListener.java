/*
 * Reacts to a network's report that a banner view is ready or unavailable for one BannerAdView.
 * Readiness work moves onto the ad view's executor, which updates state, load time, reload
 * scheduling, request id and refresh count and then releases the load latch. The view itself is
 * attached on the main thread through mainThreadExecutor, where visibility tracking and the app
 * listener callbacks run. Failures from either path go to the ad view's handleLoadFailure with the
 * load parameters captured at construction.
 */
package com.unity3d.mediation;

import android.os.SystemClock;
import android.view.View;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerAd;
import com.unity3d.mediation.tracking.WaterfallInfo;
import com.unity3d.mediation.utilities.VisibilityTracker;
import com.unity3d.mediation.waterfallservice.WaterfallRequest;

public class BannerViewReadyListener implements IMediationBannerAd.OnBannerViewReadyListener {
    public final BannerAdView bannerAdView;
    public final WaterfallRequest waterfall;
    public final Sdk.ConfigurationResponse configuration;
    public final AdUnitRequest loadContext;
    public final WaterfallInfo trackingData;
    public final long refreshIntervalMillis;
    public final int refreshCount;
    public final String requestId;

    public BannerViewReadyListener(BannerAdView bannerAdView,
                                   WaterfallRequest waterfall, Sdk.ConfigurationResponse configuration,
                                   AdUnitRequest loadContext, WaterfallInfo trackingData,
                                   long refreshIntervalMillis, int refreshCount, String requestId) {
        this.bannerAdView = bannerAdView;
        this.waterfall = waterfall;
        this.configuration = configuration;
        this.loadContext = loadContext;
        this.trackingData = trackingData;
        this.refreshIntervalMillis = refreshIntervalMillis;
        this.refreshCount = refreshCount;
        this.requestId = requestId;
    }

    @Override
    public void onBannerViewReady(View view) {
        // Work is submitted to the ad view's executor instead of running on the network's calling
        // thread, and the constructor-captured values are passed so the handler uses this
        // request's data.
        this.bannerAdView.executor.submit(() ->
                handleBannerViewReady(view, waterfall, configuration,
                        loadContext, trackingData,
                        refreshIntervalMillis, refreshCount, requestId));
    }

    @Override
    public void onFailedToGetBannerView() {
        // An unavailable view is reported as NETWORK_ERROR, with the refresh interval and count
        // passed along unchanged.
        this.bannerAdView.handleLoadFailure(waterfall, configuration, loadContext, trackingData,
                refreshIntervalMillis, refreshCount, LoadError.NETWORK_ERROR,
                "banner view is not available");

    }

    private void handleBannerViewReady(View view, WaterfallRequest waterfall, Sdk.ConfigurationResponse configuration, AdUnitRequest loadContext, WaterfallInfo trackingData, long refreshIntervalMillis, int refreshCount, String requestId) {
        // Only LOADING becomes LOADED; any other current state is left untouched.
        if (this.bannerAdView.adStateHolder.getState() == AdState.LOADING) {
            this.bannerAdView.adStateHolder.setState(AdState.LOADED);
        }

        // Adding a view touches the UI, so display is posted to the main thread; it runs
        // asynchronously, so the steps below can finish before the view is attached.
        this.bannerAdView.mainThreadExecutor.post(() -> displayBannerView(view, waterfall, configuration, loadContext, trackingData, refreshIntervalMillis, refreshCount));

        this.bannerAdView.loadedAtMillis = SystemClock.elapsedRealtime();

        // A refresh interval of zero or less disables refresh, so no timer is created or
        // scheduled.
        if (refreshIntervalMillis > 0) {
            // Schedule the next refresh of the banner.
            Runnable reload = () -> this.bannerAdView.refreshAd(waterfall, configuration,
                    loadContext, trackingData, refreshIntervalMillis);
            // The timer is created once per ad view and reused, so its reload Runnable keeps the
            // waterfall, configuration and interval from the first load that created it; later
            // loads only reschedule it.
            if (this.bannerAdView.reloadTimer == null) {
                this.bannerAdView.reloadTimer = new BannerReloadTimer(this.bannerAdView.lifecycleTracker, reload);
            }
            // scheduleReload replaces any pending reload and posts only while the lifecycle
            // tracker reports RESUMED.
            this.bannerAdView.reloadTimer.scheduleReload(refreshIntervalMillis);
        }

        this.bannerAdView.requestId.set(requestId);
        this.bannerAdView.refreshCount.set(refreshCount);

        // Releasing the latch signals that this load finished, which can happen before the view is
        // on screen.
        this.bannerAdView.loadLatch.countDown();
    }

    private void displayBannerView(View view, WaterfallRequest waterfall, Sdk.ConfigurationResponse configuration, AdUnitRequest loadContext, WaterfallInfo trackingData, long refreshIntervalMillis, int refreshCount) {
        VisibilityTracker visibilityTracker = new VisibilityTracker(view);

        // Visibility tracking follows window attachment: it starts on attach and stops on detach.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                visibilityTracker.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                visibilityTracker.stop();
            }
        });
        // Storing the tracker on the ad view replaces the one from any previous load.
        this.bannerAdView.visibilityTracker.set(visibilityTracker);

        try {
            // If addView throws, the failure is reported and the app listener is not told the ad
            // loaded.
            this.bannerAdView.addView(view);
        } catch (Exception e) {
            this.bannerAdView.handleLoadFailure(waterfall, configuration, loadContext,
                    trackingData, refreshIntervalMillis, refreshCount, LoadError.UNKNOWN,
                    e.getMessage());
            return;
        }

        IBannerAdViewListener listener = this.bannerAdView.listener;
        if (listener != null) {
            // A refresh count above 1 marks a refresh: count 1 calls onBannerAdViewLoaded, count 2
            // calls onBannerAdViewRefreshed with null for both extra arguments.
            if (refreshCount > 1) {
                listener.onBannerAdViewRefreshed(this.bannerAdView,
                        null,
                        null);
            } else {
                listener.onBannerAdViewLoaded(this.bannerAdView);
            }
        }

        // State becomes SHOWING only if the banner view is already attached; otherwise it stays as
        // the executor task set it.
        if (this.bannerAdView.isAttachedToWindow()) {
            this.bannerAdView.adStateHolder.setState(AdState.SHOWING);
        }
    }
}
