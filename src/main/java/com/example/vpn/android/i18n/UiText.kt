/*
 * Holds either a literal or a resource id with arguments, and turns it into a string only when
 * resolve is called.
 */
package com.example.vpn.android.i18n

import androidx.annotation.StringRes

data class UiText(
    @StringRes val id: Int = 0,
    val arguments: List<Any?> = emptyList(),
    val literal: String? = null,
) {
    fun resolve(): String {
        // A literal takes priority; otherwise nested UiText arguments are resolved first,
        // depth-first.
        return literal ?: run {
            val formatArgs = arguments.map { if (it is UiText) it.resolve() else it }.toTypedArray()
            tr(id, *formatArgs)
        }
    }
}
