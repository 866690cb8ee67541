/*
 * Monthly upload and download byte totals, with an optional last sample time.
 */
package com.example.vpn.android.data

data class Traffic(
    val month: String,
    val uploadedBytes: Long,
    val downloadedBytes: Long,
    val lastSampleAt: String?,
)
