package com.unity3d.mediation;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.unity3d.mediation.ad.AdSessionIds;
import com.unity3d.mediation.ad.AdStateException;
import com.unity3d.mediation.ad.AdStateHolder;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.AdUnitFormat;
import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerAd;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.ShowEventTracker;
import com.unity3d.mediation.tracking.TrackingClient;
import com.unity3d.mediation.tracking.WaterfallInfo;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;
import com.unity3d.mediation.utilities.VisibilityTracker;
import com.unity3d.mediation.waterfallservice.WaterfallRequest;
import com.unity3d.mediation.waterfallservice.WaterfallResult;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * A banner ad view: it loads a banner through the ad unit's waterfall, displays it, and refreshes it
 * at the interval the ad unit's configuration gives.
 */
public class BannerAdView extends FrameLayout {
    /**
     * requestId holds this until the first load; handleLoadFailure reports it in place of an
     * attempt id.
     */
    private static final String DEFAULT_UUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Hears the clicks and impressions of the displayed banner.
     */
    public interface BannerEventListener {
        /** Called when the banner is clicked. */
        void onClicked();

        /** Called when the banner records an impression. */
        void onImpression();
    }

    /** The app's activity. */
    public final Activity activity;
    /** The ad unit. */
    public final String adUnitId;
    /** Runs the loads. */
    public final ExecutorService executor;
    /** Receives the diagnostics events. */
    public final AdEventTracker eventTracker;
    /** Receives the tracking events. */
    public final ShowEventTracker showEventTracker;
    /** Fetches the header-bidding tokens. */
    public final TimeoutConfig timeoutConfig;
    /** The initialization service. */
    public final InitializationService initializationService;
    /** Fetches the ad unit's configuration. */
    public final ConfigurationFetcherInterface configurationFetcher;
    /** Runs the waterfall. */
    public final AdLoader adLoader;
    /** Runs the app's callbacks on the main thread. */
    public final MainThreadExecutor mainThreadExecutor;
    /** Follows the activity, so that the refresh pauses with it. */
    public final ActivityLifecycleTracker lifecycleTracker;
    /** The banner's state. */
    public final AdStateHolder adStateHolder;
    /** Gathers the impression data. */
    public final ImpressionData.Builder impressionData = new ImpressionData.Builder();
    /** The displayed banner. */
    public final AtomicReference<IMediationBannerAd> mediationAd = new AtomicReference<>();
    /** The line item of the displayed banner. */
    public final AtomicReference<WaterfallResult> lineItem = new AtomicReference<>();
    /** The id of the last load attempt. */
    public final AtomicReference<String> requestId = new AtomicReference<>(DEFAULT_UUID);
    /** How many times a banner was displayed; the first load counts 1. */
    public final AtomicInteger refreshCount = new AtomicInteger(0);
    /** When the last load attempt started. */
    public final AtomicLong loadStartMillis = new AtomicLong();
    /** Watches the displayed banner's view. */
    public final AtomicReference<VisibilityTracker> visibilityTracker = new AtomicReference<>();
    /** Hears this view's clicks and impressions. */
    public final BannerListenerHolder listenerHolder = new BannerListenerHolder(new BannerEventListener() {
        @Override
        public void onClicked() {
            reportClick();
        }

        @Override
        public void onImpression() {
            reportImpression();
        }
    });

    /** The app's listener; may be null. */
    public volatile IBannerAdViewListener listener;
    /** The refresh timer, made with the first banner that has a refresh interval. */
    public volatile BannerReloadTimer reloadTimer;
    /** When the displayed banner loaded. */
    public volatile long loadedAtMillis;
    /** Counted down when the current load ends. */
    public volatile CountDownLatch loadLatch = new CountDownLatch(1);
    /** Whether the ad unit reports impression data. */
    public volatile boolean impressionReportingEnabled;

