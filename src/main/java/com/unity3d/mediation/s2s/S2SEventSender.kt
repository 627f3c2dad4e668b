package com.unity3d.mediation.s2s

import com.unity3d.mediation.RewardedAdShowOptions
import com.unity3d.mediation.mediationadapter.AdNetwork

/**
 * Sends the server-to-server events of rewarded ads.
 */
interface S2SEventSender {
    /**
     * Sends the redeem event of a reward to the S2S host, with retries.
     */
    fun sendRedeemEvent(
        redeemData: RewardedAdShowOptions.S2SRedeemData,
        gameId: String,
        adUnitId: String,
        waterfallId: String,
        lineItemId: String,
        adNetwork: AdNetwork?,
        instanceId: String
    )
}
