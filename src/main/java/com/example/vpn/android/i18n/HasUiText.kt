/*
 * Marks types that carry a UiText for display.
 */
package com.example.vpn.android.i18n

interface HasUiText {
    val uiText: UiText
}
