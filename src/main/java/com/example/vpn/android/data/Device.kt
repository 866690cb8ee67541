/*
 * Registered device with its public key, a name and a state.
 */
package com.example.vpn.android.data

data class Device(val id: Long, val publicKey: String, val displayName: String = "", val state: String = "ACTIVE")
