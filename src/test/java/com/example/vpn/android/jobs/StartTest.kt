/*
 * Starts on the welcome screen, which must show the update offer for the release the app fetched.
 * The test then signs up and checks that added traffic shows after 30 seconds of main looper time.
 * Finally, a recreated activity with a new view model must restore the signed-in profile.
 */
package com.example.vpn.android.jobs

import android.os.Looper
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun opensSignInChecksUpdateRefreshesAndReopensHome() {
        waitForText(text(R.string.text_welcome_225))
        waitUntil { state.appRelease != null }
        waitForText(text(R.string.update_available, state.appRelease!!.version))
        createAccount()
        stub.addTraffic(email, 0, 5000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { state.traffic?.downloadedBytes == 5000L }
        val before = activityModel()
        // Clearing the view model store before recreate forces a new model, which assertNotSame
        // confirms; the profile then has to come back from stored data.
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        assertNotSame(before, activityModel())
        waitUntil { state.initialized && !state.busy }
        assertEquals(email, state.profile?.email)
        waitForText(text(R.string.text_sign_out_248))
    }
}
