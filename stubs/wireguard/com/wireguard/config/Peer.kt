// Stand-in for the WireGuard Android library's com.wireguard.config.Peer: a [Peer] section of a
// tunnel configuration, built from checked values.
package com.wireguard.config

import com.wireguard.crypto.Key

class Peer private constructor(
    internal val publicKey: Key,
    internal val endpoint: InetEndpoint?,
    internal val allowedIps: List<InetNetwork>,
    internal val persistentKeepalive: Int?,
) {
    class Builder {
        private var publicKey: Key? = null
        private var endpoint: InetEndpoint? = null
        private val allowedIps = mutableListOf<InetNetwork>()
        private var persistentKeepalive: Int? = null

        fun parsePublicKey(publicKey: String): Builder = apply { this.publicKey = keyOf(publicKey) }

        fun parseEndpoint(endpoint: String): Builder = apply { this.endpoint = endpointOf(endpoint.trim()) }

        fun parseAllowedIPs(allowedIps: String): Builder = apply { splitList(allowedIps).mapTo(this.allowedIps, ::networkOf) }

        /** Seconds between keepalive packets; 0 turns them off. */
        fun setPersistentKeepalive(persistentKeepalive: Int): Builder = apply {
            if (persistentKeepalive !in 0..65535) bad("Invalid persistent keepalive $persistentKeepalive")
            this.persistentKeepalive = persistentKeepalive
        }

        fun build(): Peer = Peer(publicKey ?: bad("The peer has no public key"), endpoint, allowedIps.toList(), persistentKeepalive)
    }
}
