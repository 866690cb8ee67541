/*
 * Reports true when a tunnel status is not recovering.
 */
package com.example.vpn.android

import com.example.vpn.android.tunnel.TunnelStatus

internal fun TunnelStatus.isNotRecovering(): Boolean = !recovering
