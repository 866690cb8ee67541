/*
 * Predicate over the tunnel status that matches once the tunnel is no longer recovering.
 */
package com.example.vpn.android

import com.example.vpn.android.tunnel.TunnelStatus

internal val updateTunnelNotRecoveringCheck: suspend (TunnelStatus) -> Boolean = { !it.recovering }
