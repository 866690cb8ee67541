/*
 * Returns a deferred call that asks the API for a Google challenge, passing the link flag through.
 */
package com.example.vpn.android

import com.example.vpn.android.data.GoogleChallenge

internal fun MainViewModel.googleChallengeFetch(link: Boolean): suspend () -> GoogleChallenge = {
	graph.api.googleChallenge(link)
}
