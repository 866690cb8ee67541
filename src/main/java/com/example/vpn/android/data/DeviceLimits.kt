/*
 * Device limit and usage, with paidMaxDevices defaulting to maxDevices.
 */
package com.example.vpn.android.data

data class DeviceLimits(val maxDevices: Int, val usedDevices: Long, val paidMaxDevices: Int = maxDevices)
