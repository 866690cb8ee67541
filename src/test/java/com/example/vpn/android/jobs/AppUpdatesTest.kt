/*
 * Covers the update prompt shown at start, then a manual check against a newer release the stub is
 * switched to, ending with the download button starting a view intent.
 */
package com.example.vpn.android.jobs

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppUpdatesTest : AppTest() {
    @Test
    fun promptsThenChecksAndOpensTheDownloadPage() {
        val served = JSONObject(File("stubs/service/release.json").readText())
        waitUntil { state.updatePrompt }
        // Matched only inside a dialog, so the same text elsewhere on screen cannot satisfy the
        // check.
        compose.onNode(hasText(text(R.string.update_available, served.getString("version"))) and hasAnyAncestor(isDialog())).assertExists()
        compose.onNode(hasText(text(R.string.update_later))).performClick()
        compose.onNode(isDialog()).assertDoesNotExist()
        createAccount()

        // The stub lives for the whole test JVM, so finally restores the served release for later
        // tests.
        try {
            // A copy built from the text, so served stays unchanged for the restore.
            stub.setRelease(JSONObject(served.toString()).put("version", "1.0.4").put("versionCode", 6)
                .apply { getJSONObject("releaseNotes").put("en", "Smaller downloads.") })
            click(R.string.update_check)
            waitForText("Smaller downloads.")
            waitForText(text(R.string.update_available, "1.0.4"))
            // A manual check shows its result on the screen, not in the dialog.
            compose.onNode(isDialog()).assertDoesNotExist()
            click(R.string.update_download)
            val page = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertEquals("https://vpn-updates.example/download/", page.dataString)
        } finally {
            stub.setRelease(served)
        }
    }
}
