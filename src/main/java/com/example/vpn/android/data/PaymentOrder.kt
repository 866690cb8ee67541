/*
 * Models a crypto payment order received from the server and decides whether it can be paid and
 * how to build a wallet send link for it. fromJson rejects any payload whose chain, asset, token
 * contract, decimals, unit amount or payment URI disagree, so a constructed order has a matching
 * asset and amount. canPay and trustWalletPaymentLink check expiry against a supplied instant,
 * which defaults to serverTime. timeAt produces that instant from serverTime plus device elapsed
 * time, without reading the device wall clock.
 */
package com.example.vpn.android.data

import java.math.BigDecimal
import java.time.Instant

import org.json.JSONObject

data class PaymentOrder(
    val id: String,
    val asset: String,
    val tokenAmount: String,
    val priceUsd: String,
    val discountAmount: String,
    val durationDays: Int,
    val status: String,
    val recipient: String?,
    val expiresAt: String,
    val serverTime: String,
    val payable: Boolean,
    val notice: String,
    val paymentUri: String?,
    val transactionHash: String?,
) {
    /**
     * Both arguments must come from the same elapsed-time clock. Example: serverTime 12:00:00Z,
     * received 5000 and current 65000 give 12:01:00Z; a missing, negative or later received value
     * gives null.
     */
    fun timeAt(receivedAtElapsedMillis: Long?, currentElapsedMillis: Long): Instant? {
        val received = receivedAtElapsedMillis ?: return null
        if (received < 0 || currentElapsedMillis < received) {
            return null
        }
        return Instant.parse(serverTime).plusMillis(currentElapsedMillis - received)
    }

    /**
     * The recipient must be 0x followed by exactly 40 hex digits, and a null recipient fails.
     * Expiry is strict, so now equal to expiresAt cannot pay.
     */
    fun canPay(now: Instant = Instant.parse(serverTime)): Boolean =
        payable &&
            status == "AWAITING_PAYMENT" &&
            now.isBefore(Instant.parse(expiresAt)) &&
            recipient?.matches(Regex("0x[0-9a-fA-F]{40}")) == true

    /**
     * Returns null when canPay fails, the asset is unknown, or the amount is not positive with at
     * most six decimal places.
     */
    fun trustWalletPaymentLink(now: Instant = Instant.parse(serverTime)): String? {
        if (!canPay(now)) return null
        val contract = when (asset) {
            "USDC" -> "0xaf88d065e77c8cC2239327C5EDb3A432268e5831"
            "USDT0" -> "0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9"
            else -> return null
        }
        val amount = tokenAmount.toBigDecimalOrNull() ?: return null
        // Trailing zeros count toward scale: "1.50" passes, but "1.0000000" has scale 7 and is
        // rejected.
        if (amount.signum() <= 0 || amount.scale() > 6) return null
        return buildString {
            append("https://link.trustwallet.com/send?asset=c10042221_t")
            append(contract)
            append("&address=")
            append(recipient)
            append("&amount=")
            append(amount.toPlainString())
        }
    }

    companion object {
        /**
         * A failed require throws IllegalArgumentException, and a missing or mistyped field throws
         * JSONException.
         */
        fun fromJson(json: JSONObject): PaymentOrder {
            val chainId = json.getInt("chainId")
            require(chainId == 42161)
            val asset = json.getString("asset")
            require(asset == "USDC" || asset == "USDT0")
            val expectedContract = when (asset) {
                "USDC" -> "0xaf88d065e77c8cC2239327C5EDb3A432268e5831"
                else -> "0xFd086bC7CD5C481DCC9C85ebE478A1C0b69FCbb9"
            }
            require(json.getString("tokenContract").equals(expectedContract, ignoreCase = true))
            require(json.getInt("tokenDecimals") == 6)
            val units = json.getString("amountUnits")
            val amount = BigDecimal(json.getString("tokenAmount"))
            // Example: tokenAmount "12.5" becomes 12500000, which must equal amountUnits exactly.
            // More than six decimals makes toBigIntegerExact throw ArithmeticException.
            require(amount.movePointRight(6).toBigIntegerExact().toString() == units)
            val paymentUri = json.nullable("paymentUri")
            // Any paymentUri must match the one rebuilt from the contract, chain, recipient and
            // units, using the contract text exactly as the JSON gives it.
            require(
                paymentUri == null ||
                    paymentUri == "ethereum:${json.getString("tokenContract")}@$chainId/transfer" +
                        "?address=${json.getString("recipientAddress")}&uint256=$units",
            )
            return PaymentOrder(
                id = json.getString("id"),
                asset = asset,
                tokenAmount = json.getString("tokenAmount"),
                priceUsd = json.getString("priceUsd"),
                discountAmount = json.getString("discountAmount"),
                durationDays = json.getInt("durationDays"),
                status = json.getString("status"),
                recipient = json.nullable("recipientAddress"),
                expiresAt = json.getString("expiresAt"),
                serverTime = json.getString("serverTime"),
                payable = json.getBoolean("paymentsEnabled"),
                notice = json.getString("paymentNotice"),
                paymentUri = json.nullable("paymentUri"),
                transactionHash = json.nullable("transactionHash"),
            )
        }

        /**
         * isNull is true for both a missing key and JSON null, so either case becomes null.
         */
        private fun JSONObject.nullable(key: String): String? =
            if (isNull(key)) null else getString(key)
    }
}
