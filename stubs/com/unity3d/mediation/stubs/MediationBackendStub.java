/*
 * STAND-IN for the mediation backend (not part of the SDK). A small HTTP server on 127.0.0.1 that
 * plays the instantiation, tracking, diagnostics and S2S services: it decodes the SDK's protobuf
 * requests, answers the initialization with the adapters and the SDK configuration it was set up
 * with (every host name pointing back at itself), answers an ad unit request with that ad unit's
 * configuration (an unknown ad unit gets HTTP 404), and accepts the tracking, diagnostics and S2S
 * posts, keeping all it received for the example and the tests to read.
 */
package com.unity3d.mediation.stubs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.tracking.v2.proto.AdUnitFormat2;
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents;
import com.unity3d.mediation.tracking.v2.proto.TrackingEvents;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediationBackendStub implements AutoCloseable {
    /** One post that the stand-in received. */
    public static final class Received {
        public final String path;
        public final byte[] body;

        Received(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }
    }

    public final HttpServer server;
    public final String baseUrl;
    public final List<Sdk.InitializationResponse.AdapterClass> adapters = new CopyOnWriteArrayList<>();
    public final Map<String, Sdk.ConfigurationResponse> adUnits = new ConcurrentHashMap<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** How many of the next tracking and S2S posts get HTTP 500. */
    public final AtomicInteger failingEventPosts = new AtomicInteger();
    public volatile Sdk.InitializationResponse.SdkConfiguration sdkConfiguration =
            Sdk.InitializationResponse.SdkConfiguration.newBuilder()
                    .setHeaderBiddingTokenFetchTimeoutInMilliseconds(1000)
                    .setHttpMaxNumRetries(2)
                    .setDiagnosticsEnabled(true)
                    .build();
    public volatile boolean scrubPii;

    public MediationBackendStub() throws IOException {
        this(0);
    }

    /** Starts the stand-in on a port of 127.0.0.1; 0 for any free one. */
    public MediationBackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an adapter class to the initialization response. */
    public void addAdapter(Enums.AdNetworkName network, Enums.UsageType usageType, Map<String, String> initParameters) {
        adapters.add(Sdk.InitializationResponse.AdapterClass.newBuilder()
                .setAdnetworkName(network).setUsageType(usageType).putAllInitParameters(initParameters).build());
    }

    /** Sets up an ad unit's configuration. */
    public void addAdUnit(String adUnitId, AdUnitFormat2 format, int refreshIntervalSeconds,
                          boolean impressionReporting, Sdk.ConfigurationResponse.LineItem... lineItems) {
        adUnits.put(adUnitId, Sdk.ConfigurationResponse.newBuilder()
                .setAdUnit(Sdk.ConfigurationResponse.AdUnit.newBuilder().setAdUnitId(adUnitId)
                        .setAdUnitName(adUnitId + " name").setAdUnitFormat(format)
                        .setRefreshIntervalSeconds(refreshIntervalSeconds))
                .addAllLineItems(List.of(lineItems))
                .setIsoCountryCode("FI")
                .setInstanceId(UUID.randomUUID().toString())
                .setEnableImpressionReporting(impressionReporting)
                .build());
    }

    /** A line item for {@link #addAdUnit}. */
    public static Sdk.ConfigurationResponse.LineItem lineItem(String lineItemId, Enums.AdNetworkName network,
                                                               Enums.UsageType usageType, Map<String, String> parameters) {
        return Sdk.ConfigurationResponse.LineItem.newBuilder().setLineItemId(lineItemId).setAdNetworkName(network)
                .setUsageType(usageType).setAdSourceId("source-" + lineItemId).setPlacementId("placement-" + lineItemId)
                .putAllParameters(parameters).build();
    }

    /** The bodies received on a path. */
    public List<byte[]> bodies(String path) {
        List<byte[]> bodies = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                bodies.add(r.body);
            }
        }
        return bodies;
    }

    /** The names of the tracking actions and diagnostics event types received, in order. */
    public List<String> events() {
        List<String> events = new ArrayList<>();
        for (Received r : received) {
            try {
                switch (r.path) {
                    case "/api/v1/initializationevent":
                        events.add(TrackingEvents.InitializationEvent.parseFrom(r.body).getAction().name());
                        break;
                    case "/api/v1/adunitevent":
                        events.add(TrackingEvents.AdUnitEvent.parseFrom(r.body).getAction().name());
                        break;
                    case "/api/v1/waterfallevent":
                        events.add(TrackingEvents.WaterfallEvent.parseFrom(r.body).getAction().name());
                        break;
                    case "/api/v1/lineitemevent":
                        events.add(TrackingEvents.LineItemEvent.parseFrom(r.body).getAction().name());
                        break;
                    case "/api/v2/diagnostic":
                        events.add(DiagnosticEvents.DiagnosticsEvent.parseFrom(r.body).getEventType().name());
                        break;
                    default:
                        break;
                }
            } catch (InvalidProtocolBufferException e) {
                events.add("UNPARSABLE " + r.path);
            }
        }
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        received.add(new Received(path, body));
        try {
            if (path.equals("/v1/initialization")) {
                Sdk.InitializationRequest.parseFrom(body);
                respond(exchange, 200, Sdk.InitializationResponse.newBuilder()
                        .addAllAdapterClass(adapters)
                        .setHostNames(Sdk.HostNames.newBuilder().setWaterfallInstantiationHostname(baseUrl)
                                .setTrackingHostname(baseUrl).setDiagnosticEventHostname(baseUrl)
                                .setS2SHostname(baseUrl))
                        .setSdkConfiguration(sdkConfiguration)
                        .setScrubPii(scrubPii)
                        .build().toByteArray());
            } else if (path.equals("/v1/configuration")) {
                Sdk.ConfigurationResponse adUnit = adUnits.get(Sdk.ConfigurationRequest.parseFrom(body).getAdUnitId());
                if (adUnit == null) {
                    respond(exchange, 404, "unknown ad unit".getBytes(StandardCharsets.UTF_8));
                } else {
                    respond(exchange, 200, adUnit.toBuilder().setRequestId(UUID.randomUUID().toString())
                            .setLoadId(UUID.randomUUID().toString()).setWaterfallId(UUID.randomUUID().toString())
                            .setAbVariantId("a").build().toByteArray());
                }
            } else if (path.startsWith("/api/")) {
                boolean fail = path.startsWith("/api/v1/") && failingEventPosts.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
                respond(exchange, fail ? 500 : 200, new byte[0]);
            } else {
                respond(exchange, 404, new byte[0]);
            }
        } catch (InvalidProtocolBufferException e) {
            respond(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
