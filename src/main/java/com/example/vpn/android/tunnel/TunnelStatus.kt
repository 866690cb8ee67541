/*
 * Snapshot of tunnel state that becomes a localized status label: labelText picks one message by
 * checking fields in a fixed priority, and label resolves that message to a string.
 */
package com.example.vpn.android.tunnel

import com.example.vpn.android.R
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.msg

data class TunnelStatus(
    val active: Boolean = false,
    val connecting: Boolean = false,
    val serverName: String = "",
    val receivedBytes: Long = 0,
    val sentBytes: Long = 0,
    val lastHandshake: Long = 0,
    val sampledAt: Long = 0,
    val error: UiText? = null,
    val serviceMode: Boolean = false,
    val health: TunnelHealth = TunnelHealth.UNKNOWN,
    val recovering: Boolean = false
) {
    fun label(now: Long = System.currentTimeMillis()): String = labelText(now).resolve()

    /**
     * Branch order sets the priority: service mode beats everything, recovery shows only while
     * inactive, and a known health result wins over handshake age, so handshake timing is read
     * only when active with health such as UNKNOWN. Example: now 1,000,000 and lastHandshake
     * 800,000 give 200,000 ms, over the limit.
     */
    fun labelText(now: Long = System.currentTimeMillis()): UiText = when {
        serviceMode -> msg(R.string.text_service_api_connection_073)
        recovering && !active -> msg(R.string.text_restoring_vpn_074)
        connecting -> msg(R.string.text_connecting_075)
        !active -> msg(R.string.text_vpn_disconnected_076)
        health == TunnelHealth.WAITING_NETWORK -> msg(R.string.text_no_network_waiting_for_a_connection_077)
        health == TunnelHealth.CHECKING -> msg(R.string.text_checking_connection_078)
        health == TunnelHealth.UNVERIFIED -> msg(R.string.text_cannot_confirm_connectivity_through_vpn_079)
        health == TunnelHealth.VERIFIED -> msg(R.string.text_connected_080)
        lastHandshake == 0L -> msg(R.string.text_waiting_for_server_response_081)
        // No handshake for more than three minutes
        now - lastHandshake > 180_000L -> msg(R.string.text_no_recent_connection_confirmation_082)
        else -> msg(R.string.text_connected_080)
    }
}
