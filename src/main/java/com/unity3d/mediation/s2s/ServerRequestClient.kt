/*
 * Reports a rewarded-ad redeem to the server-to-server endpoint. The method builds a JSON body
 * from the redeem data, placement identifiers and SDK instance id, then hands sending to the retry
 * manager, whose attempts each call the event sender. Outcomes are only logged, and nothing is
 * returned to the caller.
 */
package com.unity3d.mediation.s2s

import com.unity3d.mediation.EndpointConfig
import com.unity3d.mediation.RewardedAdShowOptions
import com.unity3d.mediation.logger.Logger
import com.unity3d.mediation.mediationadapter.AdNetwork
import com.unity3d.mediation.instantiationservice.InstanceInfo
import com.unity3d.mediation.retrymanager.RetryManager
import com.unity3d.mediation.tracking.EventSender
import okhttp3.Response
import org.json.JSONObject

internal class ServerRequestClient(
    @JvmField val endpointConfig: EndpointConfig,
    @JvmField val instanceInfo: InstanceInfo,
    @JvmField val httpClient: EventSender,
    @JvmField val retryManager: RetryManager
    ): S2SEventSender {

    override fun sendRedeemEvent(
        redeemData: RewardedAdShowOptions.S2SRedeemData,
        gameId: String,
        adUnitId: String,
        waterfallId: String,
        lineItemId: String,
        adNetwork: AdNetwork?,
        instanceId: String
    ) {
        // With no S2S endpoint configured, the URL is just REDEEM_PATH.
        val url = (endpointConfig.getEndpoint(EndpointConfig.EndpointType.S2S) ?: "") + REDEEM_PATH
        // A null adNetwork is sent as the UNKNOWN name, and the body is encoded once as UTF-8
        // bytes and reused by every attempt.
        val body = JSONObject()
            .put("userId", redeemData.userId)
            .put("customData", redeemData.customData)
            .put("gameId", gameId)
            .put("adUnitId", adUnitId)
            .put("waterfallId", waterfallId)
            .put("lineItemId", lineItemId)
            .put("adNetwork", (adNetwork ?: AdNetwork.UNKNOWN).name)
            .put("instanceId", instanceId)
            .put("sdkInstanceId", instanceInfo.instanceId)
            .toString().toByteArray(Charsets.UTF_8)
        // Each attempt sends the same body and URL with the callback that the retry manager
        // provides.
        retryManager.runWithRetries({ callback ->
            httpClient.send(body, url, callback)
        }, "S2S redeem - $url", object : EventSender.EventCallback {
            override fun onFailure(e: Exception) {
                Logger.fine("Failed to send S2S redeem event for adUnitId: $adUnitId: $e")
            }

            override fun onResponse(response: Response) {
                Logger.fine("S2S redeem event for adUnitId: $adUnitId: HTTP ${response.code}")
                // Closing the OkHttp response frees its connection; the body is never read.
                response.close()
            }
        }, RetryManager.CallbackMode.PER_ATTEMPT)
    }

    companion object {
        /** The path of the redeem event on the S2S host. */
        const val REDEEM_PATH = "/api/v1/s2s/redeem"
    }
}
