/*
 * Trial limits: traffic cap, bytes used, device cap and server code.
 */
package com.example.vpn.android.data

data class TrialInfo(
    val trafficLimitBytes: Long,
    val usedBytes: Long,
    val maxDevices: Int,
    val serverCode: String,
)
