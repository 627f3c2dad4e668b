package com.unity3d.mediation.tracking

import okhttp3.Response

/**
 * Sends an event's bytes to a URL.
 */
interface EventSender {
    /**
     * Hears how a send ended.
     */
    interface EventCallback {
        /** The send failed before an answer. */
        fun onFailure(e: Exception)

        /** The server answered; the callback closes the response. */
        fun onResponse(response: Response)
    }

    /**
     * Sends the bytes; the callback hears the result.
     */
    fun send(bytes: ByteArray, url: String, callback: EventCallback)

    companion object {
        /** The version of the diagnostics schema. */
        const val SchemaVersion = 1
    }
}
