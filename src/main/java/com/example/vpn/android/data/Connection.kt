/*
 * Holds the tunnel details the server returns for a connection, parsed from JSON.
 */
package com.example.vpn.android.data

import org.json.JSONObject

data class Connection(
    val state: String, val ipv4Address: String, val ipv6Address: String,
    val endpointHost: String, val endpointPort: Int, val serverPublicKey: String,
    val accessType: String = "PAID",
) {
    companion object {
        /**
         * Throws JSONException when a required field is missing or has the wrong type; a missing
         * accessType falls back to "PAID".
         */
        fun fromJson(json: JSONObject) = Connection(
            json.getString("state"), json.getString("ipv4Address"), json.getString("ipv6Address"),
            json.getString("endpointHost"), json.getInt("endpointPort"), json.getString("serverPublicKey"),
            json.optString("accessType", "PAID"),
        )
    }
}
