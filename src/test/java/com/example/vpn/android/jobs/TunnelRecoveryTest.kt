/*
 * Simulates the app process dying while its tunnel was up. After connecting, the service is
 * destroyed, the app graph is rebuilt from stored data and the activity is recreated with a new
 * view model. The app must then show that it is restoring the VPN, and the test plays the system's
 * bind and start of the tunnel service. The tunnel must come back with a handshake under the same
 * resume target and profile.
 */
package com.example.vpn.android.jobs

import android.content.Intent
import android.net.VpnService
import android.provider.Settings
import com.example.vpn.android.AppGraph
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import com.example.vpn.android.VpnApplication
import com.example.vpn.android.tunnel.VpnTunnelService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TunnelRecoveryTest : AppTest() {
    @Test
    fun restoresTheTunnelWhenTheAppOpensAfterItsProcessDied() {
        // A device counts its boots; Robolectric's does not.
        Settings.Global.putInt(app.contentResolver, "boot_count", 7)
        createAccount()
        verifyEmail()
        connect().destroy()
        val target = checkNotNull(graph.store.resumeTarget())

        // A new process: the graph is built again from the stored data, the view model anew.
        compose.activity.viewModelStore.clear()
        // Reflection swaps the lazy graph delegate on VpnApplication for a new AppGraph, so every
        // later graph read sees only what the store kept.
        VpnApplication::class.java.getDeclaredField("graph\$delegate").run { isAccessible = true; set(app, lazyOf(AppGraph(app))) }
        compose.activityRule.scenario.recreate()
        waitForText(text(R.string.text_restoring_vpn_074))
        val bind = Intent(app, VpnTunnelService::class.java).setAction(VpnService.SERVICE_INTERFACE)
        // The created callback registers this service's binder for the bind intent, so a bind the
        // app makes reaches this same instance.
        val service = startService { shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, it.onBind(bind)) }
        // Passing the running controller delivers the next start intent to the same service
        // instead of creating another.
        startService(service)
        settle { graph.tunnel.state.value.let { it.active && it.lastHandshake > 0 && !it.recovering } && state.initialized && !state.busy }
        waitForText(text(R.string.text_disconnect_097))
        assertEquals(target, graph.store.resumeTarget())
        assertEquals(email, state.profile?.email)
    }
}
