package com.example.vpn.android.data

/** The plan list plus whether payments are enabled. */
data class PlanCatalog(
    val plans: List<Plan>,
    val paymentsEnabled: Boolean,
)
