/*
 * An IOException subtype carrying a localized message built from a string resource through msg.
 */
package com.example.vpn.android.data

import com.example.vpn.android.R
import com.example.vpn.android.i18n.LocalizedIOException
import com.example.vpn.android.i18n.msg

internal class ApiAccessTimeoutException :
    LocalizedIOException(
        msg(R.string.text_service_requests_timed_out_the_connection_was_closed_please_try_a_003),
    )
