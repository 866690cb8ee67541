/*
 * Drives ApiClient against a socket server inside the test. The server parses each HTTP/1.1
 * request, records it as an Exchange and answers through the replaceable answer function, dropping
 * the connection when that returns null. CSRF token requests get a numbered token without going
 * through answer. The tests cover mapping error statuses to the app's own messages, which dropped
 * requests are retried, the response size limit, CSRF headers on mutating requests, and how
 * transport failures are classified.
 */
package com.example.vpn.android.rules

import com.example.vpn.android.R
import com.example.vpn.android.data.ApiClient
import com.example.vpn.android.data.ApiException
import com.example.vpn.android.data.ApiTrace
import com.example.vpn.android.data.ApiTransportException
import com.example.vpn.android.data.Profile
import com.example.vpn.android.i18n.msg
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.CookieJar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient against a loopback HTTP/1.1 server whose answers (or dropped connections) each test scripts. */
@RunWith(RobolectricTestRunner::class)
class ApiClientRulesTest {
    /**
     * A request is identified by its connection number and its position on that connection, so a
     * retry on a new connection can be told from reuse.
     */
    private class Exchange(val connection: Int, val index: Int, val method: String, val path: String, val headers: Map<String, String>)
    private class Reply(val status: Int, val body: String)

    private val seen = CopyOnWriteArrayList<Exchange>()
    /**
     * Accepted sockets are numbered from 1; CSRF tokens are handed out as t1, t2 and so on, in
     * order.
     */
    private val connections = AtomicInteger()
    private val tokens = AtomicInteger()
    /**
     * Volatile because server threads read it while the test thread replaces it; the default
     * answers 200 with an empty JSON object.
     */
    @Volatile private var answer: (Exchange) -> Reply? = { Reply(200, "{}") }
    /**
     * Port 0 picks a free port; the socket listens on loopback only, with a backlog of 50.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val base = "http://127.0.0.1:${server.localPort}/"
    private val api = ApiClient(base, CookieJar.NO_COOKIES)

    /**
     * The accept loop ends when close() makes accept throw. Each connection is served on its own
     * daemon thread, and an IO error there ends only that connection.
     */
    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                val id = connections.incrementAndGet()
                thread(isDaemon = true) { try { serve(socket, id) } catch (_: IOException) {} }
            }
        }
    }

    @After fun close() = server.close()

    /**
     * Requests are served one after another on a kept-alive connection until the client closes it
     * or answer returns null. Returning closes the socket through use, which the client sees as a
     * dropped connection.
     */
    private fun serve(socket: Socket, id: Int) = socket.use {
        val input = socket.getInputStream().buffered()
        var index = 0
        while (true) {
            // Destructuring keeps the method and path and ignores the protocol version on the
            // request line.
            val (method, path) = (line(input) ?: return).split(' ')
            // Header lines are read up to the blank line, with names lowercased, so lookups such
            // as content-length work whatever case the client sent.
            val headers = generateSequence { line(input)?.takeIf { it.isNotEmpty() } }
                .associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
            // The body is read and discarded, so the next request on the connection starts at its
            // own request line.
            repeat(headers["content-length"]?.toInt() ?: 0) { input.read() }
            val exchange = Exchange(id, index++, method, path, headers).also { seen += it }
            // CSRF fetches are answered here with header name X-Test-Csrf and the next token;
            // answer never sees them, but seen still records them.
            val reply = if (path == "/api/v1/auth/csrf") Reply(200, """{"headerName":"X-Test-Csrf","token":"t${tokens.incrementAndGet()}"}""")
                else answer(exchange) ?: return
            val body = reply.body.toByteArray()
            socket.getOutputStream().apply {
                // Content-Length is the body's byte count, which lets the client keep the
                // connection open for its next request.
                write("HTTP/1.1 ${reply.status} X\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body)
                flush()
            }
        }
    }

    /**
     * Reads up to \n and drops a trailing \r; end of stream gives null, which serve takes as the
     * client having closed, even partway through a line.
     */
    private fun line(input: InputStream): String? {
        val text = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) return text.toString().trimEnd('\r')
            text.append(c.toChar())
        }
    }

    private fun count(path: String) = seen.count { it.path == path }

    /**
     * Returns the exception when it is a T and rethrows any other; if the call returns normally,
     * fail ends the test.
     */
    private suspend inline fun <reified T : Throwable> failure(call: suspend () -> Unit): T {
        try { call() } catch (error: Throwable) { if (error is T) return error; throw error }
        fail("expected ${T::class.simpleName}"); throw AssertionError()
    }

    @Test
    fun errorStatusesGiveTheStatusAndTheMessageForThatCallNeverTheServerText() = runBlocking {
        // Each path gets a fixed status, and the body always says "server text", which must never
        // reach uiText.
        val statuses = mapOf(
            "/api/v1/auth/login" to 401, "/api/v1/auth/me" to 401, "/api/v1/devices/3/connections/de-1" to 403,
            "/api/v1/devices" to 403, "/api/v1/auth/register" to 409, "/api/v1/traffic" to 418,
            "/api/v1/auth/google/config" to 404, "/api/v1/auth/email" to 404,
        )
        answer = { Reply(statuses.getValue(it.path), """{"message":"server text"}""") }
        // The same status can mean different things per call: 401 is wrong credentials on login
        // but an ended session on me, and 403 differs between connect and devices. 418 has no
        // message of its own, so the generic API error text with the number is expected.
        val cases = listOf<Triple<suspend () -> Unit, Int, Any>>(
            Triple({ api.login("a@example.com", "p") }, 401, msg(R.string.text_incorrect_email_or_password_013)),
            Triple({ api.me() }, 401, msg(R.string.text_your_session_has_ended_sign_in_again_014)),
            Triple({ api.connect(3, "de-1") }, 403, msg(R.string.text_an_active_subscription_is_required_to_connect_015)),
            Triple({ api.devices() }, 403, msg(R.string.text_the_server_rejected_the_request_sign_in_again_016)),
            Triple({ api.register("a@example.com", "p") }, 409, msg(R.string.text_this_email_is_already_registered_please_sign_in_023)),
            Triple({ api.traffic() }, 418, msg(R.string.text_api_error_http_try_again_later_035, 418)),
        )
        for ((call, status, text) in cases) {
            val error = failure<ApiException> { call() }
            assertEquals(status, error.status)
            assertEquals(text, error.uiText)
        }
        // A 404 on these two calls is not an error: Google sign-in reads as disabled and the email
        // status as null.
        assertFalse(api.googleConfig().enabled)
        assertNull(api.emailStatus())
    }

    @Test
    fun onlyAnUnansweredGetOnAReusedConnectionIsRetriedOnceOnANewConnection() = runBlocking {
        // The me request is dropped whenever it is not the first request on its connection;
        // traffic and logout are always dropped, and everything else gets an empty list.
        answer = {
            when {
                it.path == "/api/v1/auth/me" && it.index > 0 -> null
                it.path == "/api/v1/auth/me" -> Reply(200, """{"id":7,"email":"a@example.com"}""")
                it.path == "/api/v1/traffic" || it.path == "/api/v1/auth/logout" -> null
                else -> Reply(200, "[]")
            }
        }
        // servers() opens the connection, so me goes out second on it (index 1) and is dropped.
        api.servers()
        assertEquals(Profile(7, "a@example.com"), api.me())
        val (dropped, retried) = seen.filter { it.path == "/api/v1/auth/me" }
        // The retry went out on another connection as that connection's first request.
        assertTrue(retried.connection != dropped.connection && retried.index == 0)

        // A POST is not retried even when unanswered: logout reached the server once, and the
        // stage names it.
        val post = failure<ApiTransportException> { api.logout() }
        assertEquals("POST LOGOUT", post.stage)
        assertEquals(1, count("/api/v1/auth/logout"))

        // A new client's first GET goes out on a fresh connection, so a drop there is not retried
        // either.
        val fresh = failure<ApiTransportException> { ApiClient(base, CookieJar.NO_COOKIES).traffic() }
        assertEquals("GET TRAFFIC", fresh.stage)
        assertEquals(1, count("/api/v1/traffic"))

        // After servers() the connection is reused, so the dropped traffic request is retried once
        // on a new connection and dropped again. That gives 1 + 2 = 3 traffic requests in all, and
        // attempts=2 in the details.
        api.servers()
        val twice = failure<ApiTransportException> { api.traffic() }
        assertEquals(3, count("/api/v1/traffic"))
        assertTrue(twice.details, twice.details.startsWith("kind=CONNECTION_CLOSED") && "attempts=2" in twice.details)

        // With the server closed, the new client's removeDevice already fails at the CSRF fetch,
        // with ConnectException as the failure type.
        server.close()
        val refused = failure<ApiTransportException> { ApiClient(base, CookieJar.NO_COOKIES).removeDevice(5) }
        assertEquals("GET CSRF" to "ConnectException", refused.stage to refused.failureType)
    }

    @Test
    fun aResponseOverOneMebibyteIsRefused() = runBlocking {
        // A body of exactly 1 048 576 bytes is accepted; one byte more and the client refuses the
        // response.
        var size = 1024 * 1024
        answer = { Reply(200, "x".repeat(size)) }
        api.logout()
        size += 1
        val error = failure<ApiTransportException> { api.logout() }
        // The size error becomes the cause of the transport exception, under the POST LOGOUT
        // stage.
        assertEquals("POST LOGOUT" to "API response is too large", error.stage to error.cause?.message)
    }

    @Test
    fun everyMutatingRequestCarriesAFreshCsrfTokenUnderTheNamedHeader() = runBlocking {
        // The token is sent under the header name that the CSRF reply gave, looked up lowercased
        // by the server.
        answer = { Reply(200, "[]") }
        api.logout()
        api.servers()
        api.requestEmailCode()
        val sent = seen.filter { it.path != "/api/v1/auth/csrf" }.map { it.method to it.headers["x-test-csrf"] }
        // Only the POSTs, logout and requestEmailCode, carry the header, each with a freshly
        // fetched token (t1, then t2); the GET between them carries none.
        assertEquals(listOf("POST" to "t1", "GET" to null, "POST" to "t2"), sent)
        // The token fetches themselves are plain GETs without the header.
        assertTrue(seen.filter { it.path == "/api/v1/auth/csrf" }.all { it.method == "GET" && "x-test-csrf" !in it.headers })
    }

    @Test
    fun transportFailuresAreClassifiedByTheFirstMatchingCauseInTheChain() {
        // Each failure gets the first kind its cause chain matches. An SSLException ahead of a
        // SocketException gives TLS, the unexpected-end-of-stream message gives CONNECTION_CLOSED,
        // a SocketException cause gives SOCKET, and anything else gives IO.
        val cases = mapOf(
            IOException(SSLException(SocketException("reset"))) to "TLS",
            IOException("unexpected end of stream on http://x/") to "CONNECTION_CLOSED",
            IOException(SocketException("reset")) to "SOCKET",
            IOException("other") to "IO",
        )
        cases.forEach { (failure, kind) -> assertEquals(failure.toString(), kind, ApiTrace.classify(failure)) }
        // The two exceptions are each other's cause; classifying them must still finish, falling
        // through to IO.
        val cyclic = IOException("a")
        cyclic.initCause(IOException("b", cyclic))
        assertEquals("IO", ApiTrace.classify(cyclic))
    }
}
