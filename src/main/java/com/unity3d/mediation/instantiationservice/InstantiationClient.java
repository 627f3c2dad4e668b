/*
 * Sends the SDK's two instantiation calls, initialization and per-ad-unit configuration, as
 * protobuf POSTs. Each public request builds its message and passes the bytes to post. post looks
 * up the INSTANTIATION base URL from endpointConfig at call time, runs a blocking OkHttp call and
 * returns the body. The body is then parsed, logged when logBodies is set, and returned. HTTP
 * errors and unparsable bodies are reported to adEventTracker before the exception goes up.
 * Callers see IOException in both cases, since InvalidProtocolBufferException extends it.
 */
package com.unity3d.mediation.instantiationservice;

import com.google.protobuf.InvalidProtocolBufferException;
import com.unity3d.mediation.EndpointConfig;
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider;
import com.unity3d.mediation.deviceinfo.DeviceSnapshot;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.Logger;
import com.unity3d.mediation.mediationadapter.AdNetwork;
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw;
import com.unity3d.mediation.tracking.AdEventTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The instantiation service over HTTP: protobuf bodies posted with OkHttp.
 */
public class InstantiationClient implements InstantiationServiceClient {
    /** The path of the initialization request. */
    public static final String INITIALIZATION_PATH = "/v1/initialization";
    /** The path of the ad unit configuration request. */
    public static final String CONFIGURATION_PATH = "/v1/configuration";

    private static final MediaType PROTOBUF = MediaType.get("application/x-protobuf");
    private static final String DEFAULT_UUID = "00000000-0000-0000-0000-000000000000";

