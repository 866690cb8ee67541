/*
 * Format checks for support-form input.
 */
package com.example.vpn.android.data

object SupportInput {
    fun validEmail(value: String) =
        value.length <= 254 && Regex("[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+").matches(value)

    /**
     * Empty means no hash; otherwise 0x plus 64 hex digits.
     */
    fun validHash(value: String) = value.isEmpty() || Regex("0x[0-9a-fA-F]{64}").matches(value)
}
