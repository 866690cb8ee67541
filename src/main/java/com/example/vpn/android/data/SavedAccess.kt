package com.example.vpn.android.data

import java.time.Instant

import org.json.JSONObject

/**
 * The last access verdict the backend gave us, plus the device clock at that moment.
 */
data class SavedAccess(
    val subscription: Subscription,
    val savedElapsedMillis: Long,
    val bootCount: Int?,
) {
    /**
     * Re-derive the remaining access for the current moment, or null when it cannot be
     * trusted (boot identity unknown or changed, inconsistent elapsed time, no remaining time).
     */
    fun remainingMillis(clock: BootClock): Long? {
        val saved = bootCount
        val now = clock.bootCount
        if (saved == null || now == null || now != saved) return null
        // Elapsed time going backwards within the same boot means the saved reading is
        // inconsistent, so nothing is derived from it.
        if (savedElapsedMillis < 0 || clock.elapsedMillis < savedElapsedMillis) return null

        // Access that was already denied, or any non-ACTIVE status, yields zero rather than null,
        // so snapshot keeps the saved status.
        if (!subscription.accessAllowed || subscription.status != "ACTIVE") return 0

        val ending = subscription.remainingMillis() ?: return null
        val elapsed = clock.elapsedMillis - savedElapsedMillis
        // Saved remaining time minus time since saving, floored at zero: 60000 remaining, 15000
        // elapsed gives 45000.
        return (ending - elapsed).coerceAtLeast(0)
    }

    /** Current-moment view the UI should show; NEEDS_VERIFICATION when the saved verdict cannot be trusted. */
    fun snapshot(clock: BootClock): Subscription {
        // An untrusted verdict keeps the saved fields but is shown as needing verification with
        // access denied.
        val remaining = remainingMillis(clock) ?: return subscription.copy(
            status = "NEEDS_VERIFICATION",
            accessAllowed = false,
        )
        val elapsed = clock.elapsedMillis - savedElapsedMillis
        // Server time moves forward by device elapsed time, for example 12:00:00Z plus 90000 ms
        // gives 12:01:30Z.
        val now = Instant.parse(subscription.serverTime).plusMillis(elapsed)
        return subscription.copy(
            status = if (remaining == 0L && subscription.status == "ACTIVE") "EXPIRED" else subscription.status,
            serverTime = now.toString(),
            accessAllowed = remaining > 0,
        )
    }

    /**
     * Subscription fields are stored flat beside the clock fields; fromJson must read the same
     * keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("status", subscription.status)
        .put("expiresAt", subscription.expiresAt)
        .put("serverTime", subscription.serverTime)
        .put("accessAllowed", subscription.accessAllowed)
        .put("roundTripMillis", subscription.roundTripMillis)
        .put("savedElapsedMillis", savedElapsedMillis)
        .put("bootCount", bootCount ?: JSONObject.NULL)

    companion object {
        fun fromJson(json: JSONObject): SavedAccess = SavedAccess(
            subscription = Subscription(
                status = json.getString("status"),
                expiresAt = if (json.isNull("expiresAt")) null else json.getString("expiresAt"),
                serverTime = json.getString("serverTime"),
                accessAllowed = json.getBoolean("accessAllowed"),
                roundTripMillis = json.getLong("roundTripMillis"),
            ),
            savedElapsedMillis = json.getLong("savedElapsedMillis"),
            bootCount = if (json.isNull("bootCount")) null else json.getInt("bootCount"),
        )
    }
}
