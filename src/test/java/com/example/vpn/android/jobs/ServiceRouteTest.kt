/*
 * Registers while the direct API is unreachable, so the app must fall back to a temporary
 * connection through its VPN service. The test grants the VPN consent the app asks for and plays
 * the system's start of the service. It then checks that the account exists and that the service
 * route logged SERVICE_API READY. Once the service has stopped itself, the service DNS and the
 * tunnel must both be off.
 */
package com.example.vpn.android.jobs

import android.app.Activity
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

class ServiceRouteTest : AppTest() {
    @Test
    fun createsTheAccountThroughTheServiceRouteWhenTheApiIsUnreachable() {
        closeUpdatePrompt()
        waitUntil { !state.busy }
        // The finally block makes the API reachable again even when an assertion fails, so no
        // later test inherits an unreachable stub.
        stub.setDirectReachable(false)
        try {
            click(R.string.text_create_account_233)
            type(R.string.support_email, email)
            type(R.string.text_password_228, password)
            click(R.string.text_register_230)
            waitForText(text(R.string.text_temporary_service_connection_005))
            settle { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
            val consent = shadowOf(compose.activity).nextStartedActivityForResult
            // A null prepare result means VPN consent is already granted, matching the RESULT_OK
            // delivered for the consent activity just below.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
            val service = startService()
            waitUntil { state.profile != null && !state.busy }
            assertEquals(email, state.profile?.email)
            assertTrue(ShadowLog.getLogsForTag("VpnApi").any { it.msg == "SERVICE_API READY" })
            destroyWhenStopped(service)
            assertFalse(graph.serviceDns.enabled)
            assertFalse(graph.tunnel.state.value.active)
        } finally {
            stub.setDirectReachable(true)
        }
    }
}
