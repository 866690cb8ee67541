/*
 * Exception that carries a UiText; its message shows only the resource id.
 */
package com.example.vpn.android.i18n

open class LocalizedException(override val uiText: UiText) : Exception("Localized error ${uiText.id}"), HasUiText
