/*
 * Stops the graph's tunnel; passed as the connection attempt's stop step.
 */
package com.example.vpn.android

internal suspend fun MainViewModel.stopTunnelForOperation() {
    graph.tunnel.stop()
}
