/*
 * Makes the direct route fail during one refresh so recent errors hold an entry, then runs the
 * connection check and reads the copied report from the clipboard.
 */
package com.example.vpn.android.jobs

import android.content.ClipboardManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class DiagnosticsTest : AppTest() {
    @Test
    fun probesThreeTimesAndCopiesTheReportWithRecentErrors() {
        createAccount()
        verifyEmail()
        connect()
        stub.setDirectReachable(false)
        // finally turns the direct route back on even if the wait times out.
        try {
            click(R.string.text_refresh_247)
            waitUntil { state.transportFailures.isNotEmpty() && !state.busy }
        } finally {
            stub.setDirectReachable(true)
        }
        // Closes the error dialog left by the failed refresh.
        compose.onNodeWithText(text(R.string.text_close_221)).performClick()
        click(R.string.text_open_diagnostics_122)
        click(R.string.text_check_connection_127)
        for (probe in 1..3) {
            waitForText("$probe/3: health=UP")
            // Advances the main looper's clock by one second after each probe so the next one can
            // run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        waitUntil { !state.diagnosing }
        click(R.string.text_copy_report_128)
        val report = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(report, report.startsWith(text(R.string.text_checking_https_from_this_phone_napp_vpn_056, true)))
        assertTrue(report, report.contains("3/3: health=UP") && report.contains(text(R.string.text_recent_errors_n_123, "")))
        // The request must appear after the recent-errors heading, not merely anywhere in the
        // report.
        assertTrue(report, report.substringAfter(text(R.string.text_recent_errors_n_123, "")).contains("GET ACCOUNT"))
    }
}
