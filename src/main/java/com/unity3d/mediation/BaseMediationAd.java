package com.unity3d.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.unity3d.mediation.ad.AdStateException;
import com.unity3d.mediation.ad.AdStateHolder;
import com.unity3d.mediation.ad.LoadListener;
import com.unity3d.mediation.ad.ShowListener;
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider;
import com.unity3d.mediation.errors.AdError;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.errors.ShowError;
import com.unity3d.mediation.instantiationservice.AdNetworkPlacement;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.AdUnitFormat;
import com.unity3d.mediation.mediationadapter.ad.IMediationAd;
import com.unity3d.mediation.mediationadapter.ad.IMediationAdLoadListener;
import com.unity3d.mediation.mediationadapter.ad.IMediationAdShowListener;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.ShowEventTracker;
import com.unity3d.mediation.tracking.TrackingClient;
import com.unity3d.mediation.tracking.WaterfallInfo;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;
import com.unity3d.mediation.utilities.InstallationRegistry;
import com.unity3d.mediation.waterfallservice.WaterfallRequest;
import com.unity3d.mediation.waterfallservice.NetworkAdLoaderFactory;
import com.unity3d.mediation.waterfallservice.WaterfallResult;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements common methods used by all ad types.
 *
 *
 * The Type param is responsible for linking this base class to its implementers.
 *
 * @param <L> The type representing the ad load listener.
 * @param <S> The type representing the ad show listener.
 * @param <A> The type representing the adapter's representation of an ad.
 */
public abstract class BaseMediationAd<L extends IMediationAdLoadListener, S extends IMediationAdShowListener, A extends IMediationAd<L, S>> {
    public final ExecutorService executor;

    public final TimeoutConfig timeoutConfig;
    public final InstallationRegistry installationRegistry;
    public final AdLoader adLoader;
    public final ConfigurationFetcherInterface configurationFetcher;

    /**
     * These are set together on each successful load and read by showAd.
     */
    public final AtomicReference<A> mediationAd = new AtomicReference<>();
    public final AtomicReference<String> adSourceId = new AtomicReference<>();
    public final AtomicReference<AdNetwork> adNetwork = new AtomicReference<>();
    public final AtomicReference<Enums.UsageType> usageType = new AtomicReference<>();
    public final AtomicReference<WaterfallInfo> trackingData = new AtomicReference<>();
    public final AtomicReference<String> requestId = new AtomicReference<>();

    public final DeviceInfoProvider deviceInfo;
    public final AdEventTracker eventTracker;
    public final ShowEventTracker showEventTracker;
    public final InitializationService initializationService;
    public final String adUnitId;

    // activity to be used by async tasks.
    public final Activity activity;
    public final String packageName;

    // Ad state tracking
    public final AdStateHolder adStateHolder;

    // Impression Reporting
    public final ImpressionData.Builder impressionData;
    /**
     * Copied from the configuration response on each successful load.
     */
    public volatile boolean impressionReportingEnabled = false;

    /**
     * The time that the ad loaded. If not 0, can be used to calculate time to first interaction.
     */
    public volatile long loadedAtMillis = 0;

    /**
     * Takes every dependency from the shared ServiceContainer.
     */
    public BaseMediationAd(Activity activity, String adUnitId) {
        this(activity, adUnitId,
                ServiceContainer.INSTANCE.getExecutor(),
                ServiceContainer.INSTANCE.getAdTracker(),
                ServiceContainer.INSTANCE.getShowEventTracker(),
                ServiceContainer.INSTANCE.getAdapterRegistry(),
                ServiceContainer.INSTANCE.getInitializationService(),
                ServiceContainer.INSTANCE.getInstallationRegistry(),
                ServiceContainer.INSTANCE.getDeviceInfo(),
                ServiceContainer.INSTANCE.getConfigurationFetcher(),
                ServiceContainer.INSTANCE.getAdLoader());
    }

