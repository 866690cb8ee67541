package com.example.vpn.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Registers first when asked, then logs in, notifies on the main thread and refreshes the account.
internal fun MainViewModel.authenticateCall(
	register: Boolean,
	email: String,
	password: String,
	onAuthenticated: () -> Unit,
): suspend () -> Unit = {
	if (register) {
		// Registration runs before login, so the login uses the account just created; a failed
		// registration stops the login.
		graph.api.register(email.trim(), password)
	}
	graph.api.login(email.trim(), password)
	withContext(Dispatchers.Main.immediate) {
		// The callback runs before the refresh, so it fires even when the refresh later fails.
		onAuthenticated()
	}
	refreshAccount()
}
