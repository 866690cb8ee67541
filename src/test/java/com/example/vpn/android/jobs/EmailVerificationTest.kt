/*
 * Requests a mail code from the home screen, types the code the stub last issued and checks that
 * the trial becomes ready and the verification card disappears.
 */
package com.example.vpn.android.jobs

import androidx.compose.ui.test.onNodeWithText
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import org.junit.Assert.assertEquals
import org.junit.Test

class EmailVerificationTest : AppTest() {
    @Test
    fun confirmsTheMailedCode() {
        createAccount()
        click(R.string.text_verify_email_195)
        click(R.string.text_get_code_116)
        waitUntil { state.emailCodeSent && !state.busy }
        waitForText(text(R.string.text_resend_code_115))
        // The stub keeps the last code for each email, so no mail has to be read.
        type(R.string.text_8_digits_from_the_email_118, stub.lastCode(email))
        click(R.string.text_confirm_119)
        waitForText(text(R.string.text_trial_ready_204))
        assertEquals(true, state.emailStatus?.verified)
        compose.onNodeWithText(text(R.string.text_email_verification_112)).assertDoesNotExist()
    }
}