    /**
     * Creates the view; the SDK must have been initialized with {@link UnityMediation#initialize}.
     *
     * @param activity The app's activity.
     * @param adUnitId The ad unit.
     */
    public BannerAdView(Activity activity, String adUnitId) {
        super(activity);
        // Used without a null check, so creating the view before initialization throws a
        // NullPointerException below.
        ConfigProvider services = ServiceContainer.INSTANCE;
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.executor = services.getExecutor();
        this.eventTracker = services.getAdTracker();
        this.showEventTracker = services.getShowEventTracker();
        // The adapter registry is also the TimeoutConfig that fetches header-bidding tokens for
        // each load.
        this.timeoutConfig = services.getAdapterRegistry();
        this.initializationService = services.getInitializationService();
        this.configurationFetcher = services.getConfigurationFetcher();
        this.adLoader = services.getAdLoader();
        this.mainThreadExecutor = services.getMainThreadExecutor();
        this.lifecycleTracker = new ActivityLifecycleTracker(services.getActivityHost(), activity);
        this.adStateHolder = new AdStateHolder(adUnitId);
        this.eventTracker.reportAdUnitCreated(initializationService.getMediationId(), AdUnitFormat2.AD_UNIT_FORMAT_BANNER,
                adUnitId, null);
    }

    /**
     * @param listener The app's listener.
     */
    public void setListener(IBannerAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Loads a banner in the background and displays it; the listener hears the result.
     */
    public void load() {
        try {
            // Throws while a load is running or a banner is showing; returning here leaves that
            // load, its id and its latch untouched.
            adStateHolder.startLoading();
        } catch (AdStateException e) {
            // Any state other than LOADING is reported as AD_UNIT_SHOWING.
            LoadError error = e.state == AdState.LOADING ? LoadError.AD_UNIT_LOADING : LoadError.AD_UNIT_SHOWING;
            notifyListener(l -> l.onBannerAdViewFailedLoad(this, error, e.reason));
            return;
        }
        // The attempt id, latch and start time are set before the submit, so the background load
        // and its failure report see this attempt's values.
        String attemptId = UUID.randomUUID().toString();
        requestId.set(attemptId);
        loadLatch = new CountDownLatch(1);
        loadStartMillis.set(AdSessionIds.elapsedRealtime());
        showEventTracker.onLoadCalled(initializationService.getMediationId(), adUnitId, attemptId, initializationService.getInstallationId());
        eventTracker.reportAdUnitLoad(initializationService.getMediationId(), AdUnitFormat2.AD_UNIT_FORMAT_BANNER, adUnitId, null);
        // The configuration fetch and the waterfall block, so they run on the executor rather than
        // on the caller's thread.
        executor.submit(() -> loadWaterfall(attemptId));
    }

    private void loadWaterfall(String attemptId) {
        try {
            // A missing scrub_pii preference counts as false; the banner passes no load
            // parameters.
            AdUnitRequest<IMediationBannerAd> request = new AdUnitRequest<>(AdUnitFormat2.AD_UNIT_FORMAT_BANNER,
                    initializationService.getMediationId(), adUnitId, activity.getPackageName(),
                    DataPrivacy.getConsents(activity),
                    activity.getSharedPreferences(DataPrivacy.PREFERENCES, Context.MODE_PRIVATE)
                            .getBoolean("scrub_pii", false),
                    null, new BannerAdProvider(activity, listenerHolder));
            // The token fetch is evaluated first as an argument, so the configuration request
            // waits up to the token timeout.
            Sdk.ConfigurationResponse configuration = configurationFetcher.fetchConfiguration(request, attemptId,
                    timeoutConfig.getInstantiationEntries(initializationService.getMediationId(), adUnitId, AdUnitFormat.BANNER),
                    initializationService.getInstallationId());
            impressionReportingEnabled = configuration.getEnableImpressionReporting();
            // The interval is converted from seconds to milliseconds: 30 becomes 30000. A count of
            // 1 marks the first load.
            runWaterfall(new ConfigurationConverter(configuration).convert(), configuration, request,
                    new WaterfallInfo(configuration), configuration.getAdUnit().getRefreshIntervalSeconds() * 1000L,
                    1, attemptId);
        } catch (MediationException e) {
            // Without a configuration there is no waterfall; count 1 makes this a first-load
            // failure, which resets the state to UNLOADED.
            handleLoadFailure(null, null, null, null, 0, 1, e.loadError, e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void runWaterfall(WaterfallRequest waterfall, Sdk.ConfigurationResponse configuration,
                              AdUnitRequest loadContext, WaterfallInfo trackingData, long refreshIntervalMillis,
                              int count, String attemptId) {
        adLoader.load(waterfall, new LoadCallback<IMediationBannerAd>() {
            @Override
            public void onLoaded(IMediationBannerAd ad, WaterfallResult result) {
                // getAndSet swaps atomically, so only one caller gets the previous banner to
                // destroy.
                IMediationBannerAd previous = mediationAd.getAndSet(ad);
                if (previous != null) {
                    // The new banner replaces the displayed one.
                    mainThreadExecutor.post(BannerAdView.this::removeAllViews);
                    previous.destroy();
                }
                lineItem.set(result);
                // The builder is shared and overwritten per loaded banner; reportImpression builds
                // from whatever was set last.
                impressionData.adUnitId = adUnitId;
                impressionData.adUnitName = configuration.getAdUnit().getAdUnitName();
                impressionData.setAdUnitFormat(AdUnitFormat2.AD_UNIT_FORMAT_BANNER);
                impressionData.lineItemId = result.lineItemId;
                impressionData.placementId = result.placementId;
                impressionData.adSourceId = result.adSourceId;
                impressionData.adSourceName = TrackingClient.adNetworkName(result.adNetwork);
                impressionData.adSourceInstance = ad.getAdSourceInstance();
                impressionData.sourceType = result.sourceType.name();
                impressionData.adType = result.adType.name();
                impressionData.latencyNanos = result.latencyNanos;
                // Nanoseconds to milliseconds: 2,500,000 ns gives 2.5.
                impressionData.latencyMillis = result.latencyNanos / 1e6;
                impressionData.country = configuration.getIsoCountryCode();
                impressionData.instanceId = configuration.getInstanceId();
                // Displaying the view is left to the ready listener, which receives the count and
                // interval for the refresh.
                ad.getView(new BannerViewReadyListener(BannerAdView.this, waterfall, configuration, loadContext,
                        trackingData, refreshIntervalMillis, count, attemptId));
            }

            @Override
            public void onFailed(LoadError errorCode, String error) {
                // The count is passed on so that a failed refresh is told apart from a failed
                // first load.
                handleLoadFailure(waterfall, configuration, loadContext, trackingData, refreshIntervalMillis, count,
                        errorCode, error);
            }
        }, loadContext, trackingData, attemptId, loadStartMillis.get(), 1);
    }

    /**
     * Loads the next banner of a refresh through the same waterfall.
     *
     * @param waterfall             The waterfall.
     * @param configuration         The ad unit's configuration.
     * @param loadContext           The load.
     * @param trackingData          The waterfall's ids.
     * @param refreshIntervalMillis The refresh interval.
     */
    public void refreshAd(WaterfallRequest waterfall, Sdk.ConfigurationResponse configuration,
                          AdUnitRequest loadContext, WaterfallInfo trackingData, long refreshIntervalMillis) {
        // Each refresh gets its own attempt id for the refresh event.
        String attemptId = UUID.randomUUID().toString();
        eventTracker.reportBannerRefreshCalled(initializationService.getMediationId(), adUnitId, attemptId,
                adStateHolder.getState(), null);
        loadLatch = new CountDownLatch(1);
        loadStartMillis.set(AdSessionIds.elapsedRealtime());
        // After the first display refreshCount is 1, so this load runs with count 2 and a failure
        // counts as a refresh failure.
        runWaterfall(waterfall, configuration, loadContext, trackingData, refreshIntervalMillis,
                refreshCount.get() + 1, attemptId);
    }

    /**
     * Reports a failed load and tells the app; a failed refresh keeps the displayed banner and waits
     * for the next refresh.
     *
     * @param waterfall             The waterfall, or null when there was none.
     * @param configuration         The ad unit's configuration, or null.
     * @param loadContext           The load, or null.
     * @param trackingData          The waterfall's ids, or null.
     * @param refreshIntervalMillis The refresh interval.
     * @param count                 The display count the load was for; above 1 for a refresh.
     * @param loadError             The error.
     * @param message               What went wrong.
     */
    public void handleLoadFailure(WaterfallRequest waterfall, Sdk.ConfigurationResponse configuration,
                                  AdUnitRequest loadContext, WaterfallInfo trackingData, long refreshIntervalMillis,
                                  int count, LoadError loadError, String message) {
        Logger.severe("Banner " + adUnitId + " failed to load: " + message);
        eventTracker.reportAdUnitLoadFailed(initializationService.getMediationId(), AdUnitFormat2.AD_UNIT_FORMAT_BANNER,
                adUnitId, DEFAULT_UUID, loadError, loadStartMillis.get(), null);
        // A failed refresh keeps the displayed banner and its state; it is rescheduled only if a
        // timer exists and the interval is positive.
        if (count > 1) {
            notifyListener(l -> l.onBannerAdViewRefreshed(this, loadError, message));
            BannerReloadTimer timer = reloadTimer;
            if (timer != null && refreshIntervalMillis > 0) {
                timer.scheduleReload(refreshIntervalMillis);
            }
        } else {
            // A failed first load resets the state so that load can be called again.
            adStateHolder.setState(AdState.UNLOADED);
            notifyListener(l -> l.onBannerAdViewFailedLoad(this, loadError, message));
        }
        // Counted down in both branches, after the listener call has been posted.
        loadLatch.countDown();
    }

    /**
     * Stops the refresh, removes the banner and releases it.
     */
    public void destroy() {
        // The field is cleared before the timer is stopped, so later reads of reloadTimer see
        // none.
        BannerReloadTimer timer = reloadTimer;
        reloadTimer = null;
        if (timer != null) {
            // Pending reloads are removed before the handler thread quits, so none run after
            // destroy.
            timer.reloadHandler.handler.removeCallbacksAndMessages(null);
            timer.reloadHandler.handlerThread.quitSafely();
        }
        // This touches the view hierarchy directly, so destroy must be called on the main thread.
        removeAllViews();
        IMediationBannerAd ad = mediationAd.getAndSet(null);
        if (ad != null) {
            ad.destroy();
        }
        // Reported before the state reset, with the last line item, so the event carries the state
        // the banner had.
        eventTracker.reportBannerAdapterDestroyed(initializationService.getMediationId(), adUnitId, requestId.get(),
                lineItemId(), usageType(), adNetwork(), adStateHolder.getState(), null);
        adStateHolder.setState(AdState.UNLOADED);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching a loaded banner marks it as showing; other states are left as they are.
        if (adStateHolder.getState() == AdState.LOADED) {
            adStateHolder.setState(AdState.SHOWING);
        }
        eventTracker.reportBannerAttachedToViewHierarchy(initializationService.getMediationId(), adUnitId, adNetwork(),
                usageType(), adStateHolder.getState(), null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching returns a showing banner to LOADED, so a later load is not refused as
        // AD_UNIT_SHOWING.
        if (adStateHolder.getState() == AdState.SHOWING) {
            adStateHolder.setState(AdState.LOADED);
        }
        eventTracker.reportBannerRemovedFromViewHierarchy(initializationService.getMediationId(), adUnitId, lineItemId(),
                adNetwork(), usageType(), adStateHolder.getState(), null);
    }

    private void reportClick() {
        eventTracker.reportBannerClicked(initializationService.getMediationId(), adUnitId, requestId.get(), adNetwork(),
                usageType(), lineItemId(), null);
        notifyListener(l -> l.onBannerAdViewClicked(this));
    }

    private void reportImpression() {
        ImpressionData data = null;
        // When impression reporting is off, the impression is still published, with null data.
        if (impressionReportingEnabled) {
            // Each impression gets a fresh id and a millisecond timestamp on the reused builder.
            impressionData.impressionId = UUID.randomUUID().toString();
            impressionData.timestamp = String.valueOf(new Date().getTime());
            data = impressionData.build();
        }
        ImpressionData published = data;
        // Published on the main thread, where the listener callbacks run.
        mainThreadExecutor.post(() -> ImpressionEventPublisher.publish(adUnitId, published));
    }

    private void notifyListener(Consumer<IBannerAdViewListener> call) {
        mainThreadExecutor.post(() -> {
            // The listener is read when the task runs, so one set or cleared after posting is
            // honored; with none, the call is dropped.
            IBannerAdViewListener current = listener;
            if (current != null) {
                call.accept(current);
            }
        });
    }

    private String lineItemId() {
        // Before any line item has loaded, these helpers give null, UNKNOWN and
        // UNKNOWN_USAGE_TYPE.
        WaterfallResult result = lineItem.get();
        return result == null ? null : result.lineItemId;
    }

    private AdNetwork adNetwork() {
        WaterfallResult result = lineItem.get();
        return result == null ? AdNetwork.UNKNOWN : result.adNetwork;
    }

    private Enums.UsageType usageType() {
        WaterfallResult result = lineItem.get();
        return result == null ? Enums.UsageType.UNKNOWN_USAGE_TYPE : result.usageType;
    }
}
