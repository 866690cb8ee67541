package com.example.vpn.android.jobs

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import com.example.vpn.android.tunnel.VpnTunnelService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** Verifies the new account's email with the code the stub mailed, as the subscription screen does. */
fun AppTest.verifyEmail() {
    // Requesting while busy could be dropped, so it waits first.
    waitUntil { !state.busy }
    activityModel().requestEmailCode()
    waitUntil { state.emailCodeSent && !state.busy }
    activityModel().confirmEmailCode(AppTest.stub.lastCode(email))
    // A verified email makes the trial available.
    waitUntil { state.subscription?.status == "TRIAL_AVAILABLE" && !state.busy }
}

/** Taps Connect once it is enabled, notifications allowed and, unless asked not to, VPN consent given before. */
fun AppTest.tapConnect(consented: Boolean = true) {
    // Granted first, so the tap cannot stop at a notification permission request.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // A null prepare result means VPN consent was already given; without it the consent dialog is
    // requested.
    if (consented) ShadowVpnService.setPrepareResult(null)
    waitUntil { !state.busy && state.selectedServer != null }
    click(R.string.text_connect_236)
}

/** The system's part of a start the app asked for: the service created (unless running) and the intent delivered. */
fun AppTest.startService(
    running: ServiceController<VpnTunnelService>? = null,
    created: (VpnTunnelService) -> Unit = {},
): ServiceController<VpnTunnelService> {
    var intent: Intent? = null
    // Robolectric records a bind among the starts; it is not one.
    settle {
        intent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action != VpnService.SERVICE_INTERFACE }
        intent != null
    }
    // A running service only gets the intent; created runs after onCreate, before the start
    // command.
    val service = running ?: Robolectric.buildService(VpnTunnelService::class.java, intent).create().also { created(it.get()) }
    // Flags 0 and start id 1, as the system would deliver a first start.
    return service.withIntent(intent).startCommand(0, 1)
}

/** Connects as the user does; returns once the tunnel is up with a handshake and the app is idle again. */
fun AppTest.connect(): ServiceController<VpnTunnelService> {
    tapConnect()
    return startService().also {
        // connectionStage null means the connect flow has finished.
        settle { graph.tunnel.state.value.let { it.active && it.lastHandshake > 0 } && state.connectionStage == null && !state.busy }
    }
}

/** Waits with the main looper let run, for what the system delivers through it. */
fun AppTest.settle(condition: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** The system destroys a service that stopped itself. */
fun AppTest.destroyWhenStopped(service: ServiceController<VpnTunnelService>) {
    // Waits for stopSelf, then destroys the service as the system would.
    settle { shadowOf(service.get()).isStoppedBySelf }
    service.destroy()
}

/** The networks as the system has them with a VPN up: the active one is the VPN, the other one carries it. */
fun AppTest.useVpnNetwork() {
    val manager = app.getSystemService(ConnectivityManager::class.java)
    // Every network carries internet; only the active one is the VPN, the others Wi-Fi.
    for (network in manager.allNetworks) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addTransportType(
            if (network == manager.activeNetwork) NetworkCapabilities.TRANSPORT_VPN else NetworkCapabilities.TRANSPORT_WIFI
        )
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
    }
}
