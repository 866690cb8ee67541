package com.example.vpn.android

internal fun MainViewModel.invalidateProfileAccess() {
    // Does nothing when no profile is selected.
    mutable.value.profile?.let { graph.store.invalidateAccess(it.id) }
}

// A 403 on a connect: the saved access verdict is dropped (runOperation).
internal fun handleForbidden(model: MainViewModel) = model.invalidateProfileAccess()
