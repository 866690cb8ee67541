/*
 * Parses the Google sign-in settings from JSON.
 */
package com.example.vpn.android.data

import org.json.JSONObject

data class GoogleAuthConfig(val enabled: Boolean, val clientId: String? = null) {
    companion object {
        fun fromJson(json: JSONObject): GoogleAuthConfig {
            val enabled = json.getBoolean("enabled")
            val clientId = if (json.isNull("clientId")) null else json.getString("clientId")
            // When enabled, clientId must be present and match the Google OAuth client ID pattern,
            // or an IllegalArgumentException is thrown.
            require(!enabled || clientId?.matches(Regex("[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com")) == true)
            return GoogleAuthConfig(enabled, clientId)
        }
    }
}
