package com.unity3d.mediation.mediationadapter

import com.unity3d.mediation.mediationadapter.ad.banner.IMediationBannerAdapter
import com.unity3d.mediation.mediationadapter.ad.interstitial.IMediationInterstitialAdapter
import com.unity3d.mediation.mediationadapter.ad.rewarded.IMediationRewardedAdapter
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the adapters that the app registers, one for each ad network, with their summaries.
 */
object MediationAdaptersManager {
    private val adapters = ConcurrentHashMap<AdNetwork, Any>()
    private val summaries = ConcurrentHashMap<AdNetwork, AdapterSummary>()

    /**
     * Registers the adapter of an ad network; it replaces one registered before.
     */
    @JvmStatic
    fun register(adNetwork: AdNetwork, summary: AdapterSummary, adapter: Any) {
        summaries[adNetwork] = summary
        adapters[adNetwork] = adapter
    }

    /**
     * The summary of the adapter registered for the network, or null.
     */
    @JvmStatic
    fun getInfoForAdNetwork(adNetwork: AdNetwork): AdapterSummary? = summaries[adNetwork]

    /**
     * The adapters of a network, by the part of the adapter API they implement.
     * Each throws IllegalArgumentException when the network has no adapter of that kind.
     */
    fun getInitializationAdapterForAdNetwork(adNetwork: AdNetwork): IMediationInitializationAdapter =
        find(adNetwork)

    fun getInterstitialAdAdapterForAdNetwork(adNetwork: AdNetwork): IMediationInterstitialAdapter =
        find(adNetwork)

    fun getRewardedAdAdapterForAdNetwork(adNetwork: AdNetwork): IMediationRewardedAdapter =
        find(adNetwork)

    fun getBannerAdAdapterForAdNetwork(adNetwork: AdNetwork): IMediationBannerAdapter =
        find(adNetwork)

    private inline fun <reified T> find(adNetwork: AdNetwork): T =
        adapters[adNetwork] as? T
            ?: throw IllegalArgumentException("No ${T::class.java.simpleName} registered for $adNetwork")
}
