/*
 * Returns a deferred call that finishes Google sign-in with the token, then refreshes the account.
 */
package com.example.vpn.android

internal fun MainViewModel.googleFinish(token: String, link: Boolean): suspend () -> Unit = {
	graph.api.googleFinish(token, link)
	refreshAccount()
}
