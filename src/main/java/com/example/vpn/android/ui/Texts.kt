package com.example.vpn.android.ui

import com.example.vpn.android.R
import com.example.vpn.android.i18n.Languages
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.msg
import com.example.vpn.android.i18n.tr

/**
 * A byte count in the largest binary unit that keeps it at 1 or more; each unit text takes the
 * number as its one argument, for example 1536 gives "1.5" in the KB text.
 */
fun bytes(value: Long): String {
    // Values past the last unit stay in TB: 1024^5 bytes leaves amount at 1024 and shows "1024.0".
    val units = listOf(R.string.text_b_249, R.string.text_kb_250, R.string.text_mb_251, R.string.text_gb_252, R.string.text_tb_253)
    var amount = value.toDouble()
    var unit = 0
    while (amount >= 1024 && unit < units.lastIndex) {
        amount /= 1024
        unit++
    }
    // Under 1024 the count is printed whole (500 gives "500"); larger ones get one decimal with
    // the app's locale separator.
    val number = if (unit == 0) value.toString() else String.format(Languages.locale(), "%.1f", amount)
    return tr(units[unit], number)
}

/**
 * Null only for exactly 8 digits; other characters are reported before the length.
 */
fun verificationCodeError(code: String): UiText? = when {
    // Only ASCII digits pass. An empty code gets the "enter all 8 digits" text, since it holds no
    // bad character.
    code.any { it !in '0'..'9' } -> msg(R.string.text_the_code_must_contain_only_digits_from_0_to_9_100)
    code.length > 8 -> msg(R.string.text_the_code_has_extra_characters_exactly_8_digits_are_required_099)
    code.length < 8 -> msg(R.string.text_enter_all_8_digits_from_the_email_098)
    else -> null
}

/**
 * The rules for a new password: not only spaces, 12 characters or more, 128 characters and 72
 * UTF-8 bytes at most.
 */
internal fun passwordError(password: String): UiText? = when {
    password.isBlank() -> msg(R.string.text_the_password_cannot_consist_only_of_spaces_143)
    // Length counts UTF-16 units, so one emoji outside the basic plane counts as 2.
    password.length < 12 -> msg(R.string.text_password_too_short_at_least_12_characters_required_currently_144, password.length)
    password.length > 128 -> msg(R.string.text_password_too_long_at_most_128_characters_145)
    else -> password.toByteArray(Charsets.UTF_8).size.takeIf { it > 72 }
        ?.let { msg(R.string.text_the_password_uses_utf_8_bytes_the_maximum_is_72_146, it) }
}
