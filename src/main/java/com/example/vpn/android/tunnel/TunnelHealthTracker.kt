/*
 * Tracks tunnel health: each network change or stop bumps revision, and a probe result applies
 * only if it started at the current revision with a network up; after stop, later calls change
 * nothing.
 */
package com.example.vpn.android.tunnel

/**
 * Tracks underlying-network transitions and rejects probe results that were
 * started before the latest transition.
 */
internal class TunnelHealthTracker {
    var hasNetwork = false
        private set
    var revision = 0L
        private set
    var state = TunnelHealth.UNKNOWN
        private set
    private var stopped = false

    fun networksChanged(available: Boolean) {
        if (stopped) return
        revision += 1
        hasNetwork = available
        state = if (available) TunnelHealth.CHECKING else TunnelHealth.WAITING_NETWORK
    }

    fun recordProbe(startRevision: Long, success: Boolean): Boolean {
        // For example, a probe started at revision 3 is dropped once a network change moves
        // revision to 4.
        if (stopped || !hasNetwork || startRevision != revision) return false
        state = if (success) TunnelHealth.VERIFIED else TunnelHealth.UNVERIFIED
        return true
    }

    fun stop() {
        stopped = true
        revision += 1
        hasNetwork = false
        state = TunnelHealth.UNKNOWN
    }
}
