/*
 * Signs out a fresh account and expects the welcome screen, no profile in the state and none kept
 * in the store.
 */
package com.example.vpn.android.jobs

import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import org.junit.Assert.assertNull
import org.junit.Test

class SignOutTest : AppTest() {
    @Test
    fun signsOutToSignInScreen() {
        createAccount()
        click(R.string.text_sign_out_248)
        waitUntil { state.profile == null && !state.busy }
        waitForText(text(R.string.text_welcome_225))
        assertNull(graph.store.profile())
    }
}
