/*
 * Walks the forgotten-password flow end to end. The account is registered straight through the
 * API, a reset code is requested on screen and read back from the stub's mailbox, a new password
 * is saved, and the user signs in with it.
 */
package com.example.vpn.android.jobs

import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import kotlinx.coroutines.runBlocking
import org.junit.Test

class PasswordRecoveryTest : AppTest() {
    @Test
    fun resetsPasswordWithMailedCodeThenSignsIn() {
        val newPassword = "a new password 2"
        runBlocking { graph.api.register(email, password) }
        waitUntil { state.initialized }
        click(R.string.text_forgot_password_234)
        type(R.string.support_email, email)
        click(R.string.text_get_code_116)
        // The code is read from the stub only after the state shows that the request went to this
        // address.
        waitUntil { state.passwordCodeEmail == email }
        type(R.string.text_8_digits_from_the_email_118, stub.lastCode(email))
        type(R.string.text_new_password_136, newPassword)
        type(R.string.text_repeat_new_password_137, newPassword)
        click(R.string.text_save_new_password_140)
        click(R.string.text_back_to_sign_in_133)
        type(R.string.text_password_228, newPassword)
        click(R.string.text_sign_in_231)
        // Sign-in counts as done only once the profile matches and no call is still in flight.
        waitUntil { state.profile?.email == email && !state.busy }
    }
}
