package com.example.vpn.stubs.service

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.example.vpn.android.data.ApiClient
import com.example.vpn.android.data.ApiException
import com.example.vpn.android.data.googleCredential
import com.example.vpn.android.tunnel.VpnConfigFactory
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmpStubContractTest {
    private suspend fun status(block: suspend () -> Unit): Int = try { block(); 0 } catch (e: ApiException) { e.status }

    @Test
    fun flow() = runBlocking {
        val stub = StubService.start(28080, 28081)
        try {
            val jar = object : CookieJar {
                val list = mutableListOf<Cookie>()
                override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { cookies.forEach { c -> list.removeAll { it.name == c.name }; list += c } }
                override fun loadForRequest(url: HttpUrl) = list.filter { it.expiresAt > System.currentTimeMillis() }
            }
            val api = ApiClient("http://localhost:28080/", jar)
            val email = "e2e@example.com"
            println("R " + api.probeHealth())
            api.register(email, "correct horse battery")
            assertEquals(409, status { api.register(email, "correct horse battery") })
            assertEquals(401, status { api.login(email, "wrong password here") })
            api.login(email, "correct horse battery")
            println("R " + api.me())
            println("R " + api.subscription())
            println("R " + api.emailStatus())
            api.requestEmailCode()
            api.confirmEmailCode(stub.lastCode(email))
            val trial = api.subscription()
            println("R " + trial)
            val keys = KeyPair()
            val id = api.registerDevice(keys.publicKey.toBase64(), "Robolectric")
            println("R " + api.devices() + " " + api.deviceLimits() + " " + api.servers())
            val connection = api.connect(id, trial.trial!!.serverCode)
            println("R " + connection)
            println("R " + VpnConfigFactory.create(connection, keys.privateKey.toBase64()))
            val active = api.subscription()
            println("R " + active + " remaining=" + active.remainingMillis())
            stub.addTraffic(email, 10, 20)
            println("R " + api.traffic() + " " + api.plans())
            val order = api.createOrder("month-1", "USDC", "req-1")
            assertTrue(order.canPay())
            println("R " + order.trustWalletPaymentLink())
            println("R " + api.orders())
            println("R " + api.reportPayment(order.id, "NOT_CREDITED", "", "msg", null) + " " + api.paymentSupport())
            assertEquals(404, status { api.redeemPromo("WELCOME") })
            stub.createPromo("WELCOME", 7, 1)
            println("R " + api.redeemPromo("WELCOME") + " " + api.subscription())
            println("R " + api.appRelease())
            println("R " + api.googleConfig())
            val context = ApplicationProvider.getApplicationContext<Context>()
            val challenge = api.googleChallenge(link = true)
            val token = googleCredential(context, challenge)
            api.googleFinish(token, link = true)
            println("R " + api.googleStatus())
            api.logout()
            assertEquals(401, status { api.me() })
            val challenge2 = api.googleChallenge(link = false)
            api.googleFinish(googleCredential(context, challenge2), link = false)
            println("R google login " + api.me())
            api.requestPasswordCode(email)
            api.resetPassword(email, stub.lastCode(email), "another long password")
            api.login(email, "another long password")
            api.removeDevice(id)
            println("R " + api.devices())
            stub.setDirectReachable(false)
            println("R direct off: " + runCatching { api.probeHealth(freshConnection = true) }.exceptionOrNull())
            stub.setDirectReachable(true)
            println("R direct on: " + api.probeHealth(freshConnection = true))
        } finally {
            stub.stop()
        }
    }
}
