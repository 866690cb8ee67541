package com.example.vpn.android

internal suspend fun MainViewModel.resetSession() {
    graph.store.clearSession()
    // Marks the subscription inactive with expiry zero once the session is cleared.
    graph.tunnel.setSubscription(active = false, expiresAt = 0L)
}
