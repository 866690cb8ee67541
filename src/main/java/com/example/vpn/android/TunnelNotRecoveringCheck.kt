package com.example.vpn.android

import com.example.vpn.android.tunnel.TunnelStatus

// Matches once the tunnel has left its recovering state.
internal val tunnelNotRecoveringCheck: suspend (TunnelStatus) -> Boolean = { !it.recovering }
