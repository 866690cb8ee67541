/*
 * Runs a one-off health probe whenever this receiver gets a broadcast, and logs whether the active
 * network used a VPN transport before and after the probe, together with the probe's outcome. The
 * work runs on a shared IO coroutine scope. goAsync keeps the broadcast open until the finally
 * block calls finish. Each broadcast builds a fresh ApiClient with no cookies and asks for a fresh
 * connection. Timeouts, transport errors and any other exception are all turned into a report
 * string, so the log line is written in every case.
 */
package com.example.vpn.android.diagnostics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

import com.example.vpn.android.BuildConfig
import com.example.vpn.android.data.ApiClient
import com.example.vpn.android.data.ApiTransportException
import com.example.vpn.android.data.networkSnapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import okhttp3.CookieJar

class NetworkProbeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast pending after onReceive returns; it must be paired with
        // exactly one finish, which the finally block below provides even when the probe throws.
        val result = goAsync()
        val appContext = context.applicationContext
        scope.launch {
            try {
                val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
                // Sampled before the request so the log can show whether VPN routing changed while
                // the probe ran.
                val beforeVpn = connectivity.usesVpn()
                val report = try {
                    // Limits the probe to 6 seconds. The timeout catch comes before the generic
                    // Exception catch, so an expired timeout is reported as TIMEOUT and not by its
                    // class name.
                    withTimeout(6_000) {
                        ApiClient(BuildConfig.API_BASE_URL, CookieJar.NO_COOKIES, networkState = { networkSnapshot(appContext) })
                            .probeHealth(freshConnection = true)
                    }
                } catch (_: TimeoutCancellationException) {
                    "result=TIMEOUT"
                } catch (error: ApiTransportException) {
                    "result=TRANSPORT; ${error.details}"
                } catch (error: Exception) {
                    "result=${error::class.java.simpleName}"
                }
                Log.i(TAG, "vpnBefore=$beforeVpn; vpnAfter=${connectivity.usesVpn()}; $report")
            } finally {
                result.finish()
            }
        }
    }

    companion object {
        private const val TAG = "VpnCompare"
        /**
         * SupervisorJob keeps one failed probe from cancelling the shared scope that later
         * broadcasts reuse.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}

/**
 * Returns false when there is no active network or its capabilities are null, because null == true
 * is false.
 */
private fun ConnectivityManager.usesVpn(): Boolean =
    getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
