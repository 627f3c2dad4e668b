package com.unity3d.mediation.s2s

import com.unity3d.mediation.EndpointConfig
import com.unity3d.mediation.instantiationservice.InstanceInfo
import com.unity3d.mediation.retrymanager.RetryManager
import com.unity3d.mediation.tracking.EventSender

internal class ServerRequestClient(
    @JvmField val serviceHostUrlManager: EndpointConfig,
    @JvmField val sessionManager: InstanceInfo,
    @JvmField val httpClient: EventSender,
    @JvmField val retryManager: RetryManager
    ): S2SEventSender {
    companion object
}
