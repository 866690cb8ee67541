/*
 * Renders the signed-out or signed-in UI from the view model's state, tunnel and API-stage flows,
 * and keeps navigation as a saved Screen value. The top bar's arrow, the system back press and the
 * help action all go through one back lambda, so leaving support returns to the subscription
 * screen when support was opened for an order. The chosen language is the key around everything,
 * so switching it rebuilds every text. The error dialog and the update prompt sit after the
 * Scaffold, so they cover whichever screen is open.
 */
package com.example.vpn.android.ui

import androidx.activity.compose.BackHandler
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import com.example.vpn.android.MainViewModel
import com.example.vpn.android.R
import com.example.vpn.android.i18n.Languages
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.tr

/**
 * Screens reachable once signed in; HOME also stands for the signed-out screen, which has no value
 * of its own.
 */
private enum class Screen { HOME, SUBSCRIPTION, SUPPORT, DIAGNOSTICS }

/**
 * The app's content: the signed-out screen without a profile, else home and the screens reached
 * from it. Errors stay up until closed; the API stage shows while a request takes the service
 * route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VpnApp(model: MainViewModel, onConnect: () -> Unit, onGoogleLogin: () -> Unit, onLinkGoogle: () -> Unit) {
    val state by model.state.collectAsState()
    val tunnel by model.tunnel.collectAsState()
    val apiStage: UiText? = model.apiStage.collectAsState().value
    // Kept by rememberSaveable across configuration changes, so a rotation or a locale switch that
    // recreates the activity keeps the open screen.
    var screen by rememberSaveable { mutableStateOf(Screen.HOME) }
    // The order a payment report was opened for; null when support was opened from help.
    var supportOrder by rememberSaveable { mutableStateOf<String?>(null) }
    // The first application locale's language, or empty when AppCompat reports none;
    // chooseLanguage later overwrites it with the picked tag.
    var language by rememberSaveable { mutableStateOf(AppCompatDelegate.getApplicationLocales()[0]?.language.orEmpty()) }
    val signedIn = state.profile != null
    // Runs each time signedIn changes; on sign-out it resets to HOME, so the next sign-in never
    // starts on a screen left open by the previous profile.
    LaunchedEffect(signedIn) { if (!signedIn) screen = Screen.HOME }
    // Example: a payment report from SUBSCRIPTION sets supportOrder, so back from SUPPORT goes to
    // SUBSCRIPTION; help clears supportOrder, so back from SUPPORT goes to HOME, as does back from
    // every other screen.
    val back = { screen = if (screen == Screen.SUPPORT && supportOrder != null) Screen.SUBSCRIPTION else Screen.HOME }
    // Disabled on HOME and while signed out, so there the system back press falls through to the
    // activity's default handling.
    BackHandler(enabled = signedIn && screen != Screen.HOME, onBack = back)
    // The colour scheme is picked from the system dark setting on each composition.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
        // Texts are read through tr() when composed, so a new language composes everything again.
        key(language) {
            // While signed out the saved screen may still hold another value until the
            // LaunchedEffect runs, so the title and body use HOME in that frame.
            val shown = if (signedIn) screen else Screen.HOME
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = {
                            Text(
                                tr(
                                    when (shown) {
                                        // The when covers every Screen value, so adding a screen
                                        // forces a title to be added here.
                                        Screen.HOME -> R.string.app_name
                                        Screen.SUBSCRIPTION -> R.string.text_subscription_217
                                        Screen.SUPPORT -> R.string.support_title
                                        Screen.DIAGNOSTICS -> R.string.text_connection_diagnostics_120
                                    }
                                )
                            )
                        },
                        navigationIcon = {
                            if (shown != Screen.HOME) {
                                // Uses the same back lambda as the system back press, so both lead
                                // to the same screen.
                                IconButton(onClick = back) {
                                    Icon(painterResource(R.drawable.ic_arrow_back), tr(R.string.text_back_223))
                                }
                            }
                        },
                        actions = {
                            if (signedIn && shown == Screen.HOME) {
                                // Clearing supportOrder marks support as opened from help, so the
                                // support screen gets no order and back returns home.
                                IconButton(onClick = {
                                    supportOrder = null
                                    screen = Screen.SUPPORT
                                }) { Icon(painterResource(R.drawable.ic_help), tr(R.string.text_help_218)) }
                            }
                        },
                    )
                },
                contentWindowInsets = WindowInsets.safeDrawing,
            ) { padding ->
                Column(
                    Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Shown above whichever screen is open while apiStage is not null; a null
                    // value removes the card.
                    apiStage?.let { stage ->
                        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                            Row(Modifier.padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(stage.resolve(), Modifier.weight(1f))
                                // Cancel is the card's only action; the card stays until the view
                                // model sets apiStage back to null.
                                TextButton(model::cancelServiceAccess) { Text(tr(R.string.text_cancel_220)) }
                            }
                        }
                    }
                    when {
                        // Checked first, so a signed-out user sees the sign-in screen whatever the
                        // saved screen holds.
                        !signedIn -> SignedOutScreen(state, model, onGoogleLogin)
                        // The language callback saves the tag, applies it to AppCompat, then sets
                        // language, which changes the key and recomposes every text.
                        shown == Screen.HOME -> HomeScreen(
                            state,
                            tunnel,
                            model,
                            onConnect,
                            onLinkGoogle,
                            openSubscription = { screen = Screen.SUBSCRIPTION },
                            openDiagnostics = { screen = Screen.DIAGNOSTICS },
                            language = language,
                            chooseLanguage = { tag ->
                                // Saved first: before API 33 Languages falls back to this when
                                // AppCompat reports no locales.
                                Languages.rememberSelection(tag)
                                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                                language = tag
                            },
                        )
                        shown == Screen.SUBSCRIPTION -> SubscriptionScreen(
                            state,
                            model::createOrder,
                            model::refresh,
                            model::redeemPromo,
                            model::clearPromoResult,
                            model::requestEmailCode,
                            model::confirmEmailCode,
                        ) { order ->
                            supportOrder = order
                            // The order is set before the screen, so PaymentSupportScreen is
                            // composed with it and back then returns to SUBSCRIPTION.
                            screen = Screen.SUPPORT
                        }
                        // supportOrder is null when opened from help and an order id when opened
                        // from a payment report.
                        shown == Screen.SUPPORT -> PaymentSupportScreen(state, supportOrder, model::loadPaymentSupport, model::reportPayment)
                        else -> DiagnosticsScreen(state, model::diagnoseConnection)
                    }
                }
            }
            // Both the outside dismiss and the Close button call clearError; the dialog stays as
            // long as state.error is not null.
            state.error?.let { error ->
                AlertDialog(
                    onDismissRequest = model::clearError,
                    confirmButton = { TextButton(model::clearError) { Text(tr(R.string.text_close_221)) } },
                    text = { Text(error.resolve()) },
                )
            }
            // Inside the language key too, so the prompt's texts follow a language change like the
            // rest.
            AppUpdatePrompt(state, model::dismissUpdate)
        }
    }
}