    /**
     * Every dependency must be non-null; requireNonNull throws NullPointerException otherwise.
     */
    public BaseMediationAd(Activity activity, String adUnitId, ExecutorService executor,
                    AdEventTracker adTracker,
                    ShowEventTracker showEventTracker,
                    TimeoutConfig timeoutConfig,
                    InitializationService initializationService,
                    InstallationRegistry installationRegistry,
                    DeviceInfoProvider deviceInfo,
                    ConfigurationFetcherInterface configurationFetcher,
                    AdLoader adLoader) {

        this.activity = Objects.requireNonNull(activity);
        this.adUnitId = Objects.requireNonNull(adUnitId);
        this.initializationService = Objects.requireNonNull(initializationService);
        this.executor = Objects.requireNonNull(executor);
        this.showEventTracker = Objects.requireNonNull(showEventTracker);
        this.timeoutConfig = Objects.requireNonNull(timeoutConfig);
        this.installationRegistry = Objects.requireNonNull(installationRegistry);
        this.eventTracker = Objects.requireNonNull(adTracker);
        // Runs during construction, before subclass fields are initialised, so
        // getTrackingAdUnitFormat must not depend on them. The event is sent even if a later
        // argument fails its null check.
        this.eventTracker.reportAdUnitCreated(getSessionId(), getTrackingAdUnitFormat(), adUnitId, null);
        this.deviceInfo = Objects.requireNonNull(deviceInfo);
        this.configurationFetcher = Objects.requireNonNull(configurationFetcher);
        this.adLoader = Objects.requireNonNull(adLoader);

        this.adStateHolder = new AdStateHolder(this.adUnitId);
        this.impressionData = new ImpressionData.Builder();
        this.packageName = this.activity.getPackageName();
    }

    /**
     * Returns the value of the session id.
     *
     * @return String representation of the session id.
     */
    public String getSessionId() {
        return initializationService.getMediationId();
    }

    /**
     * Returns the current state of the ad.
     *
     * @return State of the ad represented by an {@link AdState}.
     */
    public AdState getAdState() {
        return adStateHolder.getState();
    }

    /**
     * Returns the Ad Unit Id for the ad.
     *
     * @return Ad Unit Id.
     */
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Start loading the ad in the background.
     * When complete, call on the callback corresponding to the result.
     * Call this method before calling show().
     *
     * @param loadListener A callback for when the ad has been loaded or fails to load.
     */
    public void load(LoadListener loadListener) {
        // A null listener throws before any state change, so the ad keeps its current state.
        if (loadListener == null) {
            throw new IllegalArgumentException("You must pass in a valid LoadListener.");
        }

        // startLoading throws AdStateException when the current state forbids loading. In that
        // case the listener is answered synchronously on the calling thread and no load starts.
        try {
            // mark the ad as loading; throws if the current state does not allow it.
            adStateHolder.startLoading();

            // generate ad load attempt id
            this.requestId.set(UUID.randomUUID().toString());

            this.showEventTracker.onLoadCalled(initializationService.getMediationId(), adUnitId, this.requestId.get(),
                    initializationService.getInstallationId());
            this.eventTracker.reportAdUnitLoad(initializationService.getMediationId(), getTrackingAdUnitFormat(),
                    adUnitId, null);

        } catch (AdStateException e) {
            AdState state = e.state;
            // An already loaded ad reports success again instead of reloading.
            if (state == AdState.LOADED) {
                loadListener.onLoaded();
            } else {
                LoadError loadError = LoadError.UNKNOWN;
                if (state == AdState.LOADING) {
                    loadError = LoadError.AD_UNIT_LOADING;
                } else if (state == AdState.SHOWING) {
                    loadError = LoadError.AD_UNIT_SHOWING;
                }
                loadListener.onFailed(loadError,
                        e.reason);
            }
            return;
        }

        // Taken on the calling thread, so the measured load time includes executor queueing.
        long startAt = SystemClock.elapsedRealtime();
        // Registration and the waterfall load are separate tasks. Their relative order depends on
        // the executor.
        executor.submit(() -> installationRegistry.register(activity));
        executor.submit(() -> loadWaterfall(loadListener, startAt));
    }

