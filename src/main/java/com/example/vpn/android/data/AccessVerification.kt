/*
 * Reads and applies the subscription within a timeout, failing with a payment error on denied or
 * expired access and a verification error on timeout.
 */
package com.example.vpn.android.data

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun verifyRestoredAccess(
    read: suspend () -> Subscription,
    apply: suspend (Subscription) -> Unit,
    timeoutMillis: Long = 15_000,
) {
    // Null only when the timeout elapses; exceptions from read, apply or the access check
    // propagate.
    val verified = withTimeoutOrNull(timeoutMillis) {
        val subscription = read()
        currentCoroutineContext().ensureActive()
        apply(subscription)
        // No access or an expired subscription means payment is required
        if (!subscription.accessAllowed || subscription.remainingMillis() == 0L) {
            throw PaymentRequiredException()
        }
        true
    } == true
    if (!verified) throw AccessVerificationException()
}
