package com.example.vpn.android.tunnel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Follows the networks under the tunnel and runs probe after each change of them. Health goes to
 * onHealth as TunnelHealthTracker sees it; the tracker drops a probe result that started before
 * the latest change. Cancelling the job unregisters the callback.
 */
internal class TunnelReachabilityMonitor(
    private val context: Context,
    private val probe: suspend () -> Unit,
    private val onHealth: (TunnelHealth) -> Unit,
) {
    fun start(scope: CoroutineScope): Job = scope.launch {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val tracker = TunnelHealthTracker()
        val networks = mutableSetOf<Network>()
        // Only the latest availability matters, so changes that arrive together count as one.
        val changes = Channel<Boolean>(Channel.CONFLATED)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { changed { networks.add(network) } }
            override fun onLost(network: Network) { changed { networks.remove(network) } }
            // The lock guards the set, which both the callbacks and the seeding below change. A
            // change is sent only when the set really changed, so a repeated onLost for a network
            // already gone sends nothing.
            private fun changed(edit: () -> Boolean) { synchronized(networks) { if (edit()) changes.trySend(networks.isNotEmpty()) } }
        }
        // A request leaves out VPN networks unless asked, so the tunnel itself is not followed.
        manager.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback)
        try {
            // The networks already there are taken at once, so no network also gives a first state.
            synchronized(networks) {
                @Suppress("DEPRECATION") val present = manager.allNetworks
                networks += present.filter { network ->
                    manager.getNetworkCapabilities(network)?.let {
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    } == true
                }
                changes.trySend(networks.isNotEmpty())
            }
            var probeJob: Job? = null
            for (available in changes) {
                // The revision is taken under the same lock as the change, so the probe launched
                // below is tagged with exactly this change.
                val revision = synchronized(tracker) { tracker.networksChanged(available); onHealth(tracker.state); tracker.revision }
                // A probe for the previous networks is stopped; if its result still arrived, the
                // tracker would drop it as being from an old revision.
                probeJob?.cancel()
                // With no network no probe runs, and the state set by networksChanged(false)
                // stands.
                if (available) probeJob = launch {
                    // A failed or timed-out probe counts as unverified; only this job's own
                    // cancellation ends it without a result.
                    val success = try { probe(); true } catch (_: Exception) { ensureActive(); false }
                    synchronized(tracker) { if (tracker.recordProbe(revision, success)) onHealth(tracker.state) }
                }
            }
        } finally {
            // This also runs on cancellation, so the callback is never left registered after the
            // job ends.
            synchronized(tracker) { tracker.stop() }
            manager.unregisterNetworkCallback(callback)
        }
    }
}
