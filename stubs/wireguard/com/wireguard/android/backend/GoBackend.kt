// Stand-in for the WireGuard Android library's com.wireguard.android.backend.GoBackend, the native
// (wireguard-go) tunnel device. No device is opened here: it keeps the state and configuration
// it is given, tells the tunnel of each change, and while a configuration is up reports a
// handshake with each of its peers (renewed as WireGuard rekeys, every two minutes) and no
// traffic, so that the app's own code runs.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var running: Tunnel? = null
    private var config: Config? = null
    private var handshakeMillis = 0L

    @Synchronized
    fun getState(tunnel: Tunnel): Tunnel.State = if (tunnel === running) Tunnel.State.UP else Tunnel.State.DOWN

    /** One tunnel runs at a time: bringing one up takes down another that runs. */
    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            requireNotNull(config) { "A tunnel comes up only with a configuration" }
            running?.takeIf { it !== tunnel }?.let { takeDown(it) }
            val changed = running !== tunnel
            running = tunnel
            this.config = config
            handshakeMillis = System.currentTimeMillis()
            if (changed) tunnel.onStateChange(Tunnel.State.UP)
        } else if (tunnel === running) {
            takeDown(tunnel)
        }
        return getState(tunnel)
    }

    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics {
        val statistics = Statistics()
        val peers = config?.takeIf { tunnel === running }?.peers ?: return statistics
        val now = System.currentTimeMillis()
        if (now - handshakeMillis >= REKEY_AFTER_MILLIS) handshakeMillis = now
        // Bytes received and sent are always zero here, unlike the library, which reports the
        // counts its running tunnel device keeps.
        peers.forEach { statistics.add(it.publicKey, 0, 0, handshakeMillis) }
        return statistics
    }

    private fun takeDown(tunnel: Tunnel) {
        running = null
        config = null
        handshakeMillis = 0L
        tunnel.onStateChange(Tunnel.State.DOWN)
    }

    private companion object {
        const val REKEY_AFTER_MILLIS = 120_000L
    }
}
