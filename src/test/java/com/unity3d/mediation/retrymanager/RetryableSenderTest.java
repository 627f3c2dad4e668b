/*
 * Tests RetryableSender.runWithRetries in PER_ATTEMPT mode. A scripted list of outcomes, each an
 * HTTP status or a thrown IOException, feeds one attempt each. The callback's record shows how
 * many attempts ran and where retrying stopped.
 */
package com.unity3d.mediation.retrymanager;

import static org.junit.Assert.assertEquals;

import com.unity3d.mediation.tracking.EventSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class RetryableSenderTest {

    /**
     * Builds a minimal OkHttp response; its builder needs a request, a protocol, a code and a
     * message.
     */
    private static Response response(int code) {
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("status " + code).build();
    }

    /** Sends each attempt's outcome from the list, in turn, and records what the callback heard. */
    private static List<String> run(int maxRetries, Object... outcomes) {
        RetryableSender sender = new RetryableSender();
        sender.maxRetries = maxRetries;
        List<String> heard = new ArrayList<>();
        // A one-element array serves as a mutable attempt counter, since the lambda can only
        // capture effectively final variables.
        int[] attempt = {0};
        sender.runWithRetries(callback -> {
            // Each attempt takes the next outcome. An Integer becomes a response with that status;
            // anything else becomes an IOException failure.
            Object outcome = outcomes[attempt[0]++];
            if (outcome instanceof Integer) {
                callback.onResponse(response((Integer) outcome));
            } else {
                callback.onFailure(new IOException("down"));
            }
            return Unit.INSTANCE;
        }, "event", new EventSender.EventCallback() {
            @Override
            public void onFailure(Exception e) {
                heard.add("failure");
            }

            @Override
            public void onResponse(Response response) {
                heard.add(String.valueOf(response.code()));
            }
        }, RetryManager.CallbackMode.PER_ATTEMPT);
        return heard;
    }

    @Test
    public void retriesFailedSendsUpToMaxRetries() {
        // With maxRetries 2 there are three attempts: 500, a failure and 503. The trailing 200 is
        // never reached.
        assertEquals(List.of("500", "failure", "503"), run(2, 500, "x", 503, 200));
    }

    @Test
    public void stopsAtTheFirstSuccess() {
        // A failure and then 200: the 200 ends the retries. A 204 on the first attempt also counts
        // as success.
        assertEquals(List.of("failure", "200"), run(3, "x", 200, 200, 200));
        assertEquals(List.of("204"), run(3, 204, 200));
    }
}
