/*
 * Walks a first connect that stops with a payment error before any service starts, then a connect
 * after email verification that saves settings, then a reconnect that uses them.
 */
package com.example.vpn.android.jobs

import android.app.Activity
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class ConnectTest : AppTest() {
    @Test
    fun connectsFromTheApiThenFromTheSavedConfiguration() {
        createAccount()
        tapConnect(consented = false)
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        // Makes VpnService.prepare report consent as granted before the consent result is
        // delivered.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitForText(text(R.string.text_payment_required_renew_your_subscription_to_connect_to_vpn_001))
        assertNull(shadowOf(app).peekNextStartedService())
        activityModel().clearError()

        verifyEmail()
        val first = connect()
        waitForText(text(R.string.text_settings_saved_for_reconnection_049))
        val profile = state.profile!!.id
        assertEquals(listOf("de-fra-1"), graph.store.savedVpns(profile).map { it.server.code })
        // The server knows this phone exactly once, by the current device key.
        assertEquals(listOf(state.currentDeviceKey), state.devices.map { it.publicKey })

        click(R.string.text_disconnect_097)
        destroyWhenStopped(first)
        connect()
        waitForText(text(R.string.text_connecting_with_saved_settings_047))
        // The reconnect from saved settings adds no second device.
        assertEquals(1, state.devices.size)
    }
}
