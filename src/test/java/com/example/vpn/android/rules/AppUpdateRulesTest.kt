/*
 * Checks the app-update rules against AppRelease and UpdateCheckPolicy. AppRelease.fromJson must
 * refuse a release that breaks any single rule, and an accepted release must answer newerThan,
 * compatible, notes and page as asserted. UpdateCheckPolicy.due must decide when the next check
 * runs after a success, a failure, a version change or a backward clock. The release helper builds
 * one valid release, and each case applies a single edit to it.
 */
package com.example.vpn.android.rules

import com.example.vpn.android.data.AppRelease
import com.example.vpn.android.data.UpdateCheckPolicy
import com.example.vpn.android.data.UpdateCheckPolicy.DAY
import com.example.vpn.android.data.UpdateCheckPolicy.RETRY
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateRulesTest {
    /**
     * Baseline release that every case starts from: versionCode 5, minSdk 26, and notes in en, de,
     * ru and uk. The edit runs last, so it can overwrite or remove any of these fields.
     */
    private fun release(edit: JSONObject.() -> Unit = {}) = JSONObject()
        .put("version", "1.0.3").put("versionCode", 5).put("applicationId", "com.example.vpn.android")
        .put("minSdk", 26).put("downloadUrl", "https://vpn-updates.example/download/")
        .put("releaseNotes", JSONObject().put("en", "Notes").put("de", "Notizen").put("ru", "Заметки").put("uk", "Нотатки"))
        .apply(edit)

    @Test
    fun aReleaseWithABadVersionTargetDownloadPageOrNotesIsRejected() {
        // Each edit breaks one rule: a two-part version, versionCode 0, minSdk 25, another
        // application id, another download host, a missing uk note, a blank de note, or a
        // 2001-character ru note.
        val rejected = listOf<JSONObject.() -> Unit>(
            { put("version", "1.0") },
            { put("versionCode", 0) },
            { put("minSdk", 25) },
            { put("applicationId", "vpn.android") },
            { put("downloadUrl", "https://elsewhere.example/download/") },
            { getJSONObject("releaseNotes").remove("uk") },
            { getJSONObject("releaseNotes").put("de", " ") },
            { getJSONObject("releaseNotes").put("ru", "x".repeat(2001)) },
        )
        // fail throws AssertionError, an Error that the Exception catch does not swallow, so a
        // case that parses still fails the test and names its index.
        rejected.forEachIndexed { index, edit ->
            try {
                AppRelease.fromJson(release(edit))
                fail("case $index accepted")
            } catch (_: Exception) {
            }
        }
        // A suffixed version must parse and come back unchanged, unlike the two-part 1.0 refused
        // above.
        assertEquals("1.2.3-beta.1", AppRelease.fromJson(release { put("version", "1.2.3-beta.1") }).version)
    }

    @Test
    fun anAcceptedReleaseIsOfferedOnlyWhenNewerAndCompatibleWithLocalizedNotesAndPage() {
        val release = AppRelease.fromJson(release())
        // With versionCode 5, an installed code of 4 is older and 5 is not.
        assertTrue(release.newerThan(4))
        assertFalse(release.newerThan(5))
        assertTrue(release.compatible("com.example.vpn.android", 26))
        // Both the exact application id and an SDK of at least 26 are needed: the debug id fails
        // even on 35, and 25 fails with the right id.
        assertFalse(release.compatible("com.example.vpn.android.debug", 35))
        assertFalse(release.compatible("com.example.vpn.android", 25))
        // For fr, which has no note, notes falls back to the English text, and page stays the bare
        // downloadUrl, while uk gains a uk/ segment.
        assertEquals("Notizen" to "Notes", release.notes("de") to release.notes("fr"))
        assertEquals("https://vpn-updates.example/download/uk/", release.page("uk"))
        assertEquals("https://vpn-updates.example/download/", release.page("fr"))
    }

    @Test
    fun aCheckIsDueDailyAfterSuccessHourlyAfterFailureAndAtOnceOnANewVersionOrABackwardClock() {
        // Ten DAY units, so attempt and success times a full DAY or RETRY earlier still stay
        // positive.
        val now = 10 * DAY
        // The fifth argument stays 4, so passing checked = 3 is what models a new version.
        fun due(attempt: Long, success: Long, checked: Int = 4) = UpdateCheckPolicy.due(now, attempt, success, checked, 4)
        assertTrue(due(0, 0))
        // After a failed attempt (success 0), RETRY minus one unit is not yet due, and exactly
        // RETRY is.
        assertFalse(due(now - RETRY + 1, 0))
        assertTrue(due(now - RETRY, 0))
        // After a success, the wait is a DAY counted from that success.
        assertFalse(due(now - DAY, now - DAY + 1))
        assertTrue(due(now - DAY, now - DAY))
        // A changed version makes a check due just one unit after a success.
        assertTrue(due(now - 1, now - 1, checked = 3))
        // An attempt or a success lying after now, as after a backward clock, makes the check due
        // at once.
        assertTrue(due(now + 1, 0))
        assertTrue(due(0, now + 1))
    }
}
