package com.unity3d.mediation;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.errors.SdkInitializationError;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.ShowEventTracker;
import com.unity3d.mediation.tracking.WaterfallInfo;
import com.unity3d.mediation.waterfallservice.WaterfallRequest;
import com.unity3d.mediation.waterfallservice.WaterfallResult;
import com.unity3d.mediation.waterfallservice.WaterfallServiceClient;

/**
 * Loads an ad through its waterfall once the SDK is initialized, and tracks the waterfall.
 */
public class WaterfallAdLoader implements AdLoader<Object> {
    /** Receives the diagnostics events. */
    public final AdEventTracker adEventTracker;
    /** Receives the waterfall and line item events. */
    public final ShowEventTracker showEventTracker;
    /** Runs the waterfall. */
    public final WaterfallServiceClient serviceClient;
    /** Tells when the SDK is initialized. */
    public final InitializationService initializationService;

    /**
     * @param adEventTracker        Receives the diagnostics events.
     * @param showEventTracker      Receives the waterfall and line item events.
     * @param serviceClient         Runs the waterfall.
     * @param initializationService Tells when the SDK is initialized.
     */
    public WaterfallAdLoader(AdEventTracker adEventTracker, ShowEventTracker showEventTracker,
                             WaterfallServiceClient serviceClient, InitializationService initializationService) {
        this.adEventTracker = adEventTracker;
        this.showEventTracker = showEventTracker;
        this.serviceClient = serviceClient;
        this.initializationService = initializationService;
    }

    @Override
    public void load(WaterfallRequest configuration, LoadCallback<Object> loadCallback, AdUnitRequest<Object> request,
                     WaterfallInfo waterfallInfo, String sessionId, long startTime, int auctionResponseStep) {
        initializationService.addListener(new IInitializationListener() {
            @Override
            public void onInitializationComplete() {
                showEventTracker.onWaterfallAdRequested(waterfallInfo, request.mediationId, request.adUnitId,
                        sessionId, request.installationId, 0);
                serviceClient.load(configuration, request, waterfallInfo, sessionId, startTime, showEventTracker,
                        new LoadCallback<Object>() {
                            @Override
                            public void onFailed(LoadError errorCode, String error) {
                                showEventTracker.onWaterfallAdRequestFailed(waterfallInfo, request.mediationId,
                                        request.adUnitId, sessionId, request.installationId, errorCode.ordinal());
                                loadCallback.onFailed(errorCode, error);
                            }

                            @Override
                            public void onLoaded(Object ad, WaterfallResult result) {
                                loadCallback.onLoaded(ad, result);
                            }
                        });
            }

            @Override
            public void onInitializationFailed(SdkInitializationError errorCode, String msg) {
                loadCallback.onFailed(LoadError.NETWORK_ERROR, "The SDK failed to initialize: " + msg);
            }
        });
    }
}
