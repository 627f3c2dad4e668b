package com.unity3d.mediation;

import com.unity3d.mediation.tracking.WaterfallInfo;
import com.unity3d.mediation.waterfallservice.WaterfallRequest;

/**
 * A provider than can manage the loading process for an ad type A.
 * @param <A> The ad type.
 */
public interface AdLoader<A> {

   /**
    * Loads an ad.
    *
    * @param configuration       The configuration of the ad.
    * @param loadCallback        The load callback.
    * @param request             The ad request.
    * @param waterfallInfo       The waterfall tracking info.
    * @param sessionId           The ad session id.
    * @param startTime           The start time of the load.
    * @param auctionResponseStep The step in the auction under which this response was created.
    */
   void load(WaterfallRequest configuration,
             LoadCallback<A> loadCallback,
             AdUnitRequest<A> request,
             WaterfallInfo waterfallInfo,
             String sessionId,
             long startTime,
             int auctionResponseStep);
}
