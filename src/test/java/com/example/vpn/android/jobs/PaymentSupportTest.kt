/*
 * Reports a payment problem with an order. The test creates an account, opens a payment order, and
 * sends a support message from the report screen. It then checks through the API that the stored
 * ticket holds that order id and message. Finally it goes back and reopens help, where the same
 * ticket, the reply address and the option to write a new request must show again.
 */
package com.example.vpn.android.jobs

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PaymentSupportTest : AppTest() {
    @Test
    fun reportsAProblemWithAnOrder() {
        createAccount()
        click(R.string.text_verify_email_195)
        // Scrolling first brings the payment option into view; tapping it creates the order the
        // report is about.
        compose.onNodeWithText("USDT0").performScrollTo().performClick()
        waitUntil { state.orders.isNotEmpty() && !state.busy }
        click(R.string.support_report)
        waitUntil { state.paymentSupportLoaded && !state.busy }
        val order = state.orders.single()
        // The report screen identifies the order by the first 8 characters of its id, its token
        // amount and the currency.
        waitForText(text(R.string.support_order, order.id.take(8), order.tokenAmount, "USDT0"))
        type(R.string.support_message, "Sent the exact amount an hour ago")
        click(R.string.support_send)
        waitUntil { state.paymentSupport.isNotEmpty() && !state.busy }
        val ticket = runBlocking { graph.api.paymentSupport() }.single()
        assertEquals(order.id to "Sent the exact amount an hour ago", ticket.orderId to ticket.message)
        waitForText(text(R.string.support_accepted, ticket.id))

        // Two back presses leave the report screens; the help action then reopens support, which
        // must finish loading its tickets again.
        repeat(2) { compose.onNodeWithContentDescription(text(R.string.text_back_223)).performClick() }
        compose.onNodeWithContentDescription(text(R.string.text_help_218)).performClick()
        waitUntil { state.paymentSupportLoaded && !state.busy }
        waitForText(text(R.string.support_accepted, ticket.id))
        waitForText(text(R.string.support_reply_to, email))
        waitForText(text(R.string.support_new))
    }
}