    /**
     * Displays the ad on the current Activity.
     * Ensure that load was called and completed successfully before calling this method.
     *
     * @param showListener A callback for when the ad has been shown or fails to show.
     * @param listener     The adapter show listener passed to the mediation ad.
     * @throws IllegalArgumentException if showListener is null.
     */
    public void showAd(ShowListener showListener, S listener) {
        // The blocked attempt is reported to tracking before the exception is thrown.
        if (showListener == null) {
            String error = String.format("AdUnit with adUnitId: %s can't be shown. ShowListener is null.", this.adUnitId);
            reportBlocked(error);
            throw new IllegalArgumentException("You must pass in a valid ShowListener.");
        }

        try {
            // Throws AdStateException when the state forbids showing. Every such case reaches the
            // listener as AD_NOT_LOADED.
            adStateHolder.startShowing();

            showEventTracker.onShowCalled(initializationService.getMediationId(), adUnitId,
                    this.requestId.get(), initializationService.getInstallationId());

            if (mediationAd.get() != null) {
                mediationAd.get().show(this.activity, listener);
                eventTracker.reportAdUnitShown(initializationService.getMediationId(), getTrackingAdUnitFormat(), adUnitId,
                        this.trackingData.get().getWaterfallId(),
                        adNetwork.get(), usageType.get(), loadedAtMillis);
                // Reset so that a later show without a new load reports 0 as the load time.
                loadedAtMillis = 0;
            } else {
                eventTracker.reportAdUnitShowFailed(initializationService.getMediationId(), getTrackingAdUnitFormat(), adUnitId,
                        this.trackingData.get().getWaterfallId(),
                        adSourceId.get(), adNetwork.get(),
                        usageType.get(), AdError.AD_NOT_LOADED, "Ad failed to show because the " +
                        "mediation ad was null.");
                // Without a loaded ad, the state goes back to UNLOADED so that load can be called
                // again.
                adStateHolder.setState(AdState.UNLOADED);
                showListener.onFailed(ShowError.AD_NOT_LOADED, "Ad failed to show because the mediation ad was null.");
            }

        } catch (AdStateException e) {
            // The exception message may be null; "UNKNOWN" is sent in that case.
            String error = e.getMessage() == null ? "UNKNOWN" : e.getMessage();
            reportBlocked(error);
            showListener.onFailed(ShowError.AD_NOT_LOADED, error);
        }
    }

