package com.unity3d.mediation

import com.unity3d.mediation.deviceinfo.DeviceInfoProvider
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk
import com.unity3d.mediation.s2s.S2SEventSender
import com.unity3d.mediation.tracking.AdEventTracker
import com.unity3d.mediation.tracking.ShowEventTracker
import com.unity3d.mediation.utilities.InstallationRegistry
import java.util.concurrent.ExecutorService

/**
 * The SDK's services, as the ads and the initialization reach them.
 */
interface ConfigProvider {
    /**
     * BannerAdView runs its configuration fetch and waterfall on this executor.
     */
    val executor: ExecutorService
    val activityHost: ActivityHost
    val deviceInfo: DeviceInfoProvider
    val adTracker: AdEventTracker
    val showEventTracker: ShowEventTracker
    val s2sSender: S2SEventSender
    val installationRegistry: InstallationRegistry
    /**
     * Typed as TimeoutConfig: the ads use it to fetch header-bidding tokens for each load.
     */
    val adapterRegistry: TimeoutConfig
    val mainThreadExecutor: MainThreadExecutor
    val initializationService: InitializationService
    val configurationFetcher: ConfigurationFetcherInterface
    val adLoader: AdLoader<*>

    /**
     * Applies the host names and the SDK configuration of the initialization response.
     */
    fun applyConfiguration(hostNames: Sdk.HostNames, configuration: Sdk.InitializationResponse.SdkConfiguration?)
}
