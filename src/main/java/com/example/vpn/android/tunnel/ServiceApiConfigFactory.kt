/*
 * Builds a tunnel Config for one fixed service endpoint: a single /32 address in 10.67.0.x,
 * traffic limited to one app package, and one peer that routes only 10.67.0.1.
 */
package com.example.vpn.android.tunnel

import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer

internal object ServiceApiConfigFactory {
    fun create(
        address: String,
        privateKey: String,
        serverKey: String,
        packageName: String,
    ): Config {
        val host = address.removePrefix("10.67.0.").removeSuffix("/32").toIntOrNull()
        require(host != null && host in 2..254 && address == "10.67.0.$host/32")
        require(packageName.isNotBlank())
        val interfaceSection = Interface.Builder()
            .parsePrivateKey(privateKey)
            .parseAddresses(address)
            .includeApplication(packageName)
            .setMtu(1_280)
            .build()
        val peer = Peer.Builder()
            .parsePublicKey(serverKey)
            .parseEndpoint("203.0.113.10:49661")
            .parseAllowedIPs("10.67.0.1/32")
            .setPersistentKeepalive(5)
            .build()
        return Config.Builder().setInterface(interfaceSection).addPeer(peer).build()
    }
}
