package com.example.vpn.android

internal fun MainViewModel.invalidateProfileAccess() {
    // Does nothing when no profile is selected.
    mutable.value.profile?.let { graph.store.invalidateAccess(it.id) }
}
