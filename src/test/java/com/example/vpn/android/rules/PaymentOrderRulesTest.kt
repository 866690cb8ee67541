/*
 * Checks that PaymentOrder.fromJson refuses an order whose chain, token, decimals, amount or
 * payment URI disagree with a USDC payment on chain 42161. It also checks that
 * trustWalletPaymentLink appears only for an order that is awaiting payment, enabled, addressed to
 * a well-formed recipient, non-zero and not yet expired. A builder produces one valid order, and
 * each case changes one or two fields. timeAt is checked for turning two millisecond readings into
 * an instant after serverTime.
 */
package com.example.vpn.android.rules

import com.example.vpn.android.data.PaymentOrder
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentOrderRulesTest {
    private val usdc = "0xaf88d065e77c8cC2239327C5EDb3A432268e5831"
    /**
     * 0x followed by ab12 repeated ten times, which is 40 hex digits, giving a 42-character
     * address.
     */
    private val recipient = "0x" + "ab12".repeat(10)

    /**
     * Baseline order: 12.5 tokens at 6 decimals is 12.5 × 10^6 = 12500000 amountUnits, with no
     * payment URI or transaction hash yet.
     */
    private fun order(edit: JSONObject.() -> Unit = {}) = JSONObject()
        .put("id", "o-1").put("chainId", 42161).put("asset", "USDC").put("tokenContract", usdc)
        .put("tokenDecimals", 6).put("amountUnits", "12500000").put("tokenAmount", "12.5")
        .put("priceUsd", "12.50").put("discountAmount", "0").put("durationDays", 30)
        .put("status", "AWAITING_PAYMENT").put("recipientAddress", recipient)
        .put("expiresAt", "2025-01-01T13:00:00Z").put("serverTime", "2025-01-01T12:00:00Z")
        .put("paymentsEnabled", true).put("paymentNotice", "Arbitrum One only")
        .put("paymentUri", JSONObject.NULL).put("transactionHash", JSONObject.NULL)
        .apply(edit)

    @Test
    fun ordersOffAnotherChainTokenAmountOrPaymentAddressAreRejected() {
        // One broken agreement per case: another chain, asset, contract or decimals; amountUnits
        // one over 12500000; a tokenAmount with seven decimals that no longer equals 12500000
        // units at 6 decimals; and a URI paying an all-zero address instead of the recipient.
        val rejected = listOf<JSONObject.() -> Unit>(
            { put("chainId", 1) },
            { put("asset", "DAI") },
            { put("tokenContract", "0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9") },
            { put("tokenDecimals", 18) },
            { put("amountUnits", "12500001") },
            { put("tokenAmount", "12.5000001"); put("amountUnits", "12500000") },
            { put("paymentUri", "ethereum:$usdc@42161/transfer?address=0x${"0".repeat(40)}&uint256=12500000") },
        )
        // fail's AssertionError is not an Exception, so an accepted case is not swallowed here.
        rejected.forEachIndexed { index, edit ->
            try {
                PaymentOrder.fromJson(order(edit))
                fail("case $index accepted")
            } catch (_: Exception) {
            }
        }
        // The contract appears in upper case with a lower-case 0x, both in tokenContract and in
        // the URI. Acceptance means the contract checks must ignore letter case, and the URI is
        // expected back exactly as sent.
        val uri = "ethereum:${usdc.uppercase().replace("0X", "0x")}@42161/transfer?address=$recipient&uint256=12500000"
        val accepted = PaymentOrder.fromJson(order { put("tokenContract", usdc.uppercase().replace("0X", "0x")); put("paymentUri", uri) })
        assertEquals(uri, accepted.paymentUri)
    }

    @Test
    fun theWalletLinkIsOfferedOnlyForAPayableOrderBeforeItExpires() {
        val payable = PaymentOrder.fromJson(order())
        // The link carries the contract after c10042221_t, then the recipient, and the decimal
        // tokenAmount rather than amountUnits.
        assertEquals(
            "https://link.trustwallet.com/send?asset=c10042221_t$usdc&address=$recipient&amount=12.5",
            payable.trustWalletPaymentLink(),
        )
        // A USDT0 order with its own contract gets the same link shape with that contract.
        val usdt = PaymentOrder.fromJson(order {
            put("asset", "USDT0"); put("tokenContract", "0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9")
        })
        assertEquals(true, usdt.trustWalletPaymentLink()?.contains("c10042221_t0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9&"))

        // At the expiresAt instant itself no link is offered.
        assertNull(payable.trustWalletPaymentLink(Instant.parse("2025-01-01T13:00:00Z")))
        // Paid status, disabled payments, a short recipient that fromJson still accepts, and a
        // zero amount set through copy, bypassing fromJson, each leave no link.
        assertNull(PaymentOrder.fromJson(order { put("status", "PAID") }).trustWalletPaymentLink())
        assertNull(PaymentOrder.fromJson(order { put("paymentsEnabled", false) }).trustWalletPaymentLink())
        assertNull(PaymentOrder.fromJson(order { put("recipientAddress", "0x1234") }).trustWalletPaymentLink())
        assertNull(payable.copy(tokenAmount = "0").trustWalletPaymentLink())

        // Adds the gap between the readings to serverTime: 6000 - 1000 = 5000 ms after 12:00:00
        // gives 12:00:05. A second reading earlier than the first gives null.
        assertEquals(Instant.parse("2025-01-01T12:00:05Z"), payable.timeAt(1_000, 6_000))
        assertNull(payable.timeAt(6_000, 1_000))
    }
}
