package com.example.vpn.android.data

import org.json.JSONObject

/**
 * What a working connection needs to be restored: the server, the configuration the backend gave
 * and the device public key it was made for.
 */
data class SavedVpn(
    val server: Server,
    val connection: Connection,
    val devicePublicKey: String,
) {
    /** Only a configuration made for this device key and still ACTIVE can complete a handshake. */
    fun canRestore(publicKey: String): Boolean = devicePublicKey == publicKey && connection.state == "ACTIVE"

    /** The connection is written with the keys Connection.fromJson reads. */
    fun toJson(): JSONObject = JSONObject()
        .put("server", JSONObject()
            .put("code", server.code)
            .put("region", server.region)
            .put("displayName", server.displayName))
        .put("connection", JSONObject()
            .put("state", connection.state)
            .put("ipv4Address", connection.ipv4Address)
            .put("ipv6Address", connection.ipv6Address)
            .put("endpointHost", connection.endpointHost)
            .put("endpointPort", connection.endpointPort)
            .put("serverPublicKey", connection.serverPublicKey)
            .put("accessType", connection.accessType))
        .put("devicePublicKey", devicePublicKey)

    companion object {
        // A missing key throws JSONException, which SecretStore.read turns into IOException, so
        // one broken entry fails the whole read.
        fun fromJson(json: JSONObject): SavedVpn = SavedVpn(
            server = json.getJSONObject("server").let {
                // The fields are read back by position, in the order toJson writes them, so this
                // call must stay in step with the Server constructor.
                Server(it.getString("code"), it.getString("region"), it.getString("displayName"))
            },
            connection = Connection.fromJson(json.getJSONObject("connection")),
            devicePublicKey = json.getString("devicePublicKey"),
        )
    }
}
