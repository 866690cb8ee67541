/*
 * Private extension that hands JSONObject parsing to PaymentOrder.fromJson.
 */
package com.example.vpn.android.data

import org.json.JSONObject

private fun JSONObject.toPaymentOrder(): PaymentOrder = PaymentOrder.fromJson(this)
