/*
 * Links a Google account to a new email account, signs out, then signs in with Google and expects
 * the same profile back.
 */
package com.example.vpn.android.jobs

import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class GoogleSignInTest : AppTest() {
    @After
    fun restoreGoogleAccount() {
        // The property is process-wide, so it is cleared after each test to keep later tests off
        // this account.
        System.clearProperty("stub.google.email")
    }

    @Test
    fun linksGoogleThenSignsInWithIt() {
        val google = "google-$email"
        System.setProperty("stub.google.email", google)
        createAccount()
        click(R.string.text_link_google_245)
        waitUntil { state.googleStatus?.linked == true && !state.busy }
        waitForText(google)
        click(R.string.text_sign_out_248)
        waitUntil { state.profile == null && !state.busy }
        click(R.string.text_sign_in_with_google_227)
        waitUntil { state.profile != null && !state.busy }
        assertEquals(email, state.profile?.email)
        waitForText(text(R.string.text_google_linked_244))
    }
}
