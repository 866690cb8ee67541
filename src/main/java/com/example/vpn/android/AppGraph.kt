/*
 * Builds the app's shared services from one Application: secret store, API client, tunnel
 * controller, service route, access checker and recovery. Properties initialize top to bottom, so
 * each can take earlier ones as arguments. The panel URL feeds the store, cookies, DNS and client.
 * Stage updates from ApiAccess surface read-only through apiStage.
 */
package com.example.vpn.android

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.vpn.android.data.ApiAccess
import com.example.vpn.android.data.ApiClient
import com.example.vpn.android.data.SecretStore
import com.example.vpn.android.data.ServiceApiDns
import com.example.vpn.android.data.SessionCookies
import com.example.vpn.android.data.networkSnapshot
import com.example.vpn.android.i18n.Languages
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.tunnel.ServiceApiTunnel
import com.example.vpn.android.tunnel.TunnelController
import com.example.vpn.android.tunnel.VpnPermissionGate
import com.example.vpn.android.tunnel.VpnRecovery
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrl

private const val servicePanelUrl = BuildConfig.API_BASE_URL

class AppGraph(application: Application) {
  val store = SecretStore(application, servicePanelUrl)
  val permission = VpnPermissionGate(application)
  /**
   * One instance goes both to ApiClient as primary DNS and to ServiceApiTunnel.
   */
  val serviceDns = ServiceApiDns(servicePanelUrl.toHttpUrl().host)
  val api = ApiClient(
    baseUrl = servicePanelUrl,
    cookies = SessionCookies(servicePanelUrl.toHttpUrl(), store),
    primaryDns = serviceDns,
    language = { Languages.locale().toLanguageTag() },
    networkState = { networkSnapshot(application) },
  )
  /**
   * The probe reports failure only by throwing IOException; returning normally means the VPN check
   * passed.
   */
  val tunnel = TunnelController(
    context = application,
    clearResume = store::clearResume,
    probe = {
      fun ConnectivityManager.usesVpn() =
        getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

      // Health only counts if the active network is still the VPN before and after the probe.
      val manager = application.getSystemService(ConnectivityManager::class.java)
      if (!manager.usesVpn()) throw IOException("VPN route unavailable")
      val report = api.probeHealth(freshConnection = true)
      if (!manager.usesVpn() || !report.startsWith("health=UP;")) throw IOException("VPN health not confirmed")
    },
  )
  val serviceRoute = ServiceApiTunnel(
    context = application,
    controller = tunnel,
    permission = permission,
    dns = serviceDns,
    closeConnections = api::closeIdleConnections,
  )
  /**
   * Null means no stage; only ApiAccess's onStage callback writes it.
   */
  private val mutableApiStage = MutableStateFlow<UiText?>(null)
  val apiStage = mutableApiStage.asStateFlow()
  /**
   * regularVpnRunning is true only for an active tunnel outside service mode, so an active tunnel
   * with serviceMode set gives false.
   */
  val access = ApiAccess(
    probe = { api.probeHealth() },
    route = serviceRoute,
    regularVpnRunning = { tunnel.state.value.let { state -> state.active && !state.serviceMode } },
    onStage = { mutableApiStage.value = it },
  )
  val recovery = VpnRecovery(application, store, tunnel, api, access)

  init {
    // Assigned in init because it needs access and recovery, which exist only after their
    // initializers have run; a service stop request cancels both.
    tunnel.onServiceStopRequested = {
      access.cancel()
      recovery.cancel()
    }
  }
}
