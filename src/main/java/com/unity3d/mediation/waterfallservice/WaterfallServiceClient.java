/*
 * Runs a mediation waterfall one line item at a time on the executor. load reports the waterfall's
 * depth and submits index 0. tryLineItem resolves that line item's loader, reports the request and
 * starts the load. A failure, or a missing adapter, submits the next index. A success reports the
 * loaded depth and hands the ad and a WaterfallResult to the caller. Each line item's callback
 * acts only on its first outcome, and stepping past the last item ends the waterfall with NO_FILL.
 */
package com.unity3d.mediation.waterfallservice;

import com.unity3d.mediation.AdUnitRequest;
import com.unity3d.mediation.LoadCallback;
import com.unity3d.mediation.ad.AdSessionIds;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.AdUnitFormat;
import com.unity3d.mediation.mediationadapter.errors.AdapterLoadError;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.ShowEventTracker;
import com.unity3d.mediation.tracking.WaterfallInfo;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a waterfall: tries its line items in order, on the executor, until one loads.
 */
public class WaterfallServiceClient {
    /**
     * Runs the line items.
     */
    public final ExecutorService executor;

    /**
     * Receives the waterfall's diagnostics events.
     */
    public final AdEventTracker adEventTracker;

    /**
     * @param executor       Runs the line items.
     * @param adEventTracker Receives the waterfall's diagnostics events.
     */
    public WaterfallServiceClient(ExecutorService executor, AdEventTracker adEventTracker) {
        this.executor = executor;
        this.adEventTracker = adEventTracker;
    }

    /**
     * Runs the waterfall. The callback hears the first ad that loads, or NO_FILL when none does.
     *
     * @param waterfall       The line items.
     * @param request         The load.
     * @param waterfallInfo   The waterfall's ids.
     * @param requestId       The load attempt id.
     * @param startTime       When the load started.
     * @param lineItemTracker Receives the line item events.
     * @param callback        Hears how the waterfall ended.
     * @param <A>             The adapter's ad type.
     */
    public <A> void load(WaterfallRequest waterfall, AdUnitRequest<A> request, WaterfallInfo waterfallInfo,
                         String requestId, long startTime, ShowEventTracker lineItemTracker,
                         LoadCallback<A> callback) {
        // Depth is reported before any line item runs, even when it is zero; tryLineItem(0) then
        // fails at once with NO_FILL.
        adEventTracker.reportWaterfallTotalDepth(request.mediationId, request.adUnitId, requestId,
                waterfallInfo.getWaterfallId(), waterfall.lineItems.size());
        // The first attempt runs on the executor, so load returns before any adapter is called.
        executor.submit(() -> tryLineItem(0, waterfall, request, waterfallInfo, requestId, startTime,
                lineItemTracker, callback));
    }

    /**
     * Maps the tracking format to the adapters' format.
     *
     * @param format The tracking format.
     * @return The adapters' format.
     */
    public static AdUnitFormat toAdUnitFormat(AdUnitFormat2 format) {
        // Any format not listed here, including unrecognized values, maps to UNKNOWN.
        switch (format) {
            case AD_UNIT_FORMAT_REWARDED:
                return AdUnitFormat.REWARDED;
            case AD_UNIT_FORMAT_INTERSTITIAL:
                return AdUnitFormat.INTERSTITIAL;
            case AD_UNIT_FORMAT_BANNER:
                return AdUnitFormat.BANNER;
            default:
                return AdUnitFormat.UNKNOWN;
        }
    }

