package com.example.vpn.android

import com.example.vpn.android.data.GoogleChallenge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The credential request has to run on the main thread.
internal fun googleTokenFetch(
	credential: suspend (GoogleChallenge) -> String,
	challenge: GoogleChallenge,
): suspend CoroutineScope.() -> String = {
	withContext(Dispatchers.Main.immediate) {
		// Suspends until the credential resolves; a cancellation or failure propagates to the
		// caller.
		credential(challenge)
	}
}
