/*
 * Builds a WireGuard Config for a connection after validating its fields; each require throws
 * IllegalArgumentException before any builder runs, while malformed keys or addresses surface as
 * BadConfigException from the parsers.
 */
package com.example.vpn.android.tunnel

import com.example.vpn.android.data.Connection
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer

object VpnConfigFactory {
    @Throws(BadConfigException::class)
    fun create(connection: Connection, privateKey: String): Config {
        require(connection.state == "ACTIVE") { "VPN access is not confirmed" }
        require(connection.ipv4Address.matches(Regex("[0-9.]+/32"))) { "Invalid assigned IPv4" }
        require(connection.ipv6Address.matches(Regex("[0-9a-fA-F:]+/128"))) { "Invalid assigned IPv6" }
        require(connection.endpointPort in 1..65535) { "Invalid endpoint port" }
        require(connection.endpointHost.matches(Regex("[A-Za-z0-9][A-Za-z0-9.:-]{0,252}"))) { "Invalid endpoint host" }
        // A host containing a colon is treated as IPv6 and bracketed so the port separator stays
        // unambiguous, e.g. 2001:db8::1 with port 51820 becomes [2001:db8::1]:51820.
        val endpointHost = if (':' in connection.endpointHost) "[${connection.endpointHost}]" else connection.endpointHost
        val interfaceConfig = Interface.Builder()
            .parsePrivateKey(privateKey)
            .parseAddresses("${connection.ipv4Address}, ${connection.ipv6Address}")
            .parseDnsServers("1.1.1.1, 1.0.0.1")
            .setMtu(1280)
            .build()
        val peer = Peer.Builder()
            .parsePublicKey(connection.serverPublicKey)
            .parseEndpoint("${endpointHost}:${connection.endpointPort}")
            .parseAllowedIPs("0.0.0.0/0, ::/0")
            .setPersistentKeepalive(25)
            .build()
        return Config.Builder().setInterface(interfaceConfig).addPeer(peer).build()
    }
}
