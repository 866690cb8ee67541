/*
 * Resolves the app's display locale and provides localized Resources and date strings. initialize
 * must run before any other member reads application, which is lateinit. locale picks the first
 * candidate locale whose language is in supported, and otherwise falls back to English. resources
 * and date call locale on every use, so a changed selection takes effect without any caching.
 */
package com.example.vpn.android.i18n

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList

import androidx.appcompat.app.AppCompatDelegate

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object Languages {
    val supported = listOf("en", "de", "ru", "uk")
    private lateinit var application: Context

    fun initialize(context: Context) {
        application = context.applicationContext
    }

    /**
     * Writes to the "language" preferences under the key "tag"; apply saves asynchronously. Only
     * locale reads this value back, and only below API 33.
     */
    fun rememberSelection(tag: String) {
        application.getSharedPreferences("language", Context.MODE_PRIVATE)
            .edit()
            .putString("tag", tag)
            .apply()
    }

    fun locale(): Locale {
        // Before API 33 the saved selection is the fallback when AppCompat has none.
        val savedTag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags()
        } else {
            AppCompatDelegate.getApplicationLocales().toLanguageTags().ifBlank {
                application.getSharedPreferences("language", Context.MODE_PRIVATE).getString("tag", "").orEmpty()
            }
        }
        // An empty tag means nothing was selected, so the system locales are tried in the user's
        // order of preference.
        val candidates = if (savedTag.isEmpty()) {
            Resources.getSystem().configuration.locales
        } else {
            LocaleList.forLanguageTags(savedTag)
        }
        // Only the language is compared. For candidates "fr-FR,de-AT", fr is skipped and de-AT is
        // returned with its region kept.
        repeat(candidates.size()) { index ->
            val locale = candidates[index]
            if (locale.language in supported) return locale
        }
        return Locale.ENGLISH
    }

    fun resources(): Resources {
        // Copies the configuration so the application's own shared Configuration is not changed.
        val configuration = Configuration(application.resources.configuration).apply {
            setLocale(locale())
        }
        return application.createConfigurationContext(configuration).resources
    }

    /**
     * Formats with a medium date and short time in the device zone. If the input does not parse as
     * an ISO instant, it is returned unchanged.
     */
    fun date(value: String): String = runCatching {
        val instant = Instant.parse(value)
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale())
            .withZone(ZoneId.systemDefault())
            .format(instant)
    }.getOrDefault(value)
}
