package com.example.vpn.android.data

import org.json.JSONObject

/**
 * A saved VPN session together with the user and boot it belongs to, used to decide whether
 * the session may be resumed.
 */
data class ResumeTarget(
    val userId: Long,
    val bootCount: Int?,
    val saved: SavedVpn,
) {
    /** True when this target belongs to the given user, the current boot and the given device key. */
    fun matches(profileId: Long, clock: BootClock, publicKey: String): Boolean =
        userId == profileId &&
            bootCount != null &&
            bootCount == clock.bootCount &&
            saved.connection.state == "ACTIVE" &&
            saved.devicePublicKey == publicKey

    /**
     * Accepts only a subscription that still grants access with time left; a paid ACTIVE one
     * covers any saved server.
     */
    fun accepts(subscription: Subscription): Boolean {
        if (!subscription.accessAllowed) return false
        val remaining = subscription.remainingMillis()
        if (remaining == null || remaining <= 0) return false
        if (subscription.status != "ACTIVE") {
            // Any status other than ACTIVE or TRIAL_ACTIVE is refused.
            if (subscription.status != "TRIAL_ACTIVE") return false
            // A trial only covers the server it was granted for, and only a trial connection.
            if (subscription.trial?.serverCode != saved.server.code) return false
            if (saved.connection.accessType != "TRIAL") return false
        }
        return true
    }

    /**
     * A null boot count is written as JSON null so fromJson can read it back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("userId", userId)
        .put("bootCount", bootCount ?: JSONObject.NULL)
        .put("saved", saved.toJson())

    companion object {
        fun fromJson(json: JSONObject): ResumeTarget = ResumeTarget(
            userId = json.getLong("userId"),
            bootCount = if (json.isNull("bootCount")) null else json.getInt("bootCount"),
            saved = SavedVpn.fromJson(json.getJSONObject("saved")),
        )
    }
}
