/*
 * Holds one payment support ticket linked to an order and builds it from server JSON. fromJson
 * throws JSONException if any required field is missing or mistyped. Only transactionHash may be
 * absent or JSON null, and either case becomes null.
 */
package com.example.vpn.android.data

import org.json.JSONObject

data class PaymentSupportTicket(
    val id: Long,
    val orderId: String,
    val reason: String,
    val transactionHash: String?,
    val message: String,
    val replyEmail: String,
    val status: String,
    val createdAt: String,
) {
    companion object {
        fun fromJson(json: JSONObject): PaymentSupportTicket =
            PaymentSupportTicket(
                id = json.getLong("id"),
                orderId = json.getString("orderId"),
                reason = json.getString("reason"),
                transactionHash = if (json.isNull("transactionHash")) null else json.getString("transactionHash"),
                message = json.getString("message"),
                replyEmail = json.getString("replyEmail"),
                status = json.getString("status"),
                createdAt = json.getString("createdAt"),
            )
    }
}
