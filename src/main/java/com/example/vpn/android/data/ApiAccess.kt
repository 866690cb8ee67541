/*
 * Runs API calls one at a time behind a mutex. If the regular VPN is up, the block runs as is.
 * Otherwise a probe tests direct reach, and on failure a temporary route is started and the block
 * runs within serviceTimeoutMillis. onStage shows progress and is reset to null when a staged call
 * ends. cancel() acts only through the Job stored during a staged call.
 */
package com.example.vpn.android.data

import com.example.vpn.android.R
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.msg
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class ApiAccess(
    private val probe: suspend () -> Unit,
    private val route: TemporaryApiRoute,
    private val regularVpnRunning: () -> Boolean,
    private val onStage: (UiText?) -> Unit = {},
    private val directTimeoutMillis: Long = 6_000,
    private val serviceTimeoutMillis: Long = 120_000,
) {
    private val lock = Mutex()

    @Volatile
    private var active: Job? = null

    fun cancel() {
        active?.cancel()
    }

    suspend fun <T> run(block: suspend () -> T): T = lock.withLock {
        if (regularVpnRunning()) return@withLock block()
        active = currentCoroutineContext()[Job]
        try {
            runStaged(block)
        } finally {
            active = null
            onStage(null)
        }
    }

    // Tries the API directly first; if that fails (except on TLS errors), retries through a temporary route.
    private suspend fun <T> runStaged(block: suspend () -> T): T {
        onStage(msg(R.string.text_checking_service_connection_004))
        val direct = try {
            withTimeoutOrNull(directTimeoutMillis) {
                probe()
                true
            } ?: false
        } catch (error: IOException) {
            // If the caller was cancelled, this throws rather than treating the error as a failed
            // probe.
            currentCoroutineContext().ensureActive()
            if (ApiTrace.classify(error) == "TLS") throw error
            false
        }
        if (direct) return block()

        onStage(msg(R.string.text_temporary_service_connection_005))
        return try {
            withTimeout(serviceTimeoutMillis) {
                route.start()
                currentCoroutineContext().ensureActive()
                block()
            }
        } catch (error: Throwable) {
            // A timeout becomes ApiAccessTimeoutException only while the caller is still active;
            // otherwise ensureActive rethrows the cancellation.
            val mapped = if (error is TimeoutCancellationException) {
                currentCoroutineContext().ensureActive()
                ApiAccessTimeoutException()
            } else {
                error
            }
            throw mapped
        } finally {
            // NonCancellable lets stop run even after cancellation or timeout.
            withContext(NonCancellable) { route.stop() }
        }
    }
}
