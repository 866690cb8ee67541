/*
 * Loads the server's current profile and fails on an id mismatch, then refreshes that profile's
 * devices and checks restored subscription access.
 */
package com.example.vpn.android

import com.example.vpn.android.data.ApiException
import com.example.vpn.android.data.Profile
import com.example.vpn.android.data.verifyRestoredAccess
import com.example.vpn.android.i18n.msg

/** Confirms a stored connection still belongs to a currently authenticated profile. */
internal suspend fun MainViewModel.verifyConnectedProfile(localProfile: Profile) {
    val currentProfile = graph.api.me()
    // A different id throws a 401 session-ended error, so the stored connection is never kept
    // under another account.
    if (currentProfile.id != localProfile.id) {
        throw ApiException(401, msg(R.string.text_your_session_has_ended_sign_in_again_014))
    }
    refreshDevices(currentProfile)
    verifyRestoredAccess(graph.api::subscription, ::applySubscription)
}
