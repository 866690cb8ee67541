/*
 * Registers through the sign-in screen and checks the new profile's email is both in state and on
 * screen.
 */
package com.example.vpn.android.jobs

import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import org.junit.Assert.assertEquals
import org.junit.Test

class CreateAccountTest : AppTest() {
    @Test
    fun registersThenSignsIn() {
        createAccount()
        assertEquals(email, state.profile?.email)
        waitForText(email)
    }
}
