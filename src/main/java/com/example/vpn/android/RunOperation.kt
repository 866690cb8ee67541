package com.example.vpn.android

import com.example.vpn.android.tunnel.runConnectionAttempt
import kotlinx.coroutines.flow.first

internal suspend fun MainViewModel.runOperation(network: Boolean, connecting: Boolean, block: suspend () -> Unit) {
    // Network work waits until the tunnel has finished recovering.
    if (network && tunnel.value.recovering) {
        // Suspends until a status arrives whose recovering flag is false.
        tunnel.first { it.isNotRecovering() }
    }
    when {
        // Connecting takes precedence over network, so a connecting block never goes through
        // graph.access.
        connecting -> runConnectionAttempt({ stopTunnelForOperation() }, block)
        network -> graph.access.run(block)
        else -> block()
    }
}

// RunOperation.2's runOperation hands its block here, with MainViewModel.operation()'s flags.
internal suspend fun operationWork(network: Boolean, model: MainViewModel, connecting: Boolean, block: suspend () -> Unit) =
    model.runOperation(network, connecting, block)
