package com.example.vpn.android.data

import android.content.Context
import android.content.SharedPreferences
import com.wireguard.crypto.KeyPair
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's persistent store, one private preferences file per API origin: the session cookies,
 * the signed-in profile, the resume target and, per profile, the WireGuard private key, the device
 * id, the saved VPN configurations (one per server) and the last access verdict. Every write is
 * committed before it returns, so it survives the process; a failed read or write throws
 * IOException.
 */
class SecretStore(context: Context, origin: String) : CookieStorage {
    private val prefs = context.getSharedPreferences(
        "secrets_" + origin.replace(Regex("[^A-Za-z0-9]+"), "_"),
        Context.MODE_PRIVATE,
    )

    override fun readCookies(): List<String> = read("cookies") { strings(JSONArray(it)) } ?: emptyList()

    override fun writeCookies(cookies: List<String>) = write { putString("cookies", JSONArray(cookies).toString()) }

    fun profile(): Profile? = read("profile") { JSONObject(it).let { json -> Profile(json.getLong("id"), json.getString("email")) } }

    fun saveProfile(profile: Profile) = write {
        putString("profile", JSONObject().put("id", profile.id).put("email", profile.email).toString())
    }

    /** Forgets the session (profile and cookies), so the app opens signed out. */
    fun clearSession() = write { remove("profile").remove("cookies") }

    /** The profile's WireGuard private key in base64, made on first use. */
    @Synchronized
    fun privateKey(profileId: Long): String = read("key.$profileId") { it }
        ?: KeyPair().privateKey.toBase64().also { key -> write { putString("key.$profileId", key) } }

    /**
     * An absent key gives an empty list. An entry that does not parse fails the whole list with
     * IOException rather than being skipped.
     */
    fun savedVpns(profileId: Long): List<SavedVpn> = read("vpns.$profileId") { json ->
        JSONArray(json).let { array -> List(array.length()) { SavedVpn.fromJson(array.getJSONObject(it)) } }
    } ?: emptyList()

    /** Replaces the configuration saved for the same server. */
    @Synchronized
    fun saveVpn(profileId: Long, saved: SavedVpn) {
        // Read, filter and write run under the same lock, so two saves cannot each drop the
        // other's server. The newest entry ends up last, and each server code appears at most
        // once.
        val kept = savedVpns(profileId).filter { it.server.code != saved.server.code } + saved
        write { putString("vpns.$profileId", JSONArray(kept.map { it.toJson() }).toString()) }
    }

    fun resumeTarget(): ResumeTarget? = read("resume") { ResumeTarget.fromJson(JSONObject(it)) }

    fun saveResume(target: ResumeTarget) = write { putString("resume", target.toJson().toString()) }

    fun clearResume() = write { remove("resume") }

    /**
     * Only presence is checked here; forgetDevice removes this entry together with the key.
     */
    fun hasDeviceId(profileId: Long): Boolean = prefs.contains("device.$profileId")

    fun saveDeviceId(profileId: Long, deviceId: Long) = write { putLong("device.$profileId", deviceId) }

    /** Forgets the device identity (its id and key), so the next connect registers a new device. */
    fun forgetDevice(profileId: Long) = write { remove("device.$profileId").remove("key.$profileId") }

    /**
     * The verdict is stored with the clock's elapsedMillis and bootCount at the moment it is
     * saved.
     */
    fun saveAccess(profileId: Long, subscription: Subscription, clock: BootClock) = write {
        putString("access.$profileId", SavedAccess(subscription, clock.elapsedMillis, clock.bootCount).toJson().toString())
    }

    fun savedAccess(profileId: Long): SavedAccess? = read("access.$profileId") { SavedAccess.fromJson(JSONObject(it)) }

    fun invalidateAccess(profileId: Long) = write { remove("access.$profileId") }

    private fun strings(array: JSONArray): List<String> = List(array.length()) { array.getString(it) }

    /**
     * Only an absent key gives null. Text that is not valid JSON, or a key stored with another
     * type (getString then throws ClassCastException), becomes IOException.
     */
    private fun <T> read(key: String, parse: (String) -> T): T? = try {
        prefs.getString(key, null)?.let(parse)
    } catch (failure: JSONException) {
        throw IOException("Stored $key cannot be read", failure)
    } catch (failure: ClassCastException) {
        throw IOException("Stored $key cannot be read", failure)
    }

    private fun write(edit: SharedPreferences.Editor.() -> Unit) {
        // commit writes synchronously and reports failure; apply would return before the disk
        // write and hide a failure.
        if (!prefs.edit().apply(edit).commit()) throw IOException("App data could not be saved")
    }
}
