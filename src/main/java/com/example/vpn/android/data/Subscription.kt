/*
 * Subscription status from the server, with remaining time measured on the server's clock, not the
 * device's.
 */
package com.example.vpn.android.data

import java.time.Duration
import java.time.Instant

data class Subscription(
    val status: String,
    val expiresAt: String?,
    val serverTime: String,
    val accessAllowed: Boolean,
    val roundTripMillis: Long = 0,
    val trial: TrialInfo? = null,
) {
    /**
     * Expiry minus serverTime minus round trip, floored at 0; null if there is no expiry.
     */
    fun remainingMillis(): Long? = expiresAt?.let {
        (Duration.between(Instant.parse(serverTime), Instant.parse(it)).toMillis() - roundTripMillis)
            .coerceAtLeast(0)
    }
}
