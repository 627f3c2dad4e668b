/*
 * Counts increments per string key, storing each count with the millisecond time of its latest
 * increment.
 */
package com.unity3d.mediation

import java.util.concurrent.ConcurrentHashMap

class KeyedCounter {

    val counts = ConcurrentHashMap<String, Pair<Int, Long>>()

    @Synchronized
    fun reset(key: String) {
        counts.remove(key)
    }

    @Synchronized
    fun increment(key: String) {
        // Synchronization stops two increments from reading the same old count and losing one.
        counts[key]?.let {
            counts[key] = Pair(it.first + 1, System.currentTimeMillis())
        } ?: run {
            counts[key] = Pair(1, System.currentTimeMillis())
        }
    }
}
