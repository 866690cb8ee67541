package com.example.vpn.android.data

/** Client id and nonce for a Google sign-in request. The [nonce] is bound into the
 * Credential Manager request. */
data class GoogleChallenge(val clientId: String, val nonce: String)
