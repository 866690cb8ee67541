/*
 * Tunnel health states, set by TunnelHealthTracker on network changes, probes and stop.
 */
package com.example.vpn.android.tunnel

enum class TunnelHealth {
    UNKNOWN,
    WAITING_NETWORK,
    CHECKING,
    VERIFIED,
    UNVERIFIED,
}
