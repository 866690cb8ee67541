/*
 * Connects a verified trial account and follows the tunnel screen. It first shows connected with
 * VERIFIED health, then traffic counters after 2 KiB up and 3 MiB down. Once a further 1 GiB of
 * downloads uses up the trial data, the VPN is disconnected and payment is required.
 */
package com.example.vpn.android.jobs

import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import com.example.vpn.android.tunnel.TunnelHealth
import org.junit.Assert.assertEquals
import org.junit.Test

class TunnelStateTest : AppTest() {
    @Test
    fun showsTheTunnelUntilTheTrialDataRunsOut() {
        useVpnNetwork()
        createAccount()
        verifyEmail()
        tapConnect()
        waitForText(text(R.string.text_connecting_075))
        val service = startService()
        waitForText(text(R.string.text_connected_080))
        assertEquals(TunnelHealth.VERIFIED, graph.tunnel.state.value.health)

        stub.addTraffic(email, 2048, 3L * 1024 * 1024)
        waitUntil { !state.busy }
        click(R.string.text_refresh_247)
        // 3 × 1024 × 1024 bytes is shown as 3.0 MB, and the 2048 bytes uploaded as 2.0 KB.
        waitForText(text(R.string.text_downloaded_240, text(R.string.text_mb_251, "3.0")))
        waitForText(text(R.string.text_uploaded_241, text(R.string.text_kb_250, "2.0")))
        waitForText(text(R.string.text_connected_080))

        stub.addTraffic(email, 0, 1024L * 1024 * 1024)
        waitUntil { !state.busy }
        click(R.string.text_refresh_247)
        waitForText(text(R.string.text_payment_required_vpn_disconnected_088))
        waitForText(text(R.string.text_trial_data_used_up_207))
        // When access ends the service stops itself; the test then destroys it as the system
        // would, after which the screen reads disconnected.
        destroyWhenStopped(service)
        waitForText(text(R.string.text_vpn_disconnected_076))
    }
}
