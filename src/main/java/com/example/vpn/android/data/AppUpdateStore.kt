/*
 * Keeps update-check bookkeeping in the private "app_updates" preferences: the last attempt and
 * success times, the version code that was checked, the last release found as JSON, and a
 * dismissed version code. A check starts with attempt and, if it succeeds, ends with success; due
 * hands the stored times and codes to UpdateCheckPolicy. cached rebuilds the release that success
 * stored.
 */
package com.example.vpn.android.data

import android.content.Context
import android.content.SharedPreferences

import com.example.vpn.android.BuildConfig

import org.json.JSONObject

class AppUpdateStore(context: Context) {
    private val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored, and also when the stored JSON fails to parse, because
     * runCatching swallows the exception.
     */
    fun cached(): AppRelease? = runCatching {
        prefs.getString("release", null)?.let { AppRelease.fromJson(JSONObject(it)) }
    }.getOrNull()

    /**
     * The installed version code must match the checked_code written by attempt, or earlier
     * success times carry over to a different version.
     */
    fun due(now: Long): Boolean = UpdateCheckPolicy.due(
        now,
        prefs.getLong("attempt", 0L),
        prefs.getLong("success", 0L),
        prefs.getInt("checked_code", 0),
        BuildConfig.VERSION_CODE,
    )

    fun attempt(now: Long) {
        // Edits made through the editor stay invisible to prefs until apply, so the check below
        // still sees the previous checked_code and success.
        val editor = prefs.edit().putLong("attempt", now).putInt("checked_code", BuildConfig.VERSION_CODE)
        // Forget the last success when the checked version changed or the clock went backwards.
        if (prefs.getInt("checked_code", 0) != BuildConfig.VERSION_CODE || now < prefs.getLong("success", 0L)) {
            editor.remove("success")
        }
        editor.apply()
    }

    fun success(now: Long, release: AppRelease) {
        val json = JSONObject()
            .put("version", release.version)
            .put("versionCode", release.versionCode)
            .put("applicationId", release.applicationId)
            .put("minSdk", release.minSdk)
            .put("downloadUrl", release.downloadUrl)
            .put("releaseNotes", JSONObject(release.releaseNotes))
        // The success time and the release go in one edit, so they are applied together.
        prefs.edit().putLong("success", now).putString("release", json.toString()).apply()
    }

    fun dismissed(code: Int): Boolean = prefs.getInt("dismissed_code", 0) == code

    fun dismiss(code: Int) {
        prefs.edit().putInt("dismissed_code", code).apply()
    }
}
