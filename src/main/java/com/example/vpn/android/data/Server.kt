/*
 * Immutable value holding a server's code, region and display name.
 */
package com.example.vpn.android.data

data class Server(
    val code: String,
    val region: String,
    val displayName: String,
)
