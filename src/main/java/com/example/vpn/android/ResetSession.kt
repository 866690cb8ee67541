package com.example.vpn.android

internal suspend fun MainViewModel.resetSession() {
    graph.store.clearSession()
    // Marks the subscription not allowed with no time remaining once the session is cleared.
    graph.tunnel.setSubscription(allowed = false, remainingMillis = 0L)
}

// A 401 while signed in: the session is dropped (runOperation).
internal suspend fun handleUnauthorized(model: MainViewModel) = model.resetSession()
