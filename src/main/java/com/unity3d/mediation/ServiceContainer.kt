/*
 * Builds and wires the SDK's shared services once, from the Context it is given, and exposes them
 * through ConfigProvider. The init block creates them in dependency order: the HTTP sender, retry
 * sender, instance and device info feed the diagnostics tracker, which in turn feeds the show
 * tracker, the S2S client, the instantiation client, the timeout config and finally the
 * initialization manager and waterfall ad loader. All of them share one HostnameStore, whose
 * endpoint hostnames are filled in only when applyConfiguration is called with the server's
 * answer. The companion INSTANCE slot is a nullable static that this class never assigns.
 */
package com.unity3d.mediation

import android.app.Application
import android.content.Context
import com.unity3d.mediation.ad.AdSessionIds
import com.unity3d.mediation.deviceinfo.DeviceInfo
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider
import com.unity3d.mediation.instantiationservice.InstanceInfo
import com.unity3d.mediation.instantiationservice.InstantiationClient
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk
import com.unity3d.mediation.retrymanager.RetryableSender
import com.unity3d.mediation.s2s.S2SEventSender
import com.unity3d.mediation.s2s.ServerRequestClient
import com.unity3d.mediation.tracking.AdEventTracker
import com.unity3d.mediation.tracking.DiagnosticsEventReporter
import com.unity3d.mediation.tracking.EventSender
import com.unity3d.mediation.tracking.HttpEventSender
import com.unity3d.mediation.tracking.ShowEventTracker
import com.unity3d.mediation.tracking.TrackingClient
import com.unity3d.mediation.utilities.DefaultUtilityProvider
import com.unity3d.mediation.utilities.InstallationRegistry
import com.unity3d.mediation.waterfallservice.WaterfallServiceClient
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class ServiceContainer(initContext: Context) : ConfigProvider {
    /**
     * Shared pool of 8 threads used by initialization and waterfall loading; threads are named
     * like unity-mediation-thread-1, unity-mediation-thread-2 and so on.
     */
    override val executor: ExecutorService = Executors.newFixedThreadPool(8, object : ThreadFactory {
        // incrementAndGet makes numbering start at 1 and stay unique when threads are created
        // concurrently.
        private val threadCount = AtomicInteger()
        override fun newThread(runnable: Runnable): Thread {
            return Thread(
                runnable,
                String.format(Locale.ENGLISH, "%s-%d", "unity-mediation-thread", threadCount.incrementAndGet())
            )
        }
    })

    /**
     * One instance passed to every network client below, so hostnames set later in
     * applyConfiguration land in the store they hold.
     */
    private val hostnameStore = HostnameStore()
    override var activityHost: ActivityHost
        private set
    private lateinit var eventSender: EventSender
    private lateinit var retryManager: RetryableSender
    private lateinit var instanceInfo: InstanceInfo
    override lateinit var deviceInfo: DeviceInfoProvider
        private set
    override lateinit var adTracker: AdEventTracker
        private set
    override lateinit var showEventTracker: ShowEventTracker
        private set
    override lateinit var s2sSender: S2SEventSender
        private set
    override lateinit var installationRegistry: InstallationRegistry
        private set

    private lateinit var instantiationClient: InstantiationClient
    override lateinit var adapterRegistry: TimeoutConfig
        private set
    private lateinit var contextHolder: ContextHolder
    override lateinit var mainThreadExecutor: MainThreadExecutor
        private set

    override lateinit var initializationService: InitializationService
        private set
    override lateinit var configurationFetcher: ConfigurationFetcherInterface
        private set
    override lateinit var adLoader: AdLoader<*>
        private set

    /**
     * Order matters: each constructor below receives objects created above it, and every lateinit
     * property is assigned here, so none of them can be read uninitialised after construction.
     */
    init {

        // Requires the context's applicationContext to be an Application; otherwise the cast
        // throws and construction fails.
        activityHost = ActivityAccessor(initContext.applicationContext as Application)

        eventSender = HttpEventSender()
        retryManager = RetryableSender()
        instanceInfo = InstanceInfo()
        deviceInfo = DeviceInfo(initContext)
        // Created before the other trackers because TrackingClient, the instantiation client and
        // DefaultTimeoutConfig all take it as a dependency.
        adTracker = DiagnosticsEventReporter(hostnameStore, eventSender, instanceInfo, deviceInfo)
        showEventTracker = TrackingClient(
            hostnameStore,
            instanceInfo,
            eventSender,
            adTracker,
            deviceInfo,
            retryManager
        )
        s2sSender = ServerRequestClient(hostnameStore, instanceInfo, eventSender, retryManager)
        installationRegistry = DefaultUtilityProvider()
        // The literal false is passed positionally to createInstantiationClient alongside the
        // shared store, sender, instance info, tracker, registry and device info.
        instantiationClient = AdSessionIds.createInstantiationClient(
            hostnameStore,
            eventSender,
            instanceInfo,
            adTracker,
            false,
            installationRegistry,
            deviceInfo
        )
        adapterRegistry = DefaultTimeoutConfig(adTracker)

        contextHolder = ContextWrapper(initContext)
        mainThreadExecutor = MainThreadDispatcher()
        // Receives this container itself, along with the executor and main-thread dispatcher, so
        // the manager can reach the services exposed here.
        initializationService = InitializationManager(
            this,
            instantiationClient,
            adapterRegistry,
            showEventTracker,
            adTracker,
            contextHolder,
            mainThreadExecutor,
            executor,
            initContext
        )

        configurationFetcher = ConfigurationFetcher(instantiationClient, showEventTracker)
        // The waterfall client runs on the same 8-thread executor as initialization.
        adLoader =
            WaterfallAdLoader(adTracker, showEventTracker, WaterfallServiceClient(executor, adTracker), initializationService)
    }

    /**
     * Routes each server-supplied hostname into its endpoint slot in the shared store and, when a
     * configuration is present, sets the retry limit from it; a null configuration leaves retries
     * unchanged.
     */
    override fun applyConfiguration(
        hostNames: Sdk.HostNames,
        configuration: Sdk.InitializationResponse.SdkConfiguration?
    ) {
        hostnameStore.hostnames[EndpointConfig.EndpointType.INSTANTIATION] =
            hostNames.waterfallInstantiationHostname
        hostnameStore.hostnames[EndpointConfig.EndpointType.TRACKING] = hostNames.trackingHostname
        hostnameStore.hostnames[EndpointConfig.EndpointType.DIAGNOSTICS] =
            hostNames.diagnosticEventHostname
        hostnameStore.hostnames[EndpointConfig.EndpointType.S2S] = hostNames.s2SHostname
        configuration?.let {
            retryManager.maxRetries = it.httpMaxNumRetries.toInt()
        }
    }

    companion object {
        /**
         * Nullable static holder reachable from Java as a field; it is null until some other code
         * stores a provider in it.
         */
        @JvmField var INSTANCE: ConfigProvider? = null
    }
}
