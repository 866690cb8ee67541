/*
 * tr and days resolve text immediately in the current app locale, while msg and rawText build a
 * UiText that is resolved later.
 */
package com.example.vpn.android.i18n

import androidx.annotation.StringRes

import com.example.vpn.android.R

fun tr(@StringRes id: Int, vararg arguments: Any?): String =
    Languages.resources().getString(id, *arguments)

/**
 * count is passed twice: once to choose the plural form and once as the format argument.
 */
fun days(count: Int): String =
    Languages.resources().getQuantityString(R.plurals.day_count, count, count)

fun msg(@StringRes id: Int, vararg arguments: Any?): UiText = UiText(id, arguments.toList())

fun rawText(value: String): UiText = UiText(literal = value)
