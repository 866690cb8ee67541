/*
 * Signs in with a wrong password and expects the incorrect-credentials message. The test then
 * closes the message, swaps in the right password and signs in, finishing when the profile matches
 * and the sign-out action shows.
 */
package com.example.vpn.android.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import kotlinx.coroutines.runBlocking
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun wrongPasswordShowsMessageThenSignsIn() {
        runBlocking { graph.api.register(email, password) }
        waitUntil { state.initialized }
        type(R.string.support_email, email)
        type(R.string.text_password_228, "wrong password!")
        click(R.string.text_sign_in_231)
        waitForText(text(R.string.text_incorrect_email_or_password_013))
        compose.onNodeWithText(text(R.string.text_close_221)).performClick()
        // The field is found as a node that accepts text and shows the password label. Its text is
        // replaced rather than appended to, so none of the wrong password is left.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.text_password_228))).performTextReplacement(password)
        click(R.string.text_sign_in_231)
        waitUntil { state.profile?.email == email && !state.busy }
        waitForText(text(R.string.text_sign_out_248))
    }
}
