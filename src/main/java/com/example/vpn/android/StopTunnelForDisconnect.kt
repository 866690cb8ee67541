/*
 * Stops the graph's tunnel; finishDisconnect calls it on the IO dispatcher.
 */
package com.example.vpn.android

internal suspend fun MainViewModel.stopTunnelForDisconnect() {
    graph.tunnel.stop()
}
