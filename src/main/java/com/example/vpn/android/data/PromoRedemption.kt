package com.example.vpn.android.data

/** The outcome of redeeming a promo code. */
data class PromoRedemption(
    val days: Int,
    val expiresAt: String,
    val alreadyApplied: Boolean,
)
