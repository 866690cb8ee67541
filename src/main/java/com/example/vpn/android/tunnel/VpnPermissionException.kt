/*
 * Thrown when the user declines the VPN permission request, carrying a localized retry message.
 */
package com.example.vpn.android.tunnel

import com.example.vpn.android.R
import com.example.vpn.android.i18n.LocalizedException
import com.example.vpn.android.i18n.msg

class VpnPermissionException : LocalizedException(msg(R.string.text_allow_vpn_for_the_service_connection_then_try_again_090))