    /**
     * Gets waterfall from Unity Mediation server, and then calls the adapter's load method on the
     * WaterfallService. Must be called off the main thread.
     *
     * @param loadStart the elapsed realtime, in milliseconds, when the load call was made.
     * @param loadListener A callback for when the ad has loaded or failed to load.
     */
    private void loadWaterfall(LoadListener loadListener,
                               long loadStart) {

        try {
            // Map the tracking ad unit format to the adapter ad unit format by ordinal.
            int ordinal = getTrackingAdUnitFormat().ordinal();
            ArrayList<AdNetworkPlacement> entries = timeoutConfig.getInstantiationEntries(initializationService.getMediationId(), adUnitId,
                    ordinal != 1
                            ? ordinal != 2 ? ordinal != 3 ? AdUnitFormat.UNKNOWN : AdUnitFormat.BANNER
                            : AdUnitFormat.INTERSTITIAL : AdUnitFormat.REWARDED);
            // The scrub_pii preference defaults to false when it is absent.
            AdUnitRequest request = new AdUnitRequest<>(getTrackingAdUnitFormat(), initializationService.getMediationId(), adUnitId, this.packageName,
                    DataPrivacy.getConsents(activity),
                    activity.getSharedPreferences(DataPrivacy.PREFERENCES,
                            Context.MODE_PRIVATE).getBoolean("scrub_pii", false),
                    null, createAdLoaderFactory());

            Sdk.ConfigurationResponse response = this.configurationFetcher.fetchConfiguration(request, this.requestId.get(),
                    entries,
                    initializationService.getInstallationId());

            ConfigurationConverter converter = new ConfigurationConverter(response);
            WaterfallRequest waterfallRequest = converter.convert();
            WaterfallInfo trackingInfo = new WaterfallInfo(response);

            // Stored before the adapter load starts, so showAd and the callbacks can read the
            // waterfall id.
            this.trackingData.set(trackingInfo);
            this.adLoader.load(waterfallRequest,
                    new LoadCallback<A>() {
                        @Override
                        public void onLoaded(A ad, WaterfallResult result) {
                            // gather info about waterfall and ad response.
                            impressionData.placementId = result.placementId;
                            // Nanoseconds are converted to fractional milliseconds; for example,
                            // 2500000 ns gives 2.5 ms.
                            impressionData.latencyMillis = result.latencyNanos / 1e6;
                            impressionData.latencyNanos = result.latencyNanos;
                            impressionData.adSourceName = TrackingClient.adNetworkName(result.adNetwork);
                            impressionData.adSourceId = result.adSourceId;
                            impressionData.lineItemId = result.lineItemId;
                            impressionData.sourceType = result.sourceType.name();
                            impressionData.adSourceInstance = ad.getAdSourceInstance();

                            // gather info from config and ad response.
                            impressionData.adUnitId = adUnitId;
                            impressionData.appVersion = deviceInfo.getAppVersion();
                            impressionData.country = response.getIsoCountryCode();

                            // gather info from config only.
                            ImpressionData.Builder builder = impressionData.setAdUnitFormat(response.getAdUnit().getAdUnitFormat());
                            builder.adUnitName = response.getAdUnit().getAdUnitName();
                            builder.instanceId = response.getInstanceId();
                            builder.adType = result.adType.name();

                            // Re-read on each load, so a new configuration can switch impression
                            // reporting on or off.
                            impressionReportingEnabled = response.getEnableImpressionReporting();

                            // The ad fields are set before the state becomes LOADED, so a show
                            // that passes startShowing finds them filled.
                            mediationAd.set(ad);
                            adSourceId.set(result.adSourceId);
                            adNetwork.set(result.adNetwork);
                            usageType.set(result.usageType);

                            adStateHolder.setState(AdState.LOADED);
                            loadedAtMillis = SystemClock.elapsedRealtime();
                            // The app's load listener is always called on the UI thread, on both
                            // success and failure.
                            activity.runOnUiThread(loadListener::onLoaded);
                        }

                        @Override
                        public void onFailed(LoadError loadError, String cause) {
                            adStateHolder.setState(AdState.UNLOADED);
                            activity.runOnUiThread(() -> loadListener.onFailed(loadError, cause));
                        }
                    }, request, trackingInfo, this.requestId.get(), loadStart, 1);
        } catch (MediationException e) {
            // A failed configuration fetch or conversion leaves the ad UNLOADED so it can be
            // reloaded. A MediationException keeps its own LoadError; anything else is reported as
            // UNKNOWN.
            adStateHolder.setState(AdState.UNLOADED);
            reportLoadFailure(loadStart, e.loadError, e, loadListener);
        } catch (Throwable t) {
            adStateHolder.setState(AdState.UNLOADED);
            reportLoadFailure(loadStart, LoadError.UNKNOWN, t, loadListener);
        }
    }

    /**
     * Reports that this ad failed to load.
     *
     * @param startTimeMillis The elapsed realtime, in milliseconds, when the load attempt started.
     * @param loadError The load error.
     * @param cause     The root throwable of the failure.
     * @param loadListener The callback that reports to the app.
     */
    public final void reportLoadFailure(long startTimeMillis,
            LoadError loadError, Throwable cause, LoadListener loadListener) {
        // The listener receives only cause.getMessage(), which may be null. The full throwable
        // text goes to the log.
        activity.runOnUiThread(() -> loadListener.onFailed(loadError, cause.getMessage()));
        Logger.severe(cause.toString());
        this.eventTracker.reportAdUnitLoadFailed(initializationService.getMediationId(),
                getTrackingAdUnitFormat(), adUnitId,
                "00000000-0000-0000-0000-000000000000", loadError,
                startTimeMillis, null);
    }

    /**
     * Reports a show rejected before any ad was involved, so the waterfall and source ids are
     * empty and the network and usage type are unknown.
     */
    public final void reportBlocked(String error) {
        this.eventTracker.reportAdUnitShowFailed(initializationService.getMediationId(), getTrackingAdUnitFormat(),
                adUnitId, "", "", AdNetwork.UNKNOWN, Enums.UsageType.UNKNOWN_USAGE_TYPE,
                AdError.ACTION_BLOCKED, error);
    }

    /**
     * Creates the format specific ad loader factory.
     *
     * @return The implemented format specific ad loader factory.
     */
    public abstract NetworkAdLoaderFactory<A> createAdLoaderFactory();

    /**
     * Retrieves the {@link AdUnitFormat2} of the ad.
     *
     * @return The {@link AdUnitFormat2} of the ad.
     */
    public abstract AdUnitFormat2 getTrackingAdUnitFormat();
}
