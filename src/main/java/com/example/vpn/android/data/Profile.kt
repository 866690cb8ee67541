package com.example.vpn.android.data

/** The authenticated user. */
data class Profile(
    val id: Long,
    val email: String,
)
