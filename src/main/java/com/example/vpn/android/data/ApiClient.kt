/*
 * Wraps a backend REST API for accounts, Google sign-in, devices, servers, subscriptions and
 * payments, and turns its JSON replies into model objects. Each public method goes through the
 * private request, which resolves the path against the base URL and sets the language and Accept
 * headers. Before any non-GET call, request first fetches a CSRF token with a GET. It then runs
 * perform, and awaitBody enqueues the OkHttp call and suspends until the callback arrives. A
 * non-2xx status becomes an ApiException carrying a message that errorMessage picks from the
 * status and path; an IOException becomes an ApiTransportException tagged with a stage name and a
 * trace summary.
 */
package com.example.vpn.android.data

import com.example.vpn.android.BuildConfig
import com.example.vpn.android.R
import com.example.vpn.android.i18n.Languages
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.msg
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The language and networkState lambdas are called again on every request, so they can return
 * current values instead of a snapshot. The cookie jar is shared by the main client and every
 * client derived from it, except the probe client.
 */
class ApiClient(
    baseUrl: String,
    private val cookies: CookieJar,
    primaryDns: Dns = Dns.SYSTEM,
    private val language: () -> String = { "en" },
    private val networkState: () -> String = { "unknown" },
) {
    // Parsed once at construction, so a malformed base URL throws there rather than on the first
    // call.
    private val base: HttpUrl = baseUrl.toHttpUrl()
    // The event listener factory reads the ApiTrace tag that request attaches, so each call's
    // connection events go to its own trace. Requests without that tag get no listener. Redirects
    // are not followed, so a 3xx reply is not successful and reaches perform as an ApiException.
    private val client = OkHttpClient.Builder()
        .cookieJar(cookies)
        .dns(primaryDns)
        // The call timeout bounds the whole exchange, including slow reads.
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(100, TimeUnit.SECONDS)
        .callTimeout(110, TimeUnit.SECONDS)
        // The transport never repeats a request on its own.
        .retryOnConnectionFailure(false)
        .eventListenerFactory { call -> call.request().tag(ApiTrace::class.java) ?: EventListener.NONE }
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    // Built with newBuilder, so it keeps the main client's DNS, 10-second connect timeout,
    // disabled retries, disabled redirects and trace listener. Only the cookies, the pool and the
    // two timeouts shown here change.
    private val probeClient = client.newBuilder()
        // Probes send no cookies and use their own connection pool.
        .cookieJar(CookieJar.NO_COOKIES)
        .connectionPool(ConnectionPool())
        .callTimeout(15, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // Evicts idle connections from both long-lived pools; connections still in use are left open.
    // The throwaway clients built for fresh connections or retries have their own zero-idle pools,
    // which this does not touch.
    fun closeIdleConnections() {
        client.connectionPool.evictAll()
        probeClient.connectionPool.evictAll()
    }

    // Health check through the probe client; returns the status together with the trace summary.
    suspend fun probeHealth(freshConnection: Boolean = false): String {
        // The trace is created here rather than inside request, so its summary can still be read
        // after the call returns.
        val trace = ApiTrace()
        val payload = request(
            "/actuator/health",
            probe = true,
            trace = trace,
            freshConnection = freshConnection,
        )
        // A reply without a string status throws a JSONException here; it is not wrapped as a
        // transport failure.
        return "health=${JSONObject(payload).getString("status")}; ${trace.summary()}"
    }

    suspend fun register(email: String, password: String) {
        // Sent as a JSON body, while login uses form encoding.
        request("/api/v1/auth/register", "POST", JSONObject().put("email", email).put("password", password).body())
    }

    suspend fun login(email: String, password: String) {
        request("/api/v1/auth/login", "POST", FormBody.Builder().add("email", email).add("password", password).build())
    }

    suspend fun logout() {
        // Sent with an empty body, and, like every POST, only after a separate CSRF fetch.
        request("/api/v1/auth/logout", "POST")
    }

    suspend fun requestPasswordCode(email: String) {
        request("/api/v1/auth/password/request", "POST", JSONObject().put("email", email).body())
    }

    suspend fun resetPassword(email: String, code: String, password: String) {
        request(
            "/api/v1/auth/password/reset",
            "POST",
            JSONObject().put("email", email).put("code", code).put("password", password).body(),
        )
    }

    // A 404 falls back to a disabled Google configuration.
    suspend fun googleConfig(): GoogleAuthConfig = try {
        val body = request("/api/v1/auth/google/config")
        GoogleAuthConfig.fromJson(JSONObject(body))
    } catch (error: ApiException) {
        // Only 404 is turned into a value; every other ApiException is rethrown unchanged.
        if (error.status == 404) GoogleAuthConfig(enabled = false) else throw error
    }

    suspend fun googleChallenge(link: Boolean): GoogleChallenge {
        val body = request(
            "/api/v1/auth/google/challenge",
            "POST",
            JSONObject().put("mode", if (link) "link" else "login").body(),
        )
        val data = JSONObject(body)
        return GoogleChallenge(data.getString("clientId"), data.getString("nonce")).also {
            // A clientId or nonce outside these patterns throws IllegalArgumentException after the
            // server has already replied. The nonce must be exactly 43 characters from the
            // letters, digits, underscore and hyphen.
            require(Regex("[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com").matches(it.clientId))
            require(Regex("[A-Za-z0-9_-]{43}").matches(it.nonce))
        }
    }

    suspend fun googleFinish(idToken: String, link: Boolean) {
        // The chosen path also selects the 409 message in errorMessage: an existing account for
        // login, an existing link for link.
        val path = if (link) "/api/v1/auth/google/link" else "/api/v1/auth/google/login"
        request(path, "POST", JSONObject().put("idToken", idToken).body())
    }

    suspend fun googleStatus(): GoogleLinkStatus = JSONObject(request("/api/v1/auth/google/status")).let {
        // isNull is true for both a missing key and an explicit JSON null, so either one gives a
        // null email.
        GoogleLinkStatus(it.getBoolean("linked"), if (it.isNull("email")) null else it.getString("email"))
    }

    suspend fun me(): Profile = JSONObject(request("/api/v1/auth/me")).let { Profile(it.getLong("id"), it.getString("email")) }

    // Returns null when the server answers 404.
    suspend fun emailStatus(): EmailStatus? = try {
        val data = JSONObject(request("/api/v1/auth/email"))
        EmailStatus(data.getBoolean("verified"), data.getBoolean("deliveryEnabled"))
    } catch (error: ApiException) {
        if (error.status == 404) null else throw error
    }

    suspend fun requestEmailCode() {
        request("/api/v1/auth/email/request", "POST")
    }

    suspend fun confirmEmailCode(code: String) {
        request("/api/v1/auth/email/confirm", "POST", JSONObject().put("code", code).body())
    }

    suspend fun redeemPromo(code: String): PromoRedemption {
        val response = JSONObject(request("/api/v1/promos/redeem", "POST", JSONObject().put("code", code).body()))
        return PromoRedemption(
            days = response.getInt("days"),
            expiresAt = response.getString("expiresAt"),
            alreadyApplied = response.getBoolean("alreadyApplied"),
        )
    }

    suspend fun servers(): List<Server> = mapObjects(JSONArray(request("/api/v1/servers"))) {
        Server(it.getString("code"), it.getString("region"), it.getString("displayName"))
    }

    suspend fun devices(): List<Device> = mapObjects(JSONArray(request("/api/v1/devices"))) {
        // A missing displayName becomes an empty string and a missing state becomes ACTIVE; id and
        // publicKey are required.
        Device(it.getLong("id"), it.getString("publicKey"), it.optString("displayName", ""), it.optString("state", "ACTIVE"))
    }

    // Returns null when the server answers 404.
    suspend fun deviceLimits(): DeviceLimits? = try {
        val response = JSONObject(request("/api/v1/devices/limits"))
        DeviceLimits(
            maxDevices = response.getInt("maxDevices"),
            usedDevices = response.getLong("usedDevices"),
            paidMaxDevices = response.optInt("paidMaxDevices", response.getInt("maxDevices")),
        )
    } catch (error: ApiException) {
        if (error.status == 404) null else throw error
    }

    suspend fun removeDevice(id: Long) {
        // Zero and negative ids throw before any network or CSRF request is made. The path
        // /api/v1/devices/7 with DELETE is the one that names the failure stage DEVICE_REMOVE.
        require(id > 0)
        request("/api/v1/devices/$id", "DELETE")
    }

    suspend fun registerDevice(publicKey: String, name: String): Long {
        // The display name is cut to its first 120 UTF-16 chars before sending.
        val payload = JSONObject().put("publicKey", publicKey).put("displayName", name.take(120))
        val response = request("/api/v1/devices", "POST", payload.body())
        return JSONObject(response).getLong("id")
    }

    suspend fun connect(deviceId: Long, serverCode: String): Connection {
        // The code becomes a path segment, so it is limited to 1 to 64 lowercase letters, digits
        // or hyphens. The PUT goes out with an empty body. A 403 on this path maps to the
        // subscription-required message.
        require(serverCode.matches(Regex("[a-z0-9-]{1,64}")))
        return Connection.fromJson(JSONObject(request("/api/v1/devices/$deviceId/connections/$serverCode", "PUT")))
    }

    suspend fun traffic(): Traffic = JSONObject(request("/api/v1/traffic")).let {
        Traffic(it.getString("month"), it.getLong("uploadedBytes"), it.getLong("downloadedBytes"), if (it.isNull("lastSampleAt")) null else it.getString("lastSampleAt"))
    }

    suspend fun subscription(): Subscription {
        // The elapsed time covers the request, the CSRF-free GET and the parsing of the trial
        // object. It is converted from nanoseconds to whole milliseconds, for example 250_000_000
        // ns becomes 250.
        val startedAt = System.nanoTime()
        val data = JSONObject(request("/api/v1/subscription"))
        // optJSONObject yields null when trial is missing or not an object, and then no TrialInfo
        // is built.
        val trial = data.optJSONObject("trial")?.let {
            TrialInfo(
                trafficLimitBytes = it.getLong("trafficLimitBytes"),
                usedBytes = it.getLong("usedBytes"),
                maxDevices = it.getInt("maxDevices"),
                serverCode = it.getString("serverCode"),
            )
        }
        return Subscription(
            data.getString("status"),
            if (data.isNull("expiresAt")) null else data.getString("expiresAt"),
            data.getString("serverTime"),
            data.getBoolean("accessAllowed"),
            (System.nanoTime() - startedAt) / 1_000_000,
            trial,
        )
    }

    suspend fun plans(): PlanCatalog {
        val data = JSONObject(request("/api/v1/plans"))
        val items = mapObjects(data.getJSONArray("plans")) {
            // The price stays a string exactly as the server sent it.
            Plan(it.getString("code"), it.getString("displayName"), it.getInt("durationDays"), it.getString("priceUsd"))
        }
        return PlanCatalog(items, data.getBoolean("paymentsEnabled"))
    }

    suspend fun orders(): List<PaymentOrder> = mapObjects(JSONArray(request("/api/v1/orders")), PaymentOrder::fromJson)

    // Fetched through the cookie-less probe client.
    suspend fun appRelease(): AppRelease = AppRelease.fromJson(JSONObject(request("/api/v1/app-release", probe = true)))

    suspend fun paymentSupport(): List<PaymentSupportTicket> =
        mapObjects(JSONArray(request("/api/v1/payment-support")), PaymentSupportTicket::fromJson)

    // The language sent comes from Languages.locale(), not from the language lambda used for the
    // Accept-Language header.
    suspend fun reportPayment(
        orderId: String,
        reason: String,
        hash: String,
        message: String?,
        email: String?,
    ): PaymentSupportTicket {
        // org.json drops a key that is put with null, so an empty hash, a null message or a null
        // email leaves that field out of the body.
        val payload = JSONObject()
            .put("orderId", orderId)
            .put("reason", reason)
            .put("transactionHash", hash.ifEmpty { null })
            .put("message", message)
            .put("replyEmail", email)
            .put("language", Languages.locale().language)
            .put("appVersion", BuildConfig.VERSION_NAME)
        return PaymentSupportTicket.fromJson(JSONObject(request("/api/v1/payment-support", "POST", payload.body())))
    }

    // The requestId is passed through as given. A 409 on /api/v1/orders maps to the message about
    // an existing unpaid order.
    suspend fun createOrder(plan: String, asset: String, requestId: String): PaymentOrder {
        val payload = JSONObject().put("planCode", plan).put("asset", asset).put("requestId", requestId)
        return PaymentOrder.fromJson(JSONObject(request("/api/v1/orders", "POST", payload.body())))
    }

    // This is a GET, so request does not fetch another token for it, and the CSRF step never
    // recurses.
    internal suspend fun csrfHeaders(): Pair<String, String> {
        val response = JSONObject(request("/api/v1/auth/csrf"))
        return response.getString("headerName") to response.getString("token")
    }

    // Runs the blocking network work on Dispatchers.IO.
    private suspend fun request(
        path: String,
        method: String = "GET",
        body: RequestBody? = null,
        probe: Boolean = false,
        trace: ApiTrace = ApiTrace(),
        freshConnection: Boolean = false,
    ): String = withContext(Dispatchers.IO) {
        val url = requireNotNull(base.resolve(path.removePrefix("/")))
        val request = Request.Builder()
            .header("Accept-Language", language())
            .url(url)
            .header("Accept", "application/json")
            .tag(ApiTrace::class.java, trace)
            .apply {
                // The token fetch runs before the try block below, so its failure leaves this call
                // with the CSRF call's own stage. Each mutating call therefore makes two round
                // trips, in that order.
                if (method != "GET") {
                    // Every mutating request fetches a fresh CSRF token.
                    val token = csrfHeaders()
                    header(token.first, token.second)
                }
            }
        // Non-GET requests always carry a body, empty if none was given.
        request.method(method, if (method == "GET") null else (body ?: ByteArray(0).toRequestBody(null)))

        // The network state is read before sending and again at the end, on success in perform or
        // on failure in the catch below.
        trace.networkStart = networkState()
        val selectedClient = if (probe) probeClient else client
        // A pool that keeps zero idle connections cannot hand out a pooled connection, so the call
        // opens a new connection. That connection is not kept for later calls.
        val transportClient = if (freshConnection) {
            selectedClient.newBuilder().connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS)).build()
        } else {
            selectedClient
        }
        try {
            try {
                return@withContext perform(request, path, trace, transportClient)
            } catch (firstFailure: IOException) {
                // Only GET requests are retried, and only on a fresh connection pool.
                currentCoroutineContext().ensureActive()
                // Non-GET methods are never repeated. For GET, the trace must also allow a retry
                // for this exception, and at most one retry is made.
                if (method != "GET" || !trace.canRetryRead(firstFailure)) {
                    throw firstFailure
                }
                trace.beginRetry(firstFailure)
                // Derived from transportClient, so a probe keeps its probe timeouts and
                // cookie-less jar on the retry.
                val retryClient = transportClient
                    .newBuilder()
                    .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
                    .build()
                return@withContext perform(request, path, trace, retryClient)
            }
        } catch (failure: IOException) {
            // Name the failed call for diagnostics.
            val stage = when (path) {
                "/actuator/health" -> "HEALTH"
                "/api/v1/subscription" -> "SUBSCRIPTION"
                "/api/v1/auth/csrf" -> "CSRF"
                "/api/v1/auth/login" -> "LOGIN"
                "/api/v1/auth/logout" -> "LOGOUT"
                "/api/v1/auth/register" -> "REGISTER"
                "/api/v1/auth/me" -> "ACCOUNT"
                "/api/v1/traffic" -> "TRAFFIC"
                "/api/v1/orders" -> "ORDERS"
                "/api/v1/app-release" -> "APP_RELEASE"
                "/api/v1/payment-support" -> "PAYMENT_SUPPORT"
                "/api/v1/plans" -> "PLANS"
                "/api/v1/devices/limits" -> "DEVICE_LIMITS"
                "/api/v1/promos/redeem" -> "PROMO_REDEEM"
                "/api/v1/auth/password/request" -> "PASSWORD_REQUEST"
                "/api/v1/auth/password/reset" -> "PASSWORD_RESET"
                "/api/v1/auth/email" -> "EMAIL_STATUS"
                "/api/v1/auth/email/request" -> "EMAIL_REQUEST"
                "/api/v1/auth/email/confirm" -> "EMAIL_CONFIRM"
                "/api/v1/auth/google/config" -> "GOOGLE_CONFIG"
                "/api/v1/auth/google/challenge" -> "GOOGLE_CHALLENGE"
                "/api/v1/auth/google/login" -> "GOOGLE_LOGIN"
                "/api/v1/auth/google/link" -> "GOOGLE_LINK"
                "/api/v1/auth/google/status" -> "GOOGLE_STATUS"
                "/api/v1/servers" -> "SERVERS"
                "/api/v1/devices" -> "DEVICES"
                else -> when {
                    // Paths are matched exactly, so GET and POST on /api/v1/devices both name the
                    // stage DEVICES. Any unlisted path falls through to CONNECTION unless it is a
                    // DELETE on a numeric device path; PUT /api/v1/devices/5/connections/de-1, for
                    // example, gives CONNECTION.
                    method == "DELETE" && path.matches(Regex("/api/v1/devices/[0-9]+")) -> "DEVICE_REMOVE"
                    else -> "CONNECTION"
                }
            }
            trace.networkEnd = networkState()
            // The message reads like "POST LOGIN", and the original IOException is kept as the
            // cause.
            throw ApiTransportException("$method $stage", failure, trace.failureSummary(failure))
        }
    }

    // The response body is never shown to the user on error; the message depends only on the
    // status code and the path.
    private suspend fun perform(
        request: Request.Builder,
        path: String,
        trace: ApiTrace,
        using: OkHttpClient,
    ): String = awaitBody(using.newCall(request.build())) { response ->
            if (!response.isSuccessful) throw ApiException(response.code, errorMessage(response.code, path))
            // Buffering one byte past the 1 MiB limit detects an oversized response.
            response.body!!.source().also { source ->
                source.request(1024L * 1024 + 1)
                // 1 MiB is 1,048,576 bytes, and request asks for 1,048,577. A body of exactly
                // 1,048,576 bytes stops early at end of stream and passes, while anything longer
                // fills the buffer past the limit and throws.
                if (source.buffer.size > 1024L * 1024) throw IOException("API response is too large")
            }.readUtf8().also {
                // Recorded only after the whole body has been read successfully.
                trace.networkEnd = networkState()
            }
        }

    // Serialises the object and labels it as UTF-8 JSON.
    private fun JSONObject.body(): RequestBody = toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    // Keeps the array order. An element that is not an object throws JSONException.
    private fun <T> mapObjects(array: JSONArray, transform: (JSONObject) -> T): List<T> =
        List(array.length()) { transform(array.getJSONObject(it)) }

    // User-facing meaning depends on the screen as well as status, so the mapping stays explicit.
    private fun errorMessage(status: Int, path: String): UiText {
        // Most branches match the exact path, but some use a prefix or suffix. For example, 401 on
        // /api/v1/auth/google/login also ends with /login, so it shows the incorrect-credentials
        // message and not the session-ended one.
        return when (status) {
            400 -> when (path) {
                "/api/v1/auth/password/reset" -> msg(R.string.text_check_the_code_and_new_password_codes_expire_after_15_minutes_and_007)
                "/api/v1/auth/email/confirm" -> msg(R.string.text_the_code_is_invalid_expired_or_has_no_attempts_left_request_a_new_009)
                "/api/v1/promos/redeem" -> msg(R.string.text_promo_codes_need_4_64_latin_letters_digits_hyphens_or_underscores_008)
                "/api/v1/orders" -> msg(R.string.text_could_not_create_the_order_refresh_the_plan_list_011)
                "/api/v1/payment-support" -> msg(R.string.support_invalid)
                else -> if (path.startsWith("/api/v1/auth/google/")) msg(R.string.text_google_verification_was_rejected_or_expired_please_try_again_010) else msg(R.string.text_check_your_details_passwords_need_at_least_12_characters_and_at_m_012)
            }
            401 -> if (path.endsWith("/login")) msg(R.string.text_incorrect_email_or_password_013) else msg(R.string.text_your_session_has_ended_sign_in_again_014)
            // Any path containing /connections/ counts, which here means only the connect call.
            403 -> if (path.contains("/connections/")) msg(R.string.text_an_active_subscription_is_required_to_connect_015) else msg(R.string.text_the_server_rejected_the_request_sign_in_again_016)
            404 -> when (path) {
                "/api/v1/promos/redeem" -> msg(R.string.text_promo_code_not_found_disabled_expired_or_reserved_for_another_acc_017)
                "/api/v1/payment-support" -> msg(R.string.support_unavailable)
                else -> msg(R.string.text_this_service_section_is_unavailable_try_again_later_018)
            }
            // /api/v1/auth/register reaches the else branch and is caught by the endsWith check
            // there.
            409 -> when (path) {
                "/api/v1/promos/redeem" -> msg(R.string.text_this_promo_code_has_reached_its_redemption_limit_019)
                "/api/v1/auth/google/login" -> msg(R.string.text_an_account_with_this_email_already_exists_sign_in_with_your_passw_020)
                "/api/v1/auth/google/link" -> msg(R.string.text_this_google_account_or_profile_already_has_another_link_021)
                "/api/v1/orders" -> msg(R.string.text_you_already_have_an_unpaid_order_tap_refresh_and_use_that_order_022)
                else -> if (path.endsWith("/register")) msg(R.string.text_this_email_is_already_registered_please_sign_in_023) else msg(R.string.text_access_has_changed_if_revocation_is_pending_wait_for_it_to_finish_024)
            }
            422 -> when (path) {
                "/api/v1/devices" -> msg(R.string.text_device_limit_reached_remove_an_old_device_in_my_devices_and_wait_028)
                "/api/v1/promos/redeem" -> msg(R.string.text_this_promo_code_is_only_for_accounts_that_have_never_had_a_regula_027)
                else -> msg(R.string.text_could_not_complete_the_request_check_your_details_029)
            }
            428 -> msg(R.string.text_to_link_google_sign_out_and_sign_in_again_with_your_password_030)
            410 -> msg(R.string.text_access_for_this_device_was_revoked_sign_out_and_sign_in_again_026)
            429 -> when (path) {
                "/api/v1/payment-support" -> msg(R.string.support_limit)
                else -> msg(R.string.text_too_many_attempts_wait_a_few_minutes_and_try_again_025)
            }
            // Only 502, 503 and 504 land here; a 500 takes the generic message with its status
            // code. The payment-support check comes first. The email prefix covers
            // /api/v1/auth/email and its request and confirm paths.
            503, 502, 504 -> when {
                path == "/api/v1/payment-support" ->
                    msg(R.string.support_unavailable)
                path.startsWith("/api/v1/auth/email") || path.startsWith("/api/v1/auth/password/") ->
                    msg(R.string.text_email_delivery_is_temporarily_unavailable_try_later_or_use_google_031)
                path.startsWith("/api/v1/auth/google/") ->
                    msg(R.string.text_google_sign_in_is_temporarily_unavailable_try_again_later_032)
                path == "/api/v1/orders" ->
                    msg(R.string.text_payments_are_temporarily_unavailable_do_not_send_funds_try_again_033)
                else -> msg(R.string.text_the_server_did_not_confirm_the_operation_vpn_was_not_connected_pl_034)
            }
            // Other statuses show a generic message with the status code, never raw server text.
            else -> msg(R.string.text_api_error_http_try_again_later_035, status)
        }
    }

    // The call runs on OkHttp's own threads, and this coroutine only suspends while it waits.
    // Cancelling the coroutine cancels the call; the failure that follows from it is ignored,
    // because the continuation has already been cancelled.
    private suspend fun awaitBody(call: Call, read: (Response) -> String): String = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The read lambda runs on OkHttp's callback thread. use closes the response even
                // if read throws, and runCatching passes that throwable, such as an ApiException
                // or the size IOException, to the waiting coroutine.
                val result = response.use { runCatching { read(it) } }
                result
                    .onSuccess { continuation.resume(it) }
                    .onFailure { continuation.resumeWithException(it) }
            }
        })
    }
}
