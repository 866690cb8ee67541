package com.example.vpn.android.data

import com.example.vpn.android.i18n.HasUiText
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.rawText

/** Ошибка API с HTTP-статусом и текстом для UI. */
class ApiException(
    val status: Int,
    override val uiText: UiText,
) : Exception("API HTTP $status"), HasUiText {
    /**
     * Wraps a plain message as UI text; the exception message still shows only the status.
     */
    constructor(status: Int, message: String) : this(status, rawText(message))
}