    /** The backend's hosts. */
    public final EndpointConfig endpointConfig;
    /** This SDK instance. */
    public final InstanceInfo instanceInfo;
    /** Receives the HTTP and parse errors. */
    public final AdEventTracker adEventTracker;
    /** Whether to log the requests and responses. */
    public final boolean logBodies;
    /** The device. */
    public final DeviceInfoProvider deviceInfo;
    /** The HTTP client. */
    public final OkHttpClient httpClient = new OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * @param endpointConfig The backend's hosts.
     * @param instanceInfo   This SDK instance.
     * @param adEventTracker Receives the HTTP and parse errors.
     * @param logBodies      Whether to log the requests and responses.
     * @param deviceInfo     The device.
     */
    public InstantiationClient(EndpointConfig endpointConfig, InstanceInfo instanceInfo,
                               AdEventTracker adEventTracker, boolean logBodies, DeviceInfoProvider deviceInfo) {
        this.endpointConfig = endpointConfig;
        this.instanceInfo = instanceInfo;
        this.adEventTracker = adEventTracker;
        this.logBodies = logBodies;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Blocks the calling thread for the whole HTTP exchange. It takes one device snapshot per
     * call, so each request describes the device as it is at that moment.
     */
    @Override
    public Sdk.InitializationResponse requestInitialization(String mediationId, String installationId,
                                                            Map<AdapterDataPrivacyLaw, AdapterConsentStatus> consents)
            throws IOException {
        DeviceSnapshot snapshot = deviceInfo.createSnapshot();
        // A null installationId is sent as an empty string because protobuf setters reject null.
        // The other strings are passed as given.
        Sdk.InitializationRequest.Builder request = Sdk.InitializationRequest.newBuilder()
                .setGameId(mediationId)
                .setInstallationId(installationId == null ? "" : installationId)
                .setSdkVersion(deviceInfo.getSdkVersion())
                .setInstanceId(instanceInfo.instanceId)
                .setDevice(Sdk.Device.newBuilder()
                        .setManufacturer(snapshot.getManufacturer())
                        .setModel(snapshot.getModel())
                        .setApiLevel(snapshot.getApiLevel())
                        .setOsVersion(snapshot.getOsVersion())
                        .setNetworkType(snapshot.getNetworkType().name())
                        .setScreenHeight(snapshot.getScreenHeight())
                        .setScreenWidth(snapshot.getScreenWidth())
                        .setUserAgent(snapshot.getUserAgent())
                        .setLanguage(snapshot.getLanguageCode())
                        .setDeviceType(snapshot.getDeviceType().name())
                        .setOrientation(snapshot.getOrientation().name()));
        // Adds one Consent per map entry, with the law and status as enum names, so the map's
        // iteration order sets their order in the request.
        for (Map.Entry<AdapterDataPrivacyLaw, AdapterConsentStatus> consent : consents.entrySet()) {
            request.addConsents(Sdk.Consent.newBuilder()
                    .setLaw(consent.getKey().name())
                    .setStatus(consent.getValue().name()));
        }
        // Initialization has no ad unit, so DEFAULT_UUID fills the ad-unit slot of post and of the
        // parse-failure report.
        byte[] body = post(INITIALIZATION_PATH, request.build().toByteArray(), mediationId, DEFAULT_UUID);
        try {
            return log(Sdk.InitializationResponse.parseFrom(body));
        } catch (InvalidProtocolBufferException e) {
            // Reports, then rethrows the same exception, so the caller still sees the parse
            // failure.
            adEventTracker.reportInstantiationProtoParseFailed(mediationId, DEFAULT_UUID);
            throw e;
        }
    }

    @Override
    public Sdk.ConfigurationResponse requestAdUnitConfiguration(String mediationId, String adUnitId,
                                                                String installationId,
                                                                ArrayList<AdNetworkPlacement> adNetworkPlacements,
                                                                String sessionId, Map<String, String> loadParameters,
                                                                String adSessionId) throws IOException {
        Sdk.ConfigurationRequest.Builder request = Sdk.ConfigurationRequest.newBuilder()
                .setGameId(mediationId)
                .setAdUnitId(adUnitId)
                .setInstallationId(installationId == null ? "" : installationId)
                .setSessionId(sessionId)
                .setSdkVersion(deviceInfo.getSdkVersion());
        // Each placement becomes a header-bidding token. toAdNetworkName throws
        // IllegalArgumentException for a network with no matching backend name, which stops the
        // request before it is sent.
        for (AdNetworkPlacement placement : adNetworkPlacements) {
            request.addTokens(Sdk.HeaderBiddingToken.newBuilder()
                    .setAdNetworkName(toAdNetworkName(placement.adNetwork))
                    .setToken(placement.token));
        }
        // A null map adds no load parameters.
        if (loadParameters != null) {
            request.putAllLoadParameters(loadParameters);
        }
        // Unlike initialization, the real adUnitId is used for HTTP and parse error reports.
        byte[] body = post(CONFIGURATION_PATH, request.build().toByteArray(), mediationId, adUnitId);
        try {
            return log(Sdk.ConfigurationResponse.parseFrom(body));
        } catch (InvalidProtocolBufferException e) {
            adEventTracker.reportInstantiationProtoParseFailed(mediationId, adUnitId);
            throw e;
        }
    }

    /**
     * Maps an adapter network to the backend's name for it.
     *
     * @param adNetwork The network.
     * @return The backend's name.
     */
    public static Enums.AdNetworkName toAdNetworkName(AdNetwork adNetwork) {
        // UNKNOWN is the one special case. Every other network maps by identical constant name,
        // for example AdNetwork.UNITY to AdNetworkName.UNITY. Enum.valueOf throws
        // IllegalArgumentException when the backend enum lacks that name.
        return adNetwork == AdNetwork.UNKNOWN
                ? Enums.AdNetworkName.UNKNOWN_AD_NETWORK_NAME
                : Enums.AdNetworkName.valueOf(adNetwork.name());
    }

    private byte[] post(String path, byte[] body, String mediationId, String adUnitId) throws IOException {
        // The base URL is read on every call, so a change to the store's INSTANTIATION entry
        // applies to the next request. A null base is concatenated as the text "null".
        String url = endpointConfig.getEndpoint(EndpointConfig.EndpointType.INSTANTIATION) + path;
        Request request;
        // OkHttp rejects a URL that is not valid http or https with IllegalArgumentException. It
        // is rewrapped so callers only handle IOException.
        try {
            request = new Request.Builder().url(url).post(RequestBody.create(body, PROTOBUF)).build();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid instantiation service URL: " + url, e);
        }
        // execute() blocks and is bounded by the client's 30-second call timeout.
        // Try-with-resources closes the response and its body on every path.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // Any non-2xx status is reported with the URL and code, then turned into an
                // IOException. There is no retry.
                adEventTracker.reportInstantiationHttpError(mediationId, adUnitId, url, response.code());
                throw new IOException("Instantiation service answered HTTP " + response.code() + " for " + url);
            }
            // A missing body is returned as an empty array, so the caller's parse step runs in
            // every case.
            return response.body() == null ? new byte[0] : response.body().bytes();
        }
    }

    /**
     * Returns its argument unchanged so callers can wrap the parse inline. It converts the message
     * to text only when logBodies is set.
     */
    private <T> T log(T message) {
        if (logBodies) {
            Logger.finer(String.valueOf(message));
        }
        return message;
    }
}
