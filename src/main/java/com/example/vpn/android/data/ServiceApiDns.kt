package com.example.vpn.android.data

import com.example.vpn.android.BuildConfig
import java.net.InetAddress
import okhttp3.Dns

class ServiceApiDns(
    private val host: String,
    private val direct: Dns = Dns.SYSTEM,
) : Dns {
    /**
     * Volatile so a toggle from another thread is seen by the next lookup.
     */
    @Volatile
    var enabled = false

    /**
     * When enabled, the configured host resolves to the service route address
     * (BuildConfig.SERVICE_API_ADDRESS); every other name goes to the direct resolver.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        if (!enabled || hostname != host) return direct.lookup(hostname)
        return listOf(InetAddress.getByName(BuildConfig.SERVICE_API_ADDRESS))
    }
}
