// Stand-in for the WireGuard Android library's com.wireguard.config.Interface: the [Interface]
// section of a tunnel configuration, built from checked values.
package com.wireguard.config

import com.wireguard.crypto.KeyPair
import java.net.InetAddress

class Interface private constructor(
    internal val keyPair: KeyPair,
    internal val addresses: List<InetNetwork>,
    internal val dnsServers: List<InetAddress>,
    internal val mtu: Int?,
    internal val includedApplications: Set<String>,
) {
    class Builder {
        private var keyPair: KeyPair? = null
        private val addresses = mutableListOf<InetNetwork>()
        private val dnsServers = mutableListOf<InetAddress>()
        private var mtu: Int? = null
        private val includedApplications = linkedSetOf<String>()

        fun parsePrivateKey(privateKey: String): Builder = apply { keyPair = KeyPair(keyOf(privateKey)) }

        fun parseAddresses(addresses: String): Builder = apply { splitList(addresses).mapTo(this.addresses, ::networkOf) }

        fun parseDnsServers(dnsServers: String): Builder = apply { splitList(dnsServers).mapTo(this.dnsServers, ::inetAddressOf) }

        /** 576 is the smallest packet every IPv4 host takes; 65535 the largest an IP packet can be. */
        fun setMtu(mtu: Int): Builder = apply {
            if (mtu !in 576..65535) bad("Invalid MTU $mtu")
            this.mtu = mtu
        }

        fun includeApplication(packageName: String): Builder = apply {
            if (!packageName.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"))) bad("Invalid package name \"$packageName\"")
            includedApplications += packageName
        }

        fun build(): Interface {
            val keys = keyPair ?: bad("The interface has no private key")
            if (addresses.isEmpty()) bad("The interface has no address")
            return Interface(keys, addresses.toList(), dnsServers.toList(), mtu, includedApplications.toSet())
        }
    }
}
