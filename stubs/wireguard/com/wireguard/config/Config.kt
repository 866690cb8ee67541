// Stand-in for the WireGuard Android library's com.wireguard.config.Config: a whole tunnel
// configuration, one interface and its peers.
package com.wireguard.config

class Config private constructor(internal val interfaceSection: Interface, internal val peers: List<Peer>) {
    class Builder {
        private var interfaceSection: Interface? = null
        private val peers = mutableListOf<Peer>()

        fun setInterface(interfaceSection: Interface): Builder = apply { this.interfaceSection = interfaceSection }

        fun addPeer(peer: Peer): Builder = apply { peers += peer }

        fun build(): Config {
            val section = interfaceSection ?: bad("The configuration has no interface")
            if (peers.map { it.publicKey }.toSet().size != peers.size) bad("Two peers have the same public key")
            return Config(section, peers.toList())
        }
    }
}
