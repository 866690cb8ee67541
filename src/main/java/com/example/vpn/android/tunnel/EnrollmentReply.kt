package com.example.vpn.android.tunnel

import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Bounds enrollment by total elapsed time, not by retry count.
 * Unreachable-port errors do not end the wait; receiving is retried until the deadline.
 */
internal suspend fun <T> receiveEnrollmentReply(
    timeoutMillis: Int = 1_500,
    onUnreachable: () -> Unit = {},
    receive: suspend (Int) -> T?,
): T? {
    require(timeoutMillis > 0)
    val deadlineNanos = System.nanoTime() + timeoutMillis * 1_000_000L
    while (true) {
        coroutineContext.ensureActive()
        val remainingNanos = deadlineNanos - System.nanoTime()
        if (remainingNanos <= 0) return null
        // Rounds up to whole milliseconds and never below 1, so a sub-millisecond remainder still
        // gives receive a positive timeout, e.g. 1,200,000 ns becomes 2 ms.
        val remainingMillis = ((remainingNanos + 999_999) / 1_000_000)
            .toInt()
            .coerceAtLeast(1)
        try {
            // A null reply means keep waiting; the loop retries with the shrinking remainder
            // instead of returning.
            return receive(remainingMillis) ?: continue
        } catch (_: PortUnreachableException) {
            // Pause briefly, then receive again before the deadline.
            onUnreachable()
            // The pause never exceeds the remaining time, so the deadline check runs promptly
            // afterwards.
            delay(minOf(25, remainingMillis).toLong())
        } catch (_: SocketTimeoutException) {
            // A socket timeout from receive ends the wait at once, with no retry.
            return null
        }
    }
}
