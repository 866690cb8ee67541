/*
 * Private extension that hands JSONObject parsing to PaymentSupportTicket.fromJson.
 */
package com.example.vpn.android.data

import org.json.JSONObject

private fun JSONObject.toPaymentSupportTicket(): PaymentSupportTicket =
    PaymentSupportTicket.fromJson(this)
