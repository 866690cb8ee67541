package com.example.vpn.android.data

import com.example.vpn.android.i18n.LocalizedException
import com.example.vpn.android.i18n.UiText

/**
 * A Google sign-in failure with a user-facing [message] (e.g. no Google account set up on the
 * device, or credential manager could not start), given as a [UiText].
 */
class GoogleSignInException(message: UiText) : LocalizedException(message)
