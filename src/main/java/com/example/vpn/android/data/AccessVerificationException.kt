/*
 * A localized exception, thrown by verifyRestoredAccess on timeout, whose message comes from a
 * string resource.
 */
package com.example.vpn.android.data

import com.example.vpn.android.R
import com.example.vpn.android.i18n.LocalizedException
import com.example.vpn.android.i18n.msg

internal class AccessVerificationException :
    LocalizedException(msg(R.string.text_could_not_verify_access_vpn_disconnected_check_your_internet_conn_002))
