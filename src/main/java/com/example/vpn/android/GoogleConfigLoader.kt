package com.example.vpn.android

import com.example.vpn.android.data.Profile
import kotlinx.coroutines.flow.update

// Loads the Google sign-in configuration into the state, then refreshes the account when a profile exists.
internal fun MainViewModel.googleConfigLoader(profile: Profile?): suspend () -> Unit = {
	val config = graph.api.googleConfig()
	mutable.update { it.copy(googleConfig = config) }
	if (profile != null) {
		// Runs only after the config is stored, so the state holds the config before the account
		// is refreshed.
		refreshAccount()
	}
}
