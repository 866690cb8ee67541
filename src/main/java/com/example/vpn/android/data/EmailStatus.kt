/*
 * Whether the email is verified and whether delivery is enabled.
 */
package com.example.vpn.android.data

data class EmailStatus(val verified: Boolean, val deliveryEnabled: Boolean)
