/*
 * Completes a password reset by calling the given callback once, synchronously.
 */
package com.example.vpn.android

internal fun resetPasswordDone(onReset: () -> Unit) {
    onReset()
}
