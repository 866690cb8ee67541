/*
 * Renders the subscription UI: a compact summary card, a full access screen, and a private status
 * block that both of them show. The composables hold no state of their own beyond the trial
 * countdown. They read everything from AppState and pass the caller's callbacks down to the email,
 * payment, promo and order-history cards. The status block turns the subscription's status string
 * into a label, then adds expiry, a live trial countdown and trial data usage when those are
 * present.
 */
package com.example.vpn.android.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.vpn.android.AppState
import com.example.vpn.android.R
import com.example.vpn.android.data.Subscription
import com.example.vpn.android.i18n.Languages
import com.example.vpn.android.i18n.tr
import kotlinx.coroutines.delay

/**
 * The button label is picked in priority order. A payable order wins over any status, so an
 * EXPIRED subscription with a payable order shows the continue-payment label, not renew. The
 * button always calls open, whichever label it shows.
 */
@Composable
fun SubscriptionCard(state: AppState, open: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr(R.string.text_subscription_193), color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
            SubscriptionStatus(state.subscription)
            // This is recomputed on each recomposition from the current elapsed realtime and the
            // moment the orders were received. An order whose computed instant is null never
            // counts as payable.
            val hasPayableOrder = state.orders.any { order ->
                val instant = order.timeAt(state.ordersReceivedAtElapsedMillis, SystemClock.elapsedRealtime())
                instant != null && order.canPay(instant)
            }
            Button(open, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                Text(
                    when {
                        hasPayableOrder -> tr(R.string.text_continue_payment_194)
                        state.subscription?.status == "VERIFY_EMAIL" -> tr(R.string.text_verify_email_195)
                        // A null subscription gives a null status, which is not in the list, so it
                        // falls through to the get-a-subscription label.
                        state.subscription?.status in listOf("ACTIVE", "EXPIRED", "TEST_ACCESS") -> tr(R.string.text_renew_196)
                        else -> tr(R.string.text_get_a_subscription_197)
                    }
                )
            }
        }
    }
}

/**
 * Lays out, in order: the access card, the email card only while the status is VERIFY_EMAIL, then
 * the payment, promo and order-history cards. Each one gets just the callbacks it uses.
 */
@Composable
fun SubscriptionScreen(state: AppState, create: (String) -> Unit, refresh: () -> Unit, redeem: (String) -> Unit, clearPromo: () -> Unit, requestEmail: () -> Unit, confirmEmail: (String) -> Unit, report: (String) -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(tr(R.string.text_your_access_198), style = MaterialTheme.typography.titleLarge)
            SubscriptionStatus(state.subscription)
            if (state.subscription?.trial != null) Text(tr(R.string.text_free_trial_24_hours_from_the_first_connection_one_device_199), style = MaterialTheme.typography.bodySmall)
            if (state.subscription?.status == "TRIAL_AVAILABLE") Text(tr(R.string.text_go_back_to_the_home_screen_and_tap_connect_to_start_your_trial_200))
            if (state.subscription?.status == "NEEDS_VERIFICATION") Text(tr(R.string.text_go_back_to_the_home_screen_and_tap_connect_to_verify_access_201))
            // Disabled while state.busy is set, so a refresh cannot be started while one is in
            // progress.
            TextButton(refresh, enabled = !state.busy) { Text(tr(R.string.text_refresh_status_202)) }
        }
    }
    if (state.subscription?.status == "VERIFY_EMAIL") EmailVerificationCard(state, requestEmail, confirmEmail)
    PaymentCard(state, create, refresh, report)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr(R.string.text_promo_code_187), style = MaterialTheme.typography.titleMedium)
            PromoEntry(state, redeem, clearPromo)
        }
    }
    OrderHistoryCard(state, refresh, report)
}

@Composable
private fun SubscriptionStatus(subscription: Subscription?) {
    // A null subscription, or any status not listed here, shows the no-active-subscription text.
    val text = when (subscription?.status) {
        "ACTIVE" -> tr(R.string.text_access_active_203)
        "TRIAL_AVAILABLE" -> tr(R.string.text_trial_ready_204)
        "TRIAL_ACTIVE" -> tr(R.string.text_trial_active_205)
        "TRIAL_EXPIRED" -> tr(R.string.text_trial_ended_206)
        "TRIAL_LIMIT_REACHED" -> tr(R.string.text_trial_data_used_up_207)
        "VERIFY_EMAIL" -> tr(R.string.text_verify_your_email_for_a_free_trial_208)
        "EXPIRED" -> tr(R.string.text_access_expired_209)
        "TEST_ACCESS" -> tr(R.string.text_test_access_210)
        "NEEDS_VERIFICATION" -> tr(R.string.text_access_verification_needed_211)
        else -> tr(R.string.text_no_active_subscription_212)
    }
    Text(text, fontWeight = FontWeight.SemiBold)
    subscription?.expiresAt?.let { Text(tr(R.string.text_access_until_213, Languages.date(it)), color = MaterialTheme.colorScheme.secondary) }
    if (subscription?.status == "TRIAL_ACTIVE") {
        // Keyed on the subscription object, so a new subscription resets both the baseline time
        // and the starting value, and the effect below restarts with it.
        val observedAt = remember(subscription) { SystemClock.elapsedRealtime() }
        var remaining by remember(subscription) { mutableLongStateOf(subscription?.remainingMillis() ?: 0L) }
        // Counts the remaining trial time down locally, refreshing every 30 seconds
        LaunchedEffect(subscription) {
            while (true) {
                // Subtracts the time elapsed since observedAt from the server's remaining time.
                // For example, 3,600,000 ms remaining and 90,000 ms elapsed gives 3,510,000. The
                // result is clamped so it never goes negative.
                remaining = ((subscription?.remainingMillis() ?: 0L) - (SystemClock.elapsedRealtime() - observedAt)).coerceAtLeast(0L)
                // Between ticks the shown value can lag real time by up to 30 seconds.
                delay(30_000)
            }
        }
        // Rounded up to whole minutes
        val minutes = (remaining + 59_999) / 60_000
        // For example, 3,510,000 ms becomes 59 minutes, and a single millisecond left still shows
        // 1 minute. Only an exact zero switches to the expired text.
        val timeText = if (minutes > 0L) {
            // Passes whole hours and leftover minutes, so 59 minutes becomes 0 h 59 min.
            tr(R.string.text_time_left_h_min_214, minutes / 60, minutes % 60)
        } else {
            tr(R.string.text_trial_time_expired_215)
        }
        Text(timeText, color = MaterialTheme.colorScheme.secondary)
    }
    subscription?.trial?.let {
        // The data left is clamped at zero, so a usage of 1,200 bytes against a 1,000-byte limit
        // shows 0 rather than a negative amount.
        Text(tr(R.string.text_data_left_of_216, bytes((it.trafficLimitBytes - it.usedBytes).coerceAtLeast(0L)), bytes(it.trafficLimitBytes)), color = MaterialTheme.colorScheme.secondary)
    }
}
