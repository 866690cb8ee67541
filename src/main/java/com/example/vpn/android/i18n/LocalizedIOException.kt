/*
 * IOException form of a UiText-carrying error, for code that catches IOException.
 */
package com.example.vpn.android.i18n

import java.io.IOException

open class LocalizedIOException(override val uiText: UiText) : IOException("Localized error ${uiText.id}"), HasUiText
