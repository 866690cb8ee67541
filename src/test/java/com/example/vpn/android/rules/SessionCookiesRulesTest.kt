/*
 * Checks SessionCookies, an OkHttp cookie jar tied to one https origin and persisted through
 * CookieStorage. Cookies from another scheme, port or host must be neither stored nor sent. A new
 * cookie replaces one of the same name, an expired one deletes it, and unparsable stored entries
 * are dropped. The storage is an in-memory list the tests preset and inspect.
 */
package com.example.vpn.android.rules

import com.example.vpn.android.data.CookieStorage
import com.example.vpn.android.data.SessionCookies
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionCookiesRulesTest {
    private val storage = object : CookieStorage {
        var stored = listOf<String>()
        override fun readCookies() = stored
        override fun writeCookies(cookies: List<String>) { stored = cookies }
    }
    private val origin = "https://api.example/".toHttpUrl()
    private val jar = SessionCookies(origin, storage)

    /**
     * Parses each header against url and hands all the cookies to the jar at once; the !! makes an
     * unparsable header fail the test.
     */
    private fun save(url: HttpUrl, vararg headers: String) = jar.saveFromResponse(url, headers.map { Cookie.parse(url, it)!! })
    /**
     * Defaults to a path under /api/v1/auth, which XSRF's Path covers.
     */
    private fun sent(url: HttpUrl = origin.resolve("/api/v1/auth/me")!!) = jar.loadForRequest(url).map { "${it.name}=${it.value}" }

    @Test
    fun cookiesAreKeptAndSentOnlyForTheApiOrigin() {
        // Each differs from the origin in one part: http instead of https, port 8443, or another
        // host.
        for (other in listOf("http://api.example/", "https://api.example:8443/", "https://evil.example/")) {
            save(other.toHttpUrl(), "SESSION=stolen; Path=/")
        }
        assertEquals(emptyList<String>(), storage.stored)

        save(origin, "SESSION=a; Path=/; Max-Age=3600")
        assertEquals(listOf("SESSION=a"), sent())
        // A cookie kept for https is not sent over http to the same host.
        assertEquals(emptyList<Cookie>(), jar.loadForRequest("http://api.example/api/v1/auth/me".toHttpUrl()))
    }

    @Test
    fun aNewCookieReplacesItsNamesakeAnExpiredOneDeletesItAndUnreadableEntriesAreDropped() {
        storage.stored = listOf("not a cookie")
        // The unreadable entry is preset so the first save has to cope with it. PANEL's /panel
        // path covers none of the request paths used below.
        save(origin, "SESSION=a; Path=/; Max-Age=3600", "XSRF=x; Path=/api/v1/auth; Max-Age=3600", "PANEL=p; Path=/panel")
        save(origin, "SESSION=b; Path=/; Max-Age=3600")
        // SESSION=b has replaced a, and with XSRF and PANEL that makes three; the unreadable entry
        // is gone.
        assertEquals(3, storage.stored.size)
        assertEquals(listOf("SESSION=b", "XSRF=x"), sent().sorted())
        // /api/v1/servers lies outside XSRF's /api/v1/auth path.
        assertEquals(listOf("SESSION=b"), sent(origin.resolve("/api/v1/servers")!!))

        // Max-Age=0 deletes SESSION, leaving XSRF and PANEL stored.
        save(origin, "SESSION=; Path=/; Max-Age=0")
        assertEquals(listOf("XSRF=x"), sent())
        assertEquals(2, storage.stored.size)
    }
}