    private <A> void tryLineItem(int index, WaterfallRequest waterfall, AdUnitRequest<A> request,
                                 WaterfallInfo waterfallInfo, String requestId, long startTime,
                                 ShowEventTracker lineItemTracker, LoadCallback<A> callback) {
        int depth = waterfall.lineItems.size();
        // With 3 line items, index 3 means all of them have been tried and failed or were skipped.
        if (index >= depth) {
            callback.onFailed(LoadError.NO_FILL, "No line item of the waterfall filled ad unit " + request.adUnitId + ".");
            return;
        }
        Sdk.ConfigurationResponse.LineItem lineItem = waterfall.lineItems.get(index);
        AdNetwork adNetwork = AdSessionIds.toAdNetwork(lineItem.getAdNetworkName());
        // Each next step is submitted as a new task rather than called directly, so a chain of
        // synchronous failures unwinds the stack instead of nesting.
        Runnable next = () -> executor.submit(() -> tryLineItem(index + 1, waterfall, request, waterfallInfo,
                requestId, startTime, lineItemTracker, callback));

        NetworkAdLoader<A> loader;
        try {
            // An IllegalArgumentException from the factory is taken to mean the network has no
            // adapter; that item is skipped without a request event.
            loader = request.adLoaderFactory.createLoader(adNetwork);
        } catch (IllegalArgumentException e) {
            Logger.info("No adapter for " + adNetwork + ": " + e.getMessage());
            adEventTracker.reportAdapterNotFound(request.mediationId, request.adLoaderFactory.getAdClass(),
                    request.adUnitId, requestId, adNetwork);
            next.run();
            return;
        }

        String installationId = request.installationId;
        lineItemTracker.onLineItemAdRequested(lineItem.getLineItemId(), adNetwork, waterfallInfo, request.mediationId,
                request.adUnitId, requestId, lineItem.getUsageType(), installationId, 0);
        // Two clocks are used: elapsedRealtime feeds the adapter-failure report, and nanoTime
        // feeds the latency in WaterfallResult.
        long lineItemStart = AdSessionIds.elapsedRealtime();
        long lineItemStartNanos = System.nanoTime();
        // Guards against an adapter reporting twice, or throwing after it reported (see the catch
        // below); without it, next could run twice or the caller could hear both a load and a
        // failure.
        AtomicBoolean ended = new AtomicBoolean(false);
        NetworkAdLoadCallback<A> lineItemCallback = new NetworkAdLoadCallback<A>() {
            @Override
            public void onLoaded(A ad) {
                if (!ended.compareAndSet(false, true)) {
                    return;
                }
                lineItemTracker.onLineItemAdReceived(lineItem.getLineItemId(), adNetwork, waterfallInfo,
                        request.mediationId, request.adUnitId, requestId, lineItem.getUsageType(), installationId, 0);
                // The loaded depth is 1-based: a fill at index 0 of a depth-3 waterfall reports 1
                // of 3.
                adEventTracker.reportWaterfallLoadedDepth(request.mediationId, request.adUnitId, requestId,
                        waterfallInfo.getWaterfallId(), depth, index + 1);
                adEventTracker.reportAdUnitLoaded(request.mediationId, request.adUnitFormat, request.adUnitId,
                        requestId, adNetwork, lineItem.getLineItemId(), lineItem.getUsageType(), startTime, null);
                // Latency counts only from this line item's start, not from the load's startTime.
                callback.onLoaded(ad, new WaterfallResult(lineItem, toAdUnitFormat(request.adUnitFormat),
                        System.nanoTime() - lineItemStartNanos));
            }

            @Override
            public void onLoadFailed(AdapterLoadError error, String message) {
                if (!ended.compareAndSet(false, true)) {
                    return;
                }
                lineItemTracker.onLineItemAdRequestFailed(lineItem.getLineItemId(), adNetwork, waterfallInfo,
                        request.mediationId, request.adUnitId, requestId, lineItem.getUsageType(), installationId,
                        error.ordinal());
                adEventTracker.reportAdapterLoadFailed(request.mediationId, request.adUnitId, request.adUnitFormat,
                        lineItem.getLineItemId(), requestId, adNetwork, error, message, lineItemStart, null);
                // Moves on to the next line item; the caller hears nothing from this failure
                // itself.
                next.run();
            }
        };
        try {
            loader.load(lineItemCallback, lineItem.getParametersMap());
        } catch (RuntimeException e) {
            // A throwing loader is treated as an UNKNOWN load failure, so the waterfall still
            // advances. String.valueOf turns a null message into the text "null".
            lineItemCallback.onLoadFailed(AdapterLoadError.UNKNOWN, String.valueOf(e.getMessage()));
        }
    }
}
