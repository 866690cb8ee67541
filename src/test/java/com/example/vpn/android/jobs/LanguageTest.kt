/*
 * Switches to German through the home screen's language menu and back to the system language,
 * checking a plain text and a formatted date each time.
 */
package com.example.vpn.android.jobs

import android.content.res.Configuration
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.vpn.android.AppTest
import com.example.vpn.android.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.junit.Test

class LanguageTest : AppTest() {
    @Test
    fun germanThenSystemLanguage() {
        createAccount()
        stub.addTraffic(email, 1, 1)
        click(R.string.text_refresh_247)
        // Refresh after adding traffic, so there is a measurement time to format.
        waitUntil { state.traffic?.lastSampleAt != null && !state.busy }
        val sample = Instant.parse(state.traffic!!.lastSampleAt)
        // German resources come from a copy of the configuration, so the app's own resources still
        // give the English expected texts.
        val german = app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale.GERMAN) }).resources
        // Builds the expected date the same way for both languages; only the locale changes the
        // text.
        fun date(locale: Locale) = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale).withZone(ZoneId.systemDefault()).format(sample)
        waitForText(text(R.string.text_last_measurement_242, date(Locale.ENGLISH)))
        choose(text(R.string.language_system), "Deutsch")
        waitForText(german.getString(R.string.text_sign_out_248))
        waitForText(german.getString(R.string.text_last_measurement_242, date(Locale.GERMAN)))
        choose("Deutsch", german.getString(R.string.language_system))
        waitForText(text(R.string.text_sign_out_248))
        waitForText(text(R.string.text_last_measurement_242, date(Locale.ENGLISH)))
    }

    /**
     * Opens the menu by the option now shown, picks the item, then waits for the recomposition.
     */
    private fun choose(shown: String, item: String) {
        compose.onNodeWithText(shown).performScrollTo().performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }
}
