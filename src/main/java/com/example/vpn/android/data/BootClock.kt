/*
 * Elapsed milliseconds paired with a boot count that may be null.
 */
package com.example.vpn.android.data

data class BootClock(val elapsedMillis: Long, val bootCount: Int?)
