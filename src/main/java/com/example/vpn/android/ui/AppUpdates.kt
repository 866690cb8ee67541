/*
 * Shows app updates in Compose in two ways: a full-width card with the installed version, an
 * optional newer release and a manual check button, and a dialog that announces a release. Both
 * read `AppState` (appRelease, busy, updateChecking, updateResult, updatePrompt) and leave
 * checking and dismissing to the caller through the `check` and `dismiss` callbacks. Downloading
 * opens the release page for the current locale in an external app through ACTION_VIEW. If no app
 * can handle that intent, an inline error line appears instead.
 */
package com.example.vpn.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.vpn.android.AppState
import com.example.vpn.android.BuildConfig
import com.example.vpn.android.R
import com.example.vpn.android.data.AppRelease
import com.example.vpn.android.i18n.Languages
import com.example.vpn.android.i18n.tr

@Composable
fun AppUpdateCard(state: AppState, check: () -> Unit) {
    val context = LocalContext.current
    // Set when the last download tap found no activity to open the page, and cleared again after a
    // successful launch.
    var browserError by remember { mutableStateOf(false) }
    // Only offer a release built for this package and SDK that is newer than the installed version code.
    val release = state.appRelease?.takeIf {
        it.compatible(BuildConfig.APPLICATION_ID, Build.VERSION.SDK_INT) && it.newerThan(BuildConfig.VERSION_CODE)
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(tr(R.string.update_title), style = MaterialTheme.typography.titleLarge)
            Text(tr(R.string.update_installed, BuildConfig.VERSION_NAME))
            if (release != null) {
                Text(tr(R.string.update_available, release.version), style = MaterialTheme.typography.titleMedium)
                // Notes and page URL are picked by the current locale's bare language code, so
                // region variants share one text.
                Text(release.notes(Languages.locale().language))
                Button(
                    onClick = {
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.page(Languages.locale().language))))
                            // Clears an error left by an earlier failed tap once a launch
                            // succeeds.
                            browserError = false
                        } catch (_: ActivityNotFoundException) {
                            browserError = true
                        }
                    },
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text(tr(R.string.update_download)) }
            }
            // Suppresses the stored "update available" result while the release block above
            // already says it, so the same message never appears twice; any other result still
            // shows.
            state.updateResult?.takeUnless { release != null && it.id == R.string.update_available }?.let {
                Text(it.resolve())
            }
            if (browserError) {
                Text(tr(R.string.update_browser_failed), color = MaterialTheme.colorScheme.error)
            }
            // Blocked while the app is busy or a check is running, and its label switches to the
            // checking text during a check.
            TextButton(
                onClick = check,
                enabled = !state.busy && !state.updateChecking,
            ) { Text(tr(if (state.updateChecking) R.string.update_checking else R.string.update_check)) }
        }
    }
}

@Composable
fun AppUpdatePrompt(state: AppState, dismiss: () -> Unit) {
    // Without a release in state there is nothing to announce, so the prompt renders nothing.
    val release = state.appRelease ?: return
    val context = LocalContext.current
    // Keyed on versionCode so a newly announced release starts without an old error. It is
    // remembered before the updatePrompt check, so the flag survives while the dialog is hidden.
    var browserError by remember(release.versionCode) { mutableStateOf(false) }
    if (!state.updatePrompt) return
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.page(Languages.locale().language))))
                        // Dismisses only after a successful launch; on failure the dialog stays
                        // open to show the error.
                        dismiss()
                    } catch (_: ActivityNotFoundException) {
                        browserError = true
                    }
                },
                enabled = !state.updateChecking,
            ) { Text(tr(R.string.update_download)) }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text(tr(R.string.update_later)) } },
        title = { Text(tr(R.string.update_available, release.version)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(release.notes(Languages.locale().language))
                Text(tr(R.string.update_install_hint))
                if (browserError) {
                    Text(tr(R.string.update_browser_failed), color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
