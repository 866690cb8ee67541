/*
 * Signals that connecting to the VPN requires a renewed subscription, with a localized message.
 */
package com.example.vpn.android.data

import com.example.vpn.android.R
import com.example.vpn.android.i18n.LocalizedException
import com.example.vpn.android.i18n.msg

class PaymentRequiredException : LocalizedException(msg(R.string.text_payment_required_renew_your_subscription_to_connect_to_vpn_001))
