// Stand-in for the WireGuard Android library's com.wireguard.android.backend.Statistics: the
// per-peer counters and handshake times a backend reports for a running tunnel.
package com.wireguard.android.backend

import com.wireguard.crypto.Key

class Statistics internal constructor(private val byPeer: Map<Key, PeerStats>) {
    class PeerStats internal constructor(internal val rxBytes: Long, internal val txBytes: Long, val latestHandshakeEpochMillis: Long)

    fun peers(): Set<Key> = byPeer.keys

    fun peer(peer: Key): PeerStats? = byPeer[peer]

    fun totalRx(): Long = byPeer.values.sumOf { it.rxBytes }

    fun totalTx(): Long = byPeer.values.sumOf { it.txBytes }
}
