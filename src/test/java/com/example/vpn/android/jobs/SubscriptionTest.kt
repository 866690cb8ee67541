/*
 * Takes a trial account through to a payment order. The test confirms the email, connects a second
 * device through the API and adds traffic. The subscription screen must then show the trial with
 * its time and data left and the 30-day price. After a payment option is picked, the test checks
 * the amount due, the recipient copied to the clipboard, both QR descriptions, the wallet link the
 * app opens, and the order in the history.
 */
package com.example.vpn.android.jobs

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import com.example.vpn.android.ui.bytes
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SubscriptionTest : AppTest() {
    @Test
    fun showsTheTrialAndPaysWithUsdc() {
        createAccount()
        runBlocking {
            graph.api.requestEmailCode()
            graph.api.confirmEmailCode(stub.lastCode(email))
            // Registering and connecting another device through the API starts the trial without
            // using this phone's tunnel.
            graph.api.connect(graph.api.registerDevice(KeyPair().publicKey.toBase64(), "Other phone"), "de-fra-1")
        }
        // 256 shl 20 is 256 MiB downloaded, which leaves 768 MiB of the 1 GiB (1 shl 30) trial, as
        // the data-left line below expects.
        stub.addTraffic(email, 0, 256L shl 20)
        click(R.string.text_refresh_247)
        waitUntil { state.subscription?.status == "TRIAL_ACTIVE" && !state.busy }
        click(R.string.text_get_a_subscription_197)
        // The texts are awaited one by one, so the test fails on the first one missing; 24 hours
        // and 0 minutes is the full trial time left.
        listOf(
            text(R.string.text_trial_active_205),
            text(R.string.text_time_left_h_min_214, 24, 0),
            text(R.string.text_data_left_of_216, bytes(768L shl 20), bytes(1L shl 30)),
            text(R.string.text_usd_for_days_152, "4.99", app.resources.getQuantityString(R.plurals.day_count, 30, 30)),
        ).forEach { waitForText(it) }

        compose.onNodeWithText("USDC").performScrollTo().performClick()
        waitUntil { state.orders.isNotEmpty() && !state.busy }
        val order = state.orders.single()
        val recipient = requireNotNull(order.recipient)
        waitForText(text(R.string.text_waiting_for_payment_166))
        waitForText(text(R.string.text_amount_due_169, "4.99", "USDC"))
        waitForText(recipient)
        // Tapping the address copies it; the clipboard's first item must equal the order's
        // recipient.
        click(R.string.text_address_172)
        assertEquals(recipient, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        compose.onNodeWithContentDescription(text(R.string.text_qr_on_arbitrum_one_179, "Trust Wallet", "4.99", "USDC")).assertExists()
        click(R.string.text_open_trust_wallet_176)
        val wallet = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wallet.action)
        // The wallet link must carry the order's recipient and the 4.99 amount; the rest of the
        // link is compared exactly as written.
        assertEquals(
            "https://link.trustwallet.com/send?asset=c10042221_t0xaf88d065e77c8cC2239327C5EDb3A432268e5831&address=$recipient&amount=4.99",
            wallet.dataString,
        )
        // The other-wallet choice switches the QR description to the plain-transfer wording.
        click(R.string.text_other_wallet_178)
        compose.onNodeWithContentDescription(text(R.string.text_qr_on_arbitrum_one_179, text(R.string.text_for_transfer_255), "4.99", "USDC")).assertExists()

        // The history button label ends with the order count, here one order.
        compose.onNodeWithText(text(R.string.text_order_history_256) + " (1)").performScrollTo().performClick()
        waitForText(text(R.string.text_awaiting_payment_159))
        waitForText("4.99 USDC")
    }
}
