/*
 * Collects diagnostic facts about device time and connectivity, reading framework state fresh on
 * each call. bootClock pairs elapsed realtime with the global boot count, using null when the
 * setting is missing or access is denied. networkSnapshot reduces the active network's
 * capabilities to a single key=value line.
 */
package com.example.vpn.android.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.provider.Settings

/** Elapsed realtime since boot, with the device boot count if it can be read. */
fun bootClock(context: Context): BootClock {
    val elapsedRealtime = SystemClock.elapsedRealtime()
    val bootCount: Int? = try {
        Settings.Global.getInt(context.contentResolver, "boot_count")
    } catch (_: Settings.SettingNotFoundException) {
        null
    } catch (_: SecurityException) {
        null
    }
    return BootClock(elapsedRealtime, bootCount)
}

/**
 * Coarse connectivity snapshot: active transports, validation and captive-portal state only.
 * Returns "network=unavailable" if the framework denies access.
 */
fun networkSnapshot(context: Context): String {
    return try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)
            ?: return "network=none"
        val transports = buildList {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("Wi-Fi")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("mobile")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("Ethernet")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("VPN")
        }
        // Wi-Fi plus VPN gives "Wi-Fi+VPN". A network with none of the four listed transports
        // gives "other".
        val kind = transports.joinToString("+").ifEmpty { "other" }
        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val captivePortal = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        "network=$kind; validated=$validated; captivePortal=$captivePortal"
    } catch (_: SecurityException) {
        "network=unavailable"
    }
}
