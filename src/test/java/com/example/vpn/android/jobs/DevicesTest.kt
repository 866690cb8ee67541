/*
 * Registers a second device on the same account through a separate ApiClient, removes it from the
 * app's device list and checks the server no longer lists it.
 */
package com.example.vpn.android.jobs

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import com.example.vpn.android.AppTest
import com.example.vpn.android.BuildConfig
import com.example.vpn.android.R
import com.example.vpn.android.data.ApiClient
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

class DevicesTest : AppTest() {
    @Test
    fun removesTheOtherPhone() {
        createAccount()
        // Its own cookie jar keeps this client's session apart from the app's; each response
        // replaces the kept cookies.
        val phone = ApiClient(BuildConfig.API_BASE_URL, object : CookieJar {
            var kept = emptyList<Cookie>()
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { kept = cookies }
            override fun loadForRequest(url: HttpUrl) = kept
        })
        runBlocking {
            phone.login(email, password)
            phone.registerDevice(KeyPair().publicKey.toBase64(), "Other phone")
        }
        // Refresh fetches the device added behind the app's back; the limit then reads 1 of 1.
        click(R.string.text_refresh_247)
        waitUntil { state.devices.isNotEmpty() && !state.busy }
        waitForText("Other phone")
        waitForText(text(R.string.text_used_of_102, 1, 1))
        click(R.string.text_remove_107)
        waitForText(text(R.string.text_will_lose_vpn_access_traffic_history_and_subscription_will_be_kep_110, "Other phone"))
        // The list's Remove and the confirmation's Remove share a text, so only the one inside the
        // dialog is clicked.
        compose.onNode(hasText(text(R.string.text_remove_107)) and hasAnyAncestor(isDialog())).performClick()
        waitForText(text(R.string.text_this_device_will_appear_here_after_its_first_vpn_connection_103))
        assertEquals(emptyList<Any>(), runBlocking { phone.devices() })
    }
}
