/*
 * Reports whether a tunnel status has an outcome: any error, or a handshake recorded while active.
 */
package com.example.vpn.android

import com.example.vpn.android.tunnel.TunnelStatus

internal fun hasTunnelOutcome(status: TunnelStatus): Boolean =
    status.error != null || (status.active && status.lastHandshake > 0)
