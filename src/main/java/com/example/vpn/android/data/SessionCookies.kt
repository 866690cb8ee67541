/*
 * Keeps cookies for one origin in CookieStorage as strings, reparsing them against that origin on
 * every read and write. Other schemes, hosts or ports are neither saved nor served, and both
 * methods synchronize on this jar.
 */
package com.example.vpn.android.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class SessionCookies(
    private val origin: HttpUrl,
    private val storage: CookieStorage,
) : CookieJar {
    private fun sameOrigin(url: HttpUrl): Boolean =
        url.scheme == origin.scheme && url.host == origin.host && url.port == origin.port

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (!sameOrigin(url)) return
        val merged = storage.readCookies().mapNotNull { Cookie.parse(origin, it) }.toMutableList()
        // An incoming cookie replaces any stored one with the same name, domain and path; an
        // expired one just deletes it.
        cookies.forEach { cookie ->
            merged.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            if (cookie.expiresAt > System.currentTimeMillis()) merged += cookie
        }
        storage.writeCookies(merged.filter { it.expiresAt > System.currentTimeMillis() }.map { it.toString() })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        if (!sameOrigin(url)) emptyList()
        else storage.readCookies().mapNotNull { Cookie.parse(origin, it) }
            .filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
}
