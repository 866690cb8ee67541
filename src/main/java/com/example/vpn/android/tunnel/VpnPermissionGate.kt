/*
 * Serializes the system VPN consent flow: ensure suspends until whoever observes requested reports
 * the user's choice through complete.
 */
package com.example.vpn.android.tunnel

import android.content.Context
import android.net.VpnService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class VpnPermissionGate(private val context: Context) {
    private val lock = Mutex()
    @Volatile private var answer: CompletableDeferred<Boolean>? = null
    private val mutable = MutableStateFlow(false)
    val requested: StateFlow<Boolean> = mutable.asStateFlow()

    suspend fun ensure() {
        // The finally block resets the flag and the deferred even if await is cancelled; a false
        // answer throws VpnPermissionException.
        lock.withLock {
            // A null intent means VPN permission is already granted
            VpnService.prepare(context) ?: return
            val deferred = CompletableDeferred<Boolean>()
            answer = deferred
            mutable.value = true
            try {
                if (!deferred.await()) throw VpnPermissionException()
            } finally {
                mutable.value = false
                answer = null
            }
        }
    }

    fun complete(granted: Boolean) {
        // Does nothing when no request is pending; only the first answer counts, since a deferred
        // completes once.
        answer?.complete(granted)
    }
}
