/*
 * Handshake failure exception that hands its UiText message to LocalizedException.
 */
package com.example.vpn.android

import com.example.vpn.android.i18n.LocalizedException
import com.example.vpn.android.i18n.UiText

internal class VpnHandshakeException(message: UiText) : LocalizedException(message)
