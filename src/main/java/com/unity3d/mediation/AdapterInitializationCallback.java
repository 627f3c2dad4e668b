/*
 * Receives the outcome of one ad network adapter's initialization, logs it, and reports it to the
 * event tracker together with how long initialization took. The constructor captures the network
 * name and the adapter and SDK versions once, so both callbacks log and report the same values.
 * Because the start time is fixed when the object is built, it should be created just before the
 * adapter starts initializing.
 */
package com.unity3d.mediation;

import android.os.SystemClock;

import com.unity3d.mediation.ad.AdSessionIds;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.mediationadapter.IMediationInitializationListener;
import com.unity3d.mediation.mediationadapter.errors.AdapterInitializationError;
import com.unity3d.mediation.tracking.AdEventTracker;

import java.util.Map;

public class AdapterInitializationCallback implements IMediationInitializationListener {

    public final Enums.AdNetworkName adNetworkName;
    public final String adapterVersion;
    public final String sdkVersion;
    public final Map<String, String> adapterParams;
    public final String sessionId;
    /**
     * Captured at construction. Each callback subtracts it from SystemClock.elapsedRealtime() to
     * get the duration, so a start of 1000 and a callback at 1350 gives 350 ms.
     */
    public final long startTimeMillis = AdSessionIds.elapsedRealtime();
    public final AdEventTracker eventTracker;

    public AdapterInitializationCallback(String sessionId, Map<String, String> adapterParams, AdapterWrapperInterface adapter, AdEventTracker eventTracker) {
        this.adNetworkName = adapter.getAdNetworkName();

        this.adapterVersion = AdSessionIds.getAdapterVersion(adapter.getAdNetworkName());
        this.sdkVersion = AdSessionIds.getSdkVersion(adapter.getAdNetworkName());
        this.adapterParams = adapterParams;
        this.eventTracker = eventTracker;
        this.sessionId = sessionId;
    }

    @Override
    public void onFailed(AdapterInitializationError adapterInitializationError, String message) {
        // The duration is taken first, so the time spent logging is not counted.
        long initDurationMillis = SystemClock.elapsedRealtime() - startTimeMillis;

        Logger.warning(this.adNetworkName + " adapter failed to initialize. Adapter Version: " + this.adapterVersion + ". SDK Version: " + this.sdkVersion + ".");
        // The error type and the adapter's message are passed along, so the report records why
        // initialization failed and not only that it did.
        this.eventTracker.reportAdapterInitFailed(sessionId,
                "00000000-0000-0000-0000-000000000000", AdSessionIds.toAdNetwork(this.adNetworkName) , this.adapterParams, initDurationMillis, message, adapterInitializationError);
    }

    @Override
    public void onInitialized() {
        long initDurationMillis = SystemClock.elapsedRealtime() - startTimeMillis;

        Logger.info(this.adNetworkName + " adapter initialized. Adapter Version: " + this.adapterVersion + ". SDK Version: " + this.sdkVersion + ".");
        this.eventTracker.reportAdapterInitSuccess(sessionId,
                "00000000-0000-0000-0000-000000000000", AdSessionIds.toAdNetwork(this.adNetworkName), this.adapterParams, initDurationMillis);
    }

}
