/*
 * Runs block; on any Exception it calls stop, even under cancellation, swallows stop's failure,
 * and rethrows the original error.
 */
package com.example.vpn.android.tunnel

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun <T> runConnectionAttempt(
    stop: suspend () -> Unit,
    block: suspend () -> T,
): T {
    try {
        return block()
    } catch (error: Exception) {
        withContext(NonCancellable) {
            runCatching { stop() }
        }
        throw error
    }
}
