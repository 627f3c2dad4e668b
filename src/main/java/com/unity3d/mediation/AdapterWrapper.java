/*
 * Wraps one network initialization adapter, records its initialization state and parameters, and
 * puts a timeout around header bidding token fetches. initialize moves the state from
 * UNINITIALIZED to INITIALIZING and then to INITIALIZED or FAILED as the adapter reports back, and
 * passes each outcome on to the caller's listener. fetchHeaderBiddingToken races the adapter's
 * callbacks against a timer, and a shared flag lets only the first result reach the caller.
 */
package com.unity3d.mediation;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.AdUnitFormat;
import com.unity3d.mediation.mediationadapter.IHeaderBiddingTokenFetchListener;
import com.unity3d.mediation.mediationadapter.IMediationInitializationAdapter;
import com.unity3d.mediation.mediationadapter.IMediationInitializationListener;
import com.unity3d.mediation.mediationadapter.MediationAdapterConfiguration;
import com.unity3d.mediation.mediationadapter.errors.AdapterInitializationError;
import com.unity3d.mediation.mediationadapter.errors.HeaderBiddingTokenError;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps an adapter for initialization, and keeps track of its state
 */
public class AdapterWrapper implements AdapterWrapperInterface {
    /**
     * The context holder used for retrieving context to access storage and API calls
     */
    public final ContextWrapper contextWrapper;

    /**
     * The adapter that gets wrapped
     */
    public final IMediationInitializationAdapter adapter;

    /**
     * The ad network of the adapter
     */
    public final AdNetwork adNetwork;

    /**
     * The initialization state of the wrapped adapter.
     */
    public AtomicReference<AdapterInitState> state;

    /**
     * The initialization parameters used to initialize the adapter.
     */
    public Map<String, String> initParameters;

    @Override
    public void fetchHeaderBiddingToken(IHeaderBiddingTokenFetchListener listener,
                                        AdUnitFormat format, long
                                                   maxLoadTimeMillis) {
        // The timer or an adapter callback sets this, whichever reports first. Every later report
        // then sees true and is dropped, so the caller's listener hears at most one outcome.
        final AtomicBoolean callbackCalled = new AtomicBoolean(false);
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // This one-shot task is the timer's only work, so cancelling it here stops the
                // timer's background thread.
                timer.cancel();
                if (callbackCalled.compareAndSet(false, true)) {
                    // With a maxLoadTimeMillis of 500, the caller gets AD_NETWORK_TIMED_OUT with
                    // the message "Failed to retrieve token in 500 ms."
                    listener.onHeaderBiddingTokenFailed(HeaderBiddingTokenError.AD_NETWORK_TIMED_OUT, "Failed to retrieve token in " + maxLoadTimeMillis + " ms.");
                }
            }
        };

        // The timer is scheduled before the adapter is asked, so the timeout counts from the start
        // of the request.
        timer.schedule(timerTask, maxLoadTimeMillis);

        this.adapter.getHeaderBiddingToken(contextWrapper.context, format, new IHeaderBiddingTokenFetchListener() {
            @Override
            public void onHeaderBiddingTokenReceived(String token) {
                // A token that arrives after the timeout has fired loses this check and is
                // discarded. On success, the pending timeout is cancelled after the caller is
                // notified.
                if (callbackCalled.compareAndSet(false, true)) {
                    listener.onHeaderBiddingTokenReceived(token);
                    timer.cancel();
                }
            }

            @Override
            public void onHeaderBiddingTokenFailed(HeaderBiddingTokenError errorCode, String errorMessage) {
                if (callbackCalled.compareAndSet(false, true)) {
                    listener.onHeaderBiddingTokenFailed(errorCode, errorMessage);
                    timer.cancel();
                }
            }
        });
    }

    /**
     * Creates an adapter instance.
     *
     * @param contextWrapper The {@code ContextWrapper} to initialize with.
     * @param adapter The adapter that will be wrapped.
     * @param adNetwork The ad network that will be used for the adapter.
     */
    public AdapterWrapper(ContextWrapper contextWrapper,IMediationInitializationAdapter adapter, AdNetwork adNetwork) {
        this.contextWrapper = contextWrapper;
        this.adapter = adapter;
        this.adNetwork = adNetwork;
        // This map stays empty until initialize replaces it, so getInitParameters returns an empty
        // map before initialization.
        this.initParameters = new HashMap<>();
        this.state = new AtomicReference<>(AdapterInitState.UNINITIALIZED);
    }

    @Override
    public Enums.AdNetworkName getAdNetworkName() {
        // A null network, or one with no case below, yields UNRECOGNIZED.
        if (adNetwork != null) {
            switch (adNetwork) {
                case ADMOB:
                    return Enums.AdNetworkName.ADMOB;
                case UNITY:
                    return Enums.AdNetworkName.UNITY;
                case FACEBOOK:
                    return Enums.AdNetworkName.FACEBOOK;
                case IRONSOURCE:
                    return Enums.AdNetworkName.IRONSOURCE;
                case VUNGLE:
                    return Enums.AdNetworkName.VUNGLE;
                case MOPUB:
                    return Enums.AdNetworkName.MOPUB;
                case ADCOLONY:
                    return Enums.AdNetworkName.ADCOLONY;
                case APPLOVIN:
                    return Enums.AdNetworkName.APPLOVIN;
                case MINTEGRAL:
                    return Enums.AdNetworkName.MINTEGRAL;
                case SNAPCHAT:
                    return Enums.AdNetworkName.SNAPCHAT;
                default:
                    // Do Nothing
                    break;
            }
        }
        return Enums.AdNetworkName.UNRECOGNIZED;
    }

    @Override
    public AdapterInitState getState() {
        return state.get();
    }

    @Override
    public Map<String, String> getInitParameters() {
        // Returns the stored map itself, which is the same map the caller last passed to
        // initialize.
        return this.initParameters;
    }

    /**
     * Triggers the adapter's initialization
     *
     * @param listener The listener for wrapped initialization
     * @param initParameters The init parameters for adapter initialization
     */
    public void initialize(IMediationInitializationListener listener, Map<String, String> initParameters) {
        // The state becomes INITIALIZING before the adapter is called, so a callback that arrives
        // synchronously still finds the state it expects.
        state.set(AdapterInitState.INITIALIZING);
        this.initParameters = initParameters;
        // Consents are read from the context on each call, so the adapter gets the privacy choices
        // that are current when it initializes.
        MediationAdapterConfiguration configuration = new MediationAdapterConfiguration(initParameters, DataPrivacy.getConsents(contextWrapper.context));
        this.adapter.initialize(contextWrapper.context, new IMediationInitializationListener() {
            @Override
            public void onInitialized() {
                // This only moves the state from INITIALIZING to INITIALIZED. If the state has
                // already changed, for instance to FAILED, it is left as it is, but the listener
                // is still told of success.
                state.compareAndSet(AdapterInitState.INITIALIZING, AdapterInitState.INITIALIZED);
                listener.onInitialized();
            }

            @Override
            public void onFailed(AdapterInitializationError errorCode, String errorMessage) {
                // The state is set without a check, so a failure overrides any earlier state,
                // including INITIALIZED.
                state.set(AdapterInitState.FAILED);
                listener.onFailed(errorCode, errorMessage);
            }
        }, configuration);
    }
}
