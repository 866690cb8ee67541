/*
 * Exception for service API failures, carrying its message as a UiText.
 */
package com.example.vpn.android.tunnel

import com.example.vpn.android.i18n.LocalizedIOException
import com.example.vpn.android.i18n.UiText

class ServiceApiException(message: UiText) : LocalizedIOException(message)
