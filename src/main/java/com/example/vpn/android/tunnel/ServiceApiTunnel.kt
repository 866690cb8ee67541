/*
 * Opens a temporary service-mode WireGuard tunnel for reaching the API, and closes it again. start
 * checks the configuration, permission and controller state, then enrolls a fresh public key over
 * UDP to get a lease address. It hands the resulting Config to the controller and waits for a
 * handshake. stop undoes this through the same dns flag, closeConnections callback and controller.
 */
package com.example.vpn.android.tunnel

import android.content.Context
import android.util.Log
import com.example.vpn.android.BuildConfig
import com.example.vpn.android.R
import com.example.vpn.android.data.ApiTrace
import com.example.vpn.android.data.ServiceApiDns
import com.example.vpn.android.data.TemporaryApiRoute
import com.example.vpn.android.data.networkSnapshot
import com.example.vpn.android.i18n.msg
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.PortUnreachableException
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * configure defaults to identity and is applied to the generated Config just before startService.
 */
class ServiceApiTunnel(
    private val context: Context,
    private val controller: TunnelController,
    private val permission: VpnPermissionGate,
    private val dns: ServiceApiDns,
    private val closeConnections: () -> Unit,
    private val apiOrigin: String = "https://vpn.service.example/",
    private val serverKey: String = BuildConfig.BOOTSTRAP_PUBLIC_KEY,
    internal val configure: (Config) -> Config = { it },
) : TemporaryApiRoute {
    override suspend fun start() {
        // Requires the exact expected origin and a key of 43 base64 characters plus one '='. That
        // is 44 characters, which decode to 32 bytes.
        if (!(apiOrigin == "https://vpn.service.example/" &&
            Regex("[A-Za-z0-9+/]{43}=").matches(serverKey))) throw ServiceApiException(msg(R.string.text_cannot_reach_the_api_directly_service_connection_is_not_configure_066))
        // The cancellation check after the permission prompt stops a cancelled caller before any
        // network work.
        permission.ensure(); currentCoroutineContext().ensureActive()
        // Refuses while any tunnel is active or connecting, so an existing session is never
        // replaced.
        if (controller.state.value.active || controller.state.value.connecting) throw ServiceApiException(msg(R.string.text_another_connection_is_already_starting_please_try_again_067))
        // Each start makes a new key pair. Only its public half is sent in enrollment, and the
        // private half goes into the Config.
        val keys = KeyPair(); if (BuildConfig.DEBUG) Log.i("VpnApi", "SERVICE_API START; ${networkSnapshot(context)}")
        val trace = ApiTrace().apply { networkStart = networkSnapshot(context) }
        val address = try {
            enroll(keys.publicKey.toBase64())
        } catch (e: IOException) {
            if (BuildConfig.DEBUG) { trace.networkEnd = networkSnapshot(context); Log.w("VpnApi", "SERVICE_API ENROLL_FAILED; ${trace.failureSummary(e)}") }
            // A ServiceApiException from enroll keeps its own message. Any other IOException
            // becomes the generic unreachable message.
            throw (e as? ServiceApiException ?: ServiceApiException(msg(R.string.text_cannot_reach_the_service_vpn_server_try_another_network_068)))
        }
        controller.startService(configure(ServiceApiConfigFactory.create(address, keys.privateKey.toBase64(), serverKey, context.packageName)))
        // Waits up to 15 s for an error, or for service mode being active with a nonzero handshake
        // time. A timeout yields null.
        val state = withTimeoutOrNull(15_000) { controller.state.first { it.error != null || (it.serviceMode && it.active && it.lastHandshake > 0L) } }
        // A null state from the timeout fails here, and so does an error state.
        if (!(state?.serviceMode == true && state.active && state.error == null)) throw ServiceApiException(msg(R.string.text_the_service_vpn_server_did_not_respond_try_another_network_069))
        closeConnections(); dns.enabled = true; if (BuildConfig.DEBUG) Log.i("VpnApi", "SERVICE_API READY")
    }
    // Reverses start: DNS is turned off first, then connections are closed, then the service
    // stops.
    override suspend fun stop() { dns.enabled = false; closeConnections(); controller.stopService(); if (BuildConfig.DEBUG) Log.i("VpnApi", "SERVICE_API CLOSED") }
    private suspend fun enroll(publicKey: String): String = withContext(Dispatchers.IO) {
        // Masking with 255 makes each byte 0..255, so it prints as exactly two hex digits (-1
        // becomes "ff"). The nonce is 32 characters.
        val nonce = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 255) }
        // use closes the connected socket on return or on any exception.
        DatagramSocket().use { socket ->
            socket.connect(InetAddress.getByName(BuildConfig.SERVICE_API_ENROLLMENT_HOST), BuildConfig.SERVICE_API_ENROLLMENT_PORT); socket.soTimeout = 1_500
            // Sends one request up to three times. It returns the first reply with version 1 and
            // the same nonce.
            suspend fun exchange(kind: String, cookie: String? = null): JSONObject {
                val request = JSONObject().put("v", 1).put("kind", kind).put("key", publicKey).put("nonce", nonce)
                    .apply { if (cookie != null) put("cookie", cookie) }.toString().toByteArray(Charsets.US_ASCII)
                repeat(3) { attempt ->
                    currentCoroutineContext().ensureActive(); if (BuildConfig.DEBUG) Log.i("VpnApi", "SERVICE_API UDP_SEND; stage=$kind; attempt=${attempt + 1}")
                    // An ICMP unreachable error on send is only logged, and the attempt still
                    // waits for a reply.
                    try { socket.send(DatagramPacket(request, request.size)) } catch (_: PortUnreachableException) { if (BuildConfig.DEBUG) Log.i("VpnApi", "SERVICE_API UDP_ICMP; stage=$kind; phase=send") }
                    val response = receiveEnrollmentReply(
                        onUnreachable = { if (BuildConfig.DEBUG) Log.i("VpnApi", "SERVICE_API UDP_ICMP; stage=$kind; phase=receive") },
                    ) { remaining ->
                        socket.soTimeout = remaining; val buffer = ByteArray(513); val packet = DatagramPacket(buffer, buffer.size)
                        // The buffer is one byte larger than allowed, so a datagram over 512 bytes
                        // shows up as length 513 and is rejected.
                        socket.receive(packet); currentCoroutineContext().ensureActive(); if (packet.length > 512) throw ServiceApiException(msg(R.string.text_invalid_response_from_the_service_server_070))
                        val value = try { JSONObject(String(packet.data, 0, packet.length, Charsets.US_ASCII)) }
                            catch (_: JSONException) { throw ServiceApiException(msg(R.string.text_invalid_response_from_the_service_server_070)) }
                        // A reply with another nonce, such as a late answer to an earlier start,
                        // yields null here.
                        value.takeIf { it.optInt("v") == 1 && it.optString("nonce") == nonce }
                    }
                    // The return leaves exchange with the reply. Null counts the attempt as timed
                    // out.
                    response?.let { return it }; if (BuildConfig.DEBUG) Log.i("VpnApi", "SERVICE_API UDP_TIMEOUT; stage=$kind; attempt=${attempt + 1}")
                }
                throw ServiceApiException(msg(R.string.text_could_not_prepare_the_service_connection_try_another_network_071))
            }
            val challenge = exchange("hello"); val cookie = challenge.optString("cookie")
            // The cookie must be 64 lowercase hex characters and is echoed back in the enroll
            // request.
            if (challenge.optString("kind") != "challenge" || !Regex("[a-f0-9]{64}").matches(cookie)) throw ServiceApiException(msg(R.string.text_invalid_response_from_the_service_server_070))
            val lease = exchange("enroll", cookie); val address = lease.optString("address")
            // The lease must be a single host address in 10.67.0.0/24.
            val host = address.substringBefore("/32").substringAfterLast('.').toIntOrNull()
            if (!(lease.optString("kind") == "lease" && host in 2..254 && address == "10.67.0.$host/32" && lease.optInt("seconds") >= 130)) throw ServiceApiException(msg(R.string.text_could_not_obtain_a_temporary_connection_please_try_again_072))
            address
        }
    }
}
