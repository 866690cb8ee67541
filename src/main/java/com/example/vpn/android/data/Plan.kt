package com.example.vpn.android.data

/** One purchasable plan. */
data class Plan(
    val code: String,
    val displayName: String,
    val durationDays: Int,
    val priceUsd: String,
)
