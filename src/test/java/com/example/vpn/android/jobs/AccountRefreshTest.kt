/*
 * Checks that one Refresh pulls every account part the app shows after changes made behind the UI:
 * email verified and an order placed through graph.api, and traffic added in the stub.
 */
package com.example.vpn.android.jobs

import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import com.example.vpn.android.ui.bytes
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountRefreshTest : AppTest() {
    @Test
    fun refreshShowsAccountAndOnlyTheTrialServer() {
        createAccount()
        // A new, unverified account sees three servers before the refresh.
        assertEquals(3, state.servers.size)
        runBlocking {
            graph.api.requestEmailCode()
            graph.api.confirmEmailCode(stub.lastCode(email))
            graph.api.createOrder("month-1", "USDC", UUID.randomUUID().toString())
        }
        // The 2048 downloaded bytes pass through bytes(): 2048 / 1024 = 2.0, so the expected line
        // holds the KB text with 2.0 in the app's locale.
        stub.addTraffic(email, 1024, 2048)
        click(R.string.text_refresh_247)
        waitUntil { state.subscription?.status == "TRIAL_AVAILABLE" && !state.busy }
        // After the refresh the list holds only the trial's server.
        assertEquals(listOf(state.subscription?.trial?.serverCode), state.servers.map { it.code })
        assertEquals(true, state.emailStatus?.verified)
        assertEquals(false, state.googleStatus?.linked)
        assertEquals(1, state.deviceLimits?.maxDevices)
        assertEquals("month-1", state.catalog?.plans?.single()?.code)
        assertEquals("USDC", state.orders.single().asset)
        listOf(
            text(R.string.text_trial_ready_204),
            text(R.string.text_continue_payment_194),
            text(R.string.text_downloaded_240, bytes(2048)),
            text(R.string.text_used_of_102, 0, 1),
            state.servers.single().displayName,
        ).forEach { waitForText(it) }
    }
}
