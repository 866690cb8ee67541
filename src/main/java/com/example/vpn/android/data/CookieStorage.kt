/*
 * Reads and writes cookies stored as plain strings.
 */
package com.example.vpn.android.data

interface CookieStorage {
    fun readCookies(): List<String>
    fun writeCookies(cookies: List<String>)
}
