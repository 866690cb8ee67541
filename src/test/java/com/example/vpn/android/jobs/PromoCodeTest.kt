/*
 * Redeems a promo code that the stub creates for 30 days. The test then checks that access turns
 * ACTIVE, with the same expiry that the redeem result reported.
 */
package com.example.vpn.android.jobs

import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test

class PromoCodeTest : AppTest() {
    @Test
    fun redeemsACodeForDays() {
        // The random suffix keeps this code apart from any other the stub already holds.
        val code = "GIFT-" + UUID.randomUUID().toString().take(8)
        stub.createPromo(code, 30, 1)
        createAccount()
        click(R.string.text_verify_email_195)
        click(R.string.text_redeem_promo_code_186)
        type(R.string.text_promo_code_187, code)
        click(R.string.text_apply_189)
        // The day count goes through the plurals resource, so the expected text uses the app's own
        // wording for 30.
        waitForText(text(R.string.text_promo_code_applied_days_added_191, app.resources.getQuantityString(R.plurals.day_count, 30, 30)))
        waitForText(text(R.string.text_access_active_203))
        assertEquals("ACTIVE", state.subscription?.status)
        assertEquals(state.subscription?.expiresAt, state.promoResult?.expiresAt)
    }
}
