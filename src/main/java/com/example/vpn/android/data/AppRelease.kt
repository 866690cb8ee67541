/*
 * Parses a JSON update manifest into an `AppRelease` and answers questions about installing it.
 * `fromJson` throws `JSONException` for missing or mistyped keys and `IllegalArgumentException`
 * when a `require` check fails. An instance built by `fromJson` always has notes for en, de, ru
 * and uk. So `notes` falling back to "en" only throws for instances built another way.
 */
package com.example.vpn.android.data

import org.json.JSONException
import org.json.JSONObject

data class AppRelease(val version: String, val versionCode: Int, val applicationId: String,
    val minSdk: Int, val downloadUrl: String, val releaseNotes: Map<String, String>) {
    fun newerThan(installedCode: Int): Boolean = versionCode > installedCode
    fun notes(language: String): String = releaseNotes[language] ?: releaseNotes.getValue("en")
    /**
     * Example: `page("de")` returns `downloadUrl + "de/"`, while `page("fr")` returns
     * `downloadUrl` unchanged.
     */
    fun page(language: String): String = downloadUrl + if (language in listOf("de", "ru", "uk")) "$language/" else ""
    fun compatible(packageName: String, sdk: Int): Boolean = applicationId == packageName && minSdk <= sdk
    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): AppRelease {
            val version = json.getString("version")
            val code = json.getInt("versionCode")
            val applicationId = json.getString("applicationId")
            val minSdk = json.getInt("minSdk")
            val downloadUrl = json.getString("downloadUrl")
            // Accepts "1.2.3" or "1.2.3-beta.1"; "1.2" fails because exactly three numeric parts
            // of one to four digits are required.
            require(version.matches(Regex("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}(?:-[A-Za-z0-9.-]{1,32})?")))
            require(code > 0 && minSdk in 26..100 &&
                applicationId.matches(Regex("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*){2,10}")))
            require(downloadUrl == "https://vpn-updates.example/download/")
            val notes = json.getJSONObject("releaseNotes")
            val result = linkedMapOf<String, String>()
            // Each of the four languages is mandatory, and any other keys in `releaseNotes` are
            // dropped.
            for (language in listOf("en", "de", "ru", "uk")) {
                val value = notes.getString(language)
                require(value.isNotBlank() && value.length <= 2000)
                result[language] = value
            }
            return AppRelease(version, code, applicationId, minSdk, downloadUrl, result)
        }
    }
}
