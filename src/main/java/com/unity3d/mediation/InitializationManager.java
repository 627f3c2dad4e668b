package com.unity3d.mediation;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.mediation.ad.AdSessionIds;
import com.unity3d.mediation.errors.SdkInitializationError;
import com.unity3d.mediation.instantiationservice.InstantiationServiceClient;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.IMediationInitializationAdapter;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.ShowEventTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Responsible for management of initialization of SDK adapters and endpoints.
 */
public class InitializationManager implements InitializationService {

    /**
     * The initialization listeners. Contains all the listeners prior to initialization.
     */
    public final ArrayList<IInitializationListener> initializationListeners;

    /**
     * The SDK initialization state.
     */
    public final AtomicReference<InitializationState> state;

    /**
     * The mediation ID associated with this Unity Mediation instance.
     */
    public String mediationId;

    /**
     * The SDK init timeout config that will be updated from configuration response.
     */
    public final TimeoutConfig timeoutConfig;

    /**
     * The adapter initializer responsible for initializing the network adapters.
     */
    public AdapterInitializer adapterInitializer;

    /**
     * The configuration provider where game endpoints should be retrieved from for initialization.
     */
    public final ConfigProvider configProvider;

    /**
     * The instantiation service client used for initialization network call.
     */
    public final InstantiationServiceClient instantiationClient;

    /**
     * The event tracker to track initialization metrics.
     */
    public final ShowEventTracker initTracker;

    /**
     * The event tracker to track SDK diagnostic metrics.
     */
    public final AdEventTracker diagnostics;

    /**
     * An application context holder.
     */
    public final ContextHolder contextHolder;

    /**
     * Main Thread executor.
     */
    public final MainThreadExecutor mainThreadExecutor;

    /**
     * The background task executor.
     */
    public final ExecutorService executor;

    /**
     * Application context holder.
     */
    public final Context context;

    /**
     * Installation identifier associated with this Unity Mediation instance.
     */
    public String installationId;

    /**
     * Constructor for an initialization manager.
     *
     * @param configProvider The global configuration provider.
     * @param instantiationClient The instantiation HTTP client.
     * @param timeoutConfig The timeout configuration to be used during initialization.
     * @param initTracker The initialization tracker.
     * @param diagnostics The diagnostics tracker.
     * @param contextHolder The application context holder.
     * @param mainThreadExecutor The main thread executor.
     * @param executor The executor service to run initialization tasks on.
     * @param context The application context.
     */
    public InitializationManager(ConfigProvider configProvider,
                                 InstantiationServiceClient instantiationClient,
                                 TimeoutConfig timeoutConfig,
                                 ShowEventTracker initTracker,
                                 AdEventTracker diagnostics,
                                 ContextHolder contextHolder,
                                 MainThreadExecutor mainThreadExecutor,
                                 ExecutorService executor,
                                 Context context){

        this.configProvider = configProvider;
        this.instantiationClient = instantiationClient;
        this.timeoutConfig = timeoutConfig;
        this.initTracker = initTracker;
        this.diagnostics = diagnostics;
        this.contextHolder = contextHolder;
        this.mainThreadExecutor = mainThreadExecutor;
        // Only the executor is checked for null. Initialization cannot run without it.
        this.executor = Objects.requireNonNull(executor);
        this.context = context;
        this.initializationListeners = new ArrayList<>();
        this.state = new AtomicReference<>(InitializationState.UNINITIALIZED);
        // This placeholder stays until the first initialize call takes the id from its
        // configuration.
        this.mediationId = "UNINITIALIZED";
    }

    /**
     * Factory method to create an adapter to be used in initialization.
     *
     * @param contextHolder The context holder to retrieve context for initialization.
     * @param adapterClass The adapter class description from the initialization response.
     * @return An instance of an adapter, or null if no adapter is available for the ad network.
     */
    public final AdapterWrapperInterface createAdapter(ContextHolder contextHolder, Sdk.InitializationResponse.AdapterClass adapterClass) {
        // Returns null when the network name cannot be converted or no adapter is found, which
        // both surface as IllegalArgumentException. The holder must be a ContextWrapper, or the
        // cast throws.
        try {
            AdNetwork adNetwork = AdSessionIds.toAdNetwork(adapterClass.getAdnetworkName());
            ContextWrapper contextWrapper = (ContextWrapper) contextHolder;

            IMediationInitializationAdapter adapter = MediationAdaptersManager.INSTANCE
                    .getInitializationAdapterForAdNetwork(adNetwork);

            return new AdapterWrapper(contextWrapper, adapter, adNetwork);
        }catch (IllegalArgumentException exception) {
            Logger.fine("AdapterFactory.getAdapter(" + adapterClass.getAdnetworkName().name() + ") failed with exception " + exception.getMessage());
            return null;
        }
    }

