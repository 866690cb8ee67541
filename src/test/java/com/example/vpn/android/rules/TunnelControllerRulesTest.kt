/*
 * Drives the tunnel controller through its access and traffic limits. A client tunnel must be
 * refused without access or with zero time left, and ended with a payment-required error when
 * access is withdrawn or its latest deadline passes. A zero traffic allowance must keep it from
 * becoming active, while a service-mode tunnel keeps running under both limits. Robolectric's
 * clock is advanced with ShadowSystemClock, and real sleeps and polling give the controller's
 * background work time to react.
 */
package com.example.vpn.android.rules

import androidx.test.core.app.ApplicationProvider
import com.example.vpn.android.R
import com.example.vpn.android.VpnApplication
import com.example.vpn.android.data.Connection
import com.example.vpn.android.i18n.msg
import com.example.vpn.android.tunnel.TunnelStatus
import com.example.vpn.android.tunnel.VpnConfigFactory
import com.example.vpn.android.tunnel.VpnTunnelService
import com.wireguard.crypto.KeyPair
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

/** The app's TunnelController, with the test doing the system's part: creating and starting the VpnService it asks for. */
@RunWith(RobolectricTestRunner::class)
class TunnelControllerRulesTest {
    private val app: VpnApplication = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so each read goes through app.graph and sees the current status.
     */
    private val tunnel get() = app.graph.tunnel
    private val state get() = tunnel.state.value
    /**
     * The last started service, kept so the next connect and the teardown can destroy it.
     */
    private var service: ServiceController<VpnTunnelService>? = null
    private val config = VpnConfigFactory.create(
        Connection("ACTIVE", "10.67.1.2/32", "fd00::2/128", "127.0.0.1", 51820, KeyPair().publicKey.toBase64()),
        KeyPair().privateKey.toBase64(),
    )
    private val paymentRequired = msg(R.string.text_payment_required_vpn_disconnected_088)

    /**
     * A null prepare result makes ShadowVpnService report VPN permission as already granted, so no
     * consent step is needed.
     */
    @Before fun grantVpnPermission() = ShadowVpnService.setPrepareResult(null)

    /**
     * The trailing Unit makes the method return nothing instead of destroy's result, as JUnit
     * expects of a lifecycle method.
     */
    @After fun stop() = runBlocking { tunnel.stop(); service?.destroy(); Unit }

    /**
     * Polls state every 10 ms of real time and throws IllegalStateException after 5 seconds,
     * naming the state it got stuck in.
     */
    private fun until(condition: (TunnelStatus) -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition(state)) {
            check(System.currentTimeMillis() < end) { "timed out in $state" }
            Thread.sleep(10)
        }
    }

    /**
     * Asks the controller to start, builds the service from the intent the app just started,
     * delivers onStartCommand, then waits until done holds, by default an active tunnel.
     */
    private suspend fun connect(serviceMode: Boolean = false, done: (TunnelStatus) -> Boolean = { it.active }) {
        // Any earlier service is destroyed first, so only one instance is alive.
        service?.destroy()
        if (serviceMode) tunnel.startService(config) else tunnel.start(config, "Test")
        service = Robolectric.buildService(VpnTunnelService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        until(done)
    }

    private suspend fun refused() {
        // start must throw with the message Subscription expired and leave the status not
        // connecting.
        val error = runCatching { tunnel.start(config, "Test") }.exceptionOrNull()
        assertEquals("Subscription expired", error?.message)
        assertFalse(state.connecting)
    }

    @Test
    fun aClientTunnelStartsOnlyWithAccessAndStopsWhenAccessIsWithdrawnOrItsLatestDeadlinePasses() = runBlocking {
        // Access with zero remaining time is refused just like withdrawn access.
        tunnel.setSubscription(allowed = true, remainingMillis = 0)
        refused()
        tunnel.setSubscription(allowed = false, remainingMillis = null)
        refused()

        tunnel.setSubscription(allowed = true, remainingMillis = null)
        connect()
        // Withdrawing access ends a running tunnel synchronously, leaving a status that holds only
        // the error.
        tunnel.setSubscription(allowed = false, remainingMillis = null)
        assertEquals(TunnelStatus(error = paymentRequired), state)

        tunnel.setSubscription(allowed = true, remainingMillis = 300)
        connect()
        // A null deadline lifts the 300 ms one before it passes: after 400 ms on the clock and 500
        // ms of real waiting, the tunnel is still up.
        tunnel.setSubscription(allowed = true, remainingMillis = null)
        ShadowSystemClock.advanceBy(Duration.ofMillis(400))
        Thread.sleep(500)
        assertTrue(state.active)

        // A new 300 ms deadline, reached by advancing exactly 300 ms, ends the tunnel with the
        // payment-required error.
        tunnel.setSubscription(allowed = true, remainingMillis = 300)
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))
        until { !it.active }
        assertEquals(paymentRequired, state.error)
    }

    @Test
    fun theTrafficCeilingStopsAClientTunnelWhileAServiceTunnelIgnoresBothLimits() = runBlocking {
        tunnel.setSubscription(allowed = true, remainingMillis = null)
        tunnel.setTrafficAllowance(0)
        // A zero allowance yields the trial-data error instead of an active tunnel, so connect
        // waits for any error.
        connect { it.error != null }
        assertEquals(TunnelStatus(error = msg(R.string.text_trial_data_used_up_get_a_subscription_086)), state)

        // Service mode starts with access withdrawn and the zero allowance still set. Zero
        // remaining time arrives 700 ms later, and the tunnel must still be active without error.
        tunnel.setSubscription(allowed = false, remainingMillis = null)
        connect(serviceMode = true)
        Thread.sleep(700)
        tunnel.setSubscription(allowed = false, remainingMillis = 0)
        assertTrue(state.toString(), state.active && state.serviceMode && state.error == null)
        // stopService takes effect synchronously, since state is read right after.
        tunnel.stopService()
        assertFalse(state.active)
    }
}
