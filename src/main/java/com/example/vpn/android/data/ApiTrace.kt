/*
 * Records how far a single OkHttp call got and what transport it used, then renders that as log
 * text without request contents. OkHttp calls the event overrides as the call moves through DNS,
 * connect, TLS, headers and body. Each override overwrites `phase` and sets connection facts. The
 * fields are `@Volatile` because those callbacks and the summary methods can run on different
 * threads. `canRetryRead` allows one retry when a reused connection fails before any response
 * headers arrive. `beginRetry` then saves the first failure and clears the per-attempt state, so
 * the second attempt is traced from scratch.
 */
package com.example.vpn.android.data

import android.system.ErrnoException
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Proxy
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Response

/** Rich, redacted callbacks that let one logged attempt expose the actual transport boundary. */
class ApiTrace : EventListener() {
    /**
     * Captured once at construction and never reset, so `elapsedMs` covers both attempts after a
     * retry.
     */
    private val started = System.nanoTime()
    @Volatile private var phase = "START"
    /**
     * Set only by `connectStart`; a call that gets a pooled connection skips that callback, which
     * is how reuse is detected.
     */
    @Volatile private var connected = false
    @Volatile private var acquired = false
    @Volatile private var status: Int? = null
    @Volatile private var protocol = "unknown"
    @Volatile private var addressFamily = "unknown"
    /**
     * Starts at 1 and only `beginRetry` raises it to 2; `canRetryRead` requires 1, so a call is
     * retried at most once.
     */
    @Volatile private var attempts = 1
    @Volatile private var firstFailure: String? = null
    @Volatile var networkStart: String = "unknown"
    @Volatile var networkEnd: String = "unknown"

    override fun dnsStart(call: Call, domainName: String) { phase = "DNS" }
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) { phase = "DNS_DONE" }
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connected = true
        phase = "CONNECT"
        // An unresolved socket address has a null `address`, which falls to the `else` branch.
        addressFamily = when (inetSocketAddress.address) {
            is Inet6Address -> "IPv6"; is Inet4Address -> "IPv4"; else -> "unresolved"
        }
    }
    override fun secureConnectStart(call: Call) { phase = "TLS" }
    override fun secureConnectEnd(call: Call, handshake: Handshake?) { phase = "TLS_DONE" }
    override fun connectionAcquired(call: Call, connection: Connection) {
        acquired = true
        protocol = connection.protocol().toString()
        phase = "CONNECTED"
    }
    override fun requestHeadersStart(call: Call) { phase = "SEND_HEADERS" }
    override fun responseHeadersStart(call: Call) { phase = "WAIT_HEADERS" }
    override fun responseHeadersEnd(call: Call, response: Response) {
        status = response.code
        phase = "HEADERS_RECEIVED"
    }
    override fun responseBodyStart(call: Call) { phase = "READ_BODY" }
    override fun responseBodyEnd(call: Call, byteCount: Long) { phase = "BODY_DONE" }

    /** Token-free summary: phase + elapsed + connection/protocol/status/network facts. */
    fun summary(): String {
        val elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
        // Example: `connectionAcquired` fires but `connectStart` never did, so acquired=true and
        // connected=false, which gives reused=true.
        val reused = acquired && !connected // acquired without a connect call => pooled connection
        val recovered = firstFailure?.let { "recoveredFrom=[$it]; " }.orEmpty()
        return "phase=$phase; elapsedMs=$elapsed; reused=$reused; family=$addressFamily; protocol=$protocol; http=${status ?: "none"}; attempts=$attempts; ${recovered}networkStart=[$networkStart]; networkEnd=[$networkEnd]"
    }

    /**
     * All five conditions must hold: first attempt, pooled connection, no status yet, and a SOCKET
     * or CONNECTION_CLOSED kind. A `ConnectException` is a `SocketException`, but `classify`
     * labels it CONNECT first, so it is not retried.
     */
    fun canRetryRead(failure: IOException): Boolean = attempts == 1 && acquired && !connected && status == null &&
        classify(failure) in setOf("SOCKET", "CONNECTION_CLOSED")

    fun beginRetry(failure: IOException) {
        // Built before the reset below, so phase and reuse describe the failed attempt rather than
        // the fresh one.
        firstFailure = "kind=${classify(failure)}; phase=$phase; reused=${acquired && !connected}"
        attempts = 2
        // `started`, `networkStart` and `networkEnd` are left alone, so the timing and network
        // facts span the whole call.
        phase = "START"; connected = false; acquired = false; protocol = "unknown"; status = null; addressFamily = "unknown"
    }

    fun failureSummary(failure: IOException): String {
        val chain = causes(failure)
        // Reports the first `ErrnoException` found in the cause chain; if there is none, `osError`
        // prints "unknown".
        val errno = chain.filterIsInstance<ErrnoException>().firstOrNull()?.errno
        return "kind=${classify(failure)}; ${summary()}; osError=${errno?.let(::errnoLabel) ?: "unknown"}; causes=${chain.joinToString(" > ") { it::class.java.simpleName }}"
    }

    companion object {
        internal fun errnoLabel(value: Int): String = when (value) {
            1 -> "EPERM"; 13 -> "EACCES"; 111 -> "ECONNREFUSED"
            104 -> "ECONNRESET"; 103 -> "ECONNABORTED"; 110 -> "ETIMEDOUT"
            // Any value not listed is still reported as `ERRNO_` plus the raw number.
            101 -> "ENETUNREACH"; 113 -> "EHOSTUNREACH"; 99 -> "EADDRNOTAVAIL"; else -> "ERRNO_$value"
        }

        private fun causes(failure: Throwable?): List<Throwable> {
            val result = mutableListOf<Throwable>(); var current = failure
            // Stops after six links, or when a throwable already in the list reappears (compared
            // by identity), so a cyclic cause chain cannot loop forever.
            while (current != null && result.size < 6 && result.none { it === current }) { result += current; current = current.cause }
            return result
        }

        internal fun classify(failure: IOException): String {
            val chain = causes(failure)
            // The first matching branch wins, so the order matters: an `SSLException` wrapping a
            // `SocketException` is labelled TLS, not SOCKET.
            return when {
                chain.any { it is UnknownHostException } -> "DNS"
                chain.any { it is SSLException || it is CertificateException } -> "TLS"
                chain.any { it is SocketTimeoutException || it is InterruptedIOException } -> "TIMEOUT"
                chain.any { it is ConnectException || it is NoRouteToHostException } -> "CONNECT"
                // Also catches exceptions of other types whose message contains the end-of-stream
                // text, ignoring case.
                chain.any { it is EOFException || it.message?.contains("unexpected end of stream", ignoreCase = true) == true } -> "CONNECTION_CLOSED"
                chain.any { it is SocketException } -> "SOCKET"
                // Compared by simple class name, so any class with that name matches, whatever its
                // package.
                chain.any { it::class.java.simpleName == "StreamResetException" } -> "HTTP2_RESET"
                else -> "IO"
            }
        }
    }
}