    @Override
    public void initialize(InitializationConfiguration config) {

        // A null configuration throws NullPointerException before any state changes.
        Objects.requireNonNull(config);
        // The ids and the adapter initializer are replaced only while no initialization runs or has run.
        if (this.state.get() == InitializationState.UNINITIALIZED) {
            this.mediationId = config.mediationId;

            // This is null when the parameters lack an "installation_id" entry.
            this.installationId = config.parameters.get("installation_id");
            diagnostics.setSessionId(installationId);

            adapterInitializer = new AdapterInitializer(mediationId, diagnostics, timeoutConfig);
        }

        final IInitializationListener userProvidedInitializationListener = config.listener;

        // Only the caller that wins this compare-and-set starts a run. Concurrent callers fall
        // through to the branches below.
        if (this.state.compareAndSet(InitializationState.UNINITIALIZED, InitializationState.INITIALIZING)) {
            diagnostics.reportMediationInitCalled(mediationId, "00000000-0000-0000-0000-000000000000");

            // The initialization tracking is being started.
            initTracker.onInitializeCalled(mediationId, this.installationId);

            // The network round trip runs on the background executor, never on the caller's
            // thread.
            executor.submit(()-> runInitialization(mediationId, userProvidedInitializationListener, this.installationId));
        }
        // Initialize is called when the SDK has already initialized
        // If there is a callback to be called, emit the complete event.
        else if (this.state.get() == InitializationState.INITIALIZED){
            Logger.info("Unity Mediation SDK has already initialized.");
            if (userProvidedInitializationListener != null) {
                mainThreadExecutor.post(userProvidedInitializationListener::onInitializationComplete);
            }
            // Listeners queued before completion are also drained here.
            notifyInitializationComplete();
        }
        // Initialize is called while the SDK is initializing: the listener hears how it ends.
        else if (userProvidedInitializationListener != null) {
            // The wrapper moves the user's callbacks onto the main thread. If initialization
            // finished after the checks above, addListener calls it at once.
            addListener(new IInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    mainThreadExecutor.post(userProvidedInitializationListener::onInitializationComplete);
                }

                @Override
                public void onInitializationFailed(SdkInitializationError errorCode, String msg) {
                    mainThreadExecutor.post(() -> userProvidedInitializationListener.onInitializationFailed(errorCode, msg));
                }
            });
        }
    }

    /**
     * Helper method that contains SDK initialization flow.
     *
     * @param mediationId The mediation ID associated with this Unity Mediation instance.
     * @param userProvidedInitializationListener The initialization listener.
     * @param installationId Installation identifier associated with this Unity Mediation instance.
     */
    public final void runInitialization(final String mediationId,
                                   final IInitializationListener userProvidedInitializationListener,
                                   final String installationId) {
        // Requests the SDK configuration, applies it, stores the PII flag and creates the network
        // adapters, then marks the SDK initialized. An IOException resets the state so initialize
        // can be called again.
        List<Sdk.InitializationResponse.AdapterClass> classes;
        long initializationDelayInMilliseconds = 0;
        final Map<AdapterDataPrivacyLaw, AdapterConsentStatus> consents = DataPrivacy.getConsents(context);
        try {
            final Sdk.InitializationResponse sdkInitResponse = instantiationClient.requestInitialization(mediationId, installationId, consents);
            classes = sdkInitResponse.getAdapterClassList();

            // This runs even without an SDK configuration. In that case it receives the protobuf
            // default message.
            configProvider.applyConfiguration(sdkInitResponse.getHostNames(), sdkInitResponse.getSdkConfiguration());

            if (sdkInitResponse.hasSdkConfiguration()) {
                Sdk.InitializationResponse.SdkConfiguration sdkConfiguration = sdkInitResponse.getSdkConfiguration();

                // The delay and timeouts change only when the response carries an SDK
                // configuration. Otherwise the delay stays 0 and earlier timeouts are kept.
                initializationDelayInMilliseconds = sdkConfiguration.getInitializationDelayInMilliseconds();
                timeoutConfig.setHeaderBiddingTokenFetchTimeout(sdkConfiguration.getHeaderBiddingTokenFetchTimeoutInMilliseconds());
                diagnostics.setEnabled(sdkConfiguration.getDiagnosticsEnabled());
            }

            // Save scrub pii boolean returned from the network.
            boolean scrubPii = sdkInitResponse.getScrubPii();
            SharedPreferences.Editor editor = context.getSharedPreferences(DataPrivacy.PREFERENCES, Context.MODE_PRIVATE).edit();
            editor.putBoolean("scrub_pii", scrubPii);
            // apply() writes asynchronously and does not report errors.
            editor.apply();

            // Create the network adapters to be initialized.
            for (Sdk.InitializationResponse.AdapterClass adapter : classes) {
                final HashMap<String, String> initParameters = new HashMap<>();
                initParameters.putAll(adapter.getInitParametersMap());

                // createAdapter may return null, and the null is passed on as is.
                final AdapterWrapperInterface adapterWrapper = createAdapter(contextHolder, adapter);
                adapterInitializer.initializeAdapter(adapter,  adapterWrapper, initParameters);
            }
        } catch (IOException exception) {
            // Going back to UNINITIALIZED lets a later initialize call retry, and that call
            // replaces the ids and the adapter initializer.
            state.set(InitializationState.UNINITIALIZED);
            final String errorMessage = exception.getMessage();
            diagnostics.reportSdkInitFailed(mediationId, "00000000-0000-0000-0000-000000000000", errorMessage);
            initTracker.onInitializeFailed(mediationId, installationId);

            final SdkInitializationError errorCode = SdkInitializationError.NETWORK_ERROR;
            // Notify initialization failure
            synchronized (initializationListeners) {
                for (IInitializationListener listener : initializationListeners) {
                    listener.onInitializationFailed(errorCode, errorMessage);
                }
                initializationListeners.clear();
            }

            Logger.severe("Initialization has failed due to: " + errorMessage);
            if (userProvidedInitializationListener != null) {
                mainThreadExecutor.post(() -> userProvidedInitializationListener.onInitializationFailed(errorCode, errorMessage));
            }
            return;
        }

        // A server-provided delay holds back completion. An interrupt ends the wait early and
        // initialization still completes, with the interrupt flag restored.
        if (initializationDelayInMilliseconds > 0) {
            try {
                Thread.sleep(initializationDelayInMilliseconds);
            } catch (InterruptedException e) {
                // Restore the interrupted status of the thread.
                Thread.currentThread().interrupt();
            }
        }
        // The state is set before notifying. A listener added from now on is called directly by
        // addListener instead of being queued after the drain.
        state.set(InitializationState.INITIALIZED);

        notifyInitializationComplete();

        initTracker.onInitializeSucceeded(mediationId, installationId);

        Logger.info("The Unity Mediation SDK has been initialized.");
        if (userProvidedInitializationListener != null) {
            this.mainThreadExecutor.post(userProvidedInitializationListener::onInitializationComplete);
        }
    }

    @Override
    public void addListener(IInitializationListener listener) {
        // This shares its lock with the drains, so a listener is either queued before a drain or
        // sees the final state. A listener added once INITIALIZED is called synchronously on the
        // caller's thread.
        synchronized (initializationListeners) {
            switch (state.get()) {
                case INITIALIZED:
                    listener.onInitializationComplete();
                    break;
                case INITIALIZING:
                case UNINITIALIZED:
                    initializationListeners.add(listener);
                    break;
            }
        }
    }

    @Override
    public InitializationState getState() {
        return state.get();
    }

    @Override
    public String getMediationId() {
        return this.mediationId;
    }

    /**
     * Helper method to notify initialization listeners on complete event.
     */
    public final void notifyInitializationComplete() {
        // This runs under the lock. A listener that calls addListener from its callback re-enters
        // the lock, sees INITIALIZED and is called directly rather than modifying the list
        // mid-iteration.
        synchronized (initializationListeners) {
            for (IInitializationListener listener: initializationListeners) {
                listener.onInitializationComplete();
            }
            initializationListeners.clear();
        }
    }

    @Override
    public String getInstallationId() {
        return this.installationId;
    }
}
