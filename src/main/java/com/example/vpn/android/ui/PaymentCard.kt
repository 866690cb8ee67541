/*
 * Renders the subscription purchase and payment screens in Compose from an AppState and
 * caller-supplied callbacks. PaymentCard shows the plan price and buttons for each token, then
 * picks one order to expand. OrderHistoryCard lists every order and lets the user open the details
 * of one at a time. Both cards hand the chosen order to OrderDetails, which estimates the current
 * time for the order once per second and decides whether payment can still be taken. While payment
 * is open, it shows the amount, the recipient, copy buttons, a Trust Wallet deep link and a QR
 * code. paymentNotice turns an order's status into an explanatory sentence.
 */
package com.example.vpn.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.example.vpn.android.AppState
import com.example.vpn.android.R
import com.example.vpn.android.data.PaymentOrder
import com.example.vpn.android.i18n.Languages
import com.example.vpn.android.i18n.UiText
import com.example.vpn.android.i18n.days
import com.example.vpn.android.i18n.msg
import com.example.vpn.android.i18n.tr
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * The heading says "renew" only when the subscription status is exactly "ACTIVE". Every action
 * button is disabled while state.busy is set.
 */
@Composable
fun PaymentCard(
    state: AppState,
    create: (String) -> Unit,
    refresh: () -> Unit,
    report: (String) -> Unit,
) {
    val catalog = state.catalog
    // Only the first plan is offered. This is null when the catalog is missing or its plan list is
    // null or empty.
    val plan = catalog?.plans?.firstOrNull()
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            Arrangement.spacedBy(12.dp),
            Alignment.Start,
        ) {
            Text(
                if (state.subscription?.status == "ACTIVE") {
                    tr(R.string.text_renew_subscription_148)
                } else {
                    tr(R.string.text_get_a_subscription_149)
                },
                style = MaterialTheme.typography.titleLarge,
            )
            // A null catalog means loading failed, while a loaded catalog with no first plan means
            // none exist. Both cases offer the refresh button.
            if (plan == null) {
                Text(
                    if (catalog == null) {
                        tr(R.string.text_plans_could_not_be_loaded_150)
                    } else {
                        tr(R.string.text_no_plans_available_054)
                    },
                )
                TextButton(refresh, enabled = !state.busy) {
                    Text(tr(R.string.text_refresh_plans_151))
                }
            } else {
                Text(
                    tr(
                        R.string.text_usd_for_days_152,
                        plan.priceUsd,
                        days(plan.durationDays),
                    ),
                )
                state.deviceLimits?.let {
                    Text(
                        tr(R.string.text_up_to_devices_at_a_time_153, it.paidMaxDevices),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This branch runs only when a plan exists, which means the catalog has loaded.
                if (catalog.paymentsEnabled) {
                    Text(tr(R.string.text_choose_a_token_the_order_amount_will_be_slightly_below_the_price_154))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // create is passed only the token symbol, "USDC" or "USDT0". Creating the
                        // order and its amount are left to the callback.
                        OutlinedButton({ create("USDC") }, enabled = !state.busy) {
                            Text("USDC")
                        }
                        OutlinedButton({ create("USDT0") }, enabled = !state.busy) {
                            Text("USDT0")
                        }
                    }
                } else {
                    Text(tr(R.string.text_payments_are_currently_unavailable_053))
                }
            }
            // An explicitly selected order wins. Otherwise the first order in list order that is
            // still open is shown. For example, with no selection and orders [PAID, LATE_PAYMENT],
            // the second one is expanded. With no match, no details appear.
            val selected = state.orders.firstOrNull { it.id == state.selectedOrderId }
                ?: state.orders.firstOrNull {
                    it.status in listOf("AWAITING_PAYMENT", "PAYMENT_REVIEW", "LATE_PAYMENT")
                }
            // The receive timestamp lets OrderDetails advance the order's server time by the
            // elapsed device clock.
            selected?.let { OrderDetails(it, state.ordersReceivedAtElapsedMillis, state.busy, refresh, report) }
        }
    }
}

/**
 * A collapsible list of all orders in which at most one order's details are open at a time.
 */
@Composable
fun OrderHistoryCard(
    state: AppState,
    refresh: () -> Unit,
    report: (String) -> Unit,
) {
    // Keying rememberSaveable on the profile id keeps the state across recreation but resets it to
    // collapsed when the profile changes.
    var expanded by rememberSaveable(state.profile?.id) { mutableStateOf(false) }
    // Holds the id of the order whose details are open, or null when none is open.
    var selected by rememberSaveable(state.profile?.id) { mutableStateOf<String?>(null) }
    Card(
        Modifier.fillMaxWidth(),
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(
                onClick = { expanded = !expanded },
                contentPadding = PaddingValues(0.dp),
            ) {
                // The order count is shown whether the list is expanded or collapsed.
                Text(
                    (if (expanded) tr(R.string.text_hide_order_history_257) else tr(R.string.text_order_history_256)) + " (${state.orders.size})",
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            if (expanded) {
                if (state.orders.isEmpty()) Text(tr(R.string.text_no_orders_yet_155))
                state.orders.forEach { order ->
                    key(order.id) {
                OutlinedCard(
                    Modifier.fillMaxWidth(),
                ) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Only the first 8 characters of the order id are shown.
                        val orderTitle = tr(R.string.text_order_days_156, order.id.take(8), days(order.durationDays))
                        Text(orderTitle)
                        Text(
                            "${order.tokenAmount} ${order.asset}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Unknown statuses fall through to "order ready". LATE_PAYMENT and
                        // PAYMENT_REVIEW share one label.
                        val status = when (order.status) {
                            "PAID" -> tr(R.string.text_payment_confirmed_157)
                            "AWAITING_PAYMENT" -> {
                                // The time is read only when this recomposes, so unlike
                                // OrderDetails the label does not tick. A null estimate shows
                                // "awaiting" rather than "expired". An estimate exactly equal to
                                // expiresAt counts as expired because it is not before it.
                                val orderNow = order.timeAt(state.ordersReceivedAtElapsedMillis, SystemClock.elapsedRealtime())
                                if (orderNow != null && !orderNow.isBefore(Instant.parse(order.expiresAt))) {
                                    tr(R.string.text_order_expired_158)
                                } else {
                                    tr(R.string.text_awaiting_payment_159)
                                }
                            }
                            "PAYMENT_REVIEW" -> tr(R.string.text_transfer_under_review_160)
                            "LATE_PAYMENT" -> tr(R.string.text_transfer_under_review_160)
                            "EXPIRED" -> tr(R.string.text_order_expired_158)
                            else -> tr(R.string.text_order_ready_161)
                        }
                        Text(status, style = MaterialTheme.typography.bodySmall)
                        // Tapping the open order closes it, and tapping another order replaces the
                        // selection.
                        TextButton({
                            selected = if (selected == order.id) null else order.id
                        }) {
                            val details = if (selected == order.id) tr(R.string.text_hide_details_162) else tr(R.string.text_details_163)
                            Text(details)
                        }
                        if (selected == order.id) {
                            OrderDetails(
                                order = order,
                                receivedAtElapsedMillis = state.ordersReceivedAtElapsedMillis,
                                busy = state.busy,
                                refresh = refresh,
                                report = report,
                            )
                        }
                    }
                }
                    }
                }
            }
        }
    }
}
/**
 * Emits its children straight into the caller's Column without a container of its own, so spacing
 * and alignment come from the caller.
 */
@Composable
private fun OrderDetails(
    order: PaymentOrder,
    receivedAtElapsedMillis: Long?,
    busy: Boolean,
    refresh: () -> Unit,
    report: (String) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Chooses which QR to show, defaulting to Trust Wallet. It resets for each order id.
    var trustQr by remember(order.id) { mutableStateOf(true) }
    var walletError by remember(order.id) { mutableStateOf<UiText?>(null) }
    // Restarts from the current clock whenever a refresh brings a new server time or receive
    // timestamp.
    var elapsedNow by remember(order.id, order.serverTime, receivedAtElapsedMillis) {
        mutableLongStateOf(SystemClock.elapsedRealtime())
    }
    // Ticks every second so that payability and the status title flip at the deadline without a
    // refresh. The loop is cancelled when its keys change or the composable leaves composition.
    LaunchedEffect(order.id, order.serverTime, receivedAtElapsedMillis) {
        while (true) {
            elapsedNow = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    // Null when no time estimate is possible. In that case payableNow below is false.
    val orderNow = order.timeAt(receivedAtElapsedMillis, elapsedNow)
    // A null estimate counts as not payable.
    val payableNow = orderNow?.let(order::canPay) == true
    // Falls back to the deadline itself. Inside the payable branch orderNow is always non-null, so
    // there now is the estimate.
    val now = orderNow ?: Instant.parse(order.expiresAt)
    val statusTitle =
        when (order.status) {
            "PAID" -> tr(R.string.text_payment_confirmed_157)
            "LATE_PAYMENT" -> tr(R.string.text_transfer_review_required_164)
            "PAYMENT_REVIEW" -> tr(R.string.text_transfer_review_required_164)
            "EXPIRED" -> tr(R.string.text_order_expired_158)
            "AWAITING_PAYMENT" ->
                when {
                    // This check must come first, otherwise the fallback now, which equals
                    // expiresAt, would read as expired.
                    orderNow == null -> tr(R.string.text_refresh_order_details_165)
                    payableNow -> tr(R.string.text_waiting_for_payment_166)
                    // Still before the deadline but canPay returned false, so this is shown as a
                    // temporary state rather than as expired.
                    now.isBefore(Instant.parse(order.expiresAt)) -> tr(R.string.text_payment_temporarily_unavailable_167)
                    else -> tr(R.string.text_order_expired_158)
                }
            else -> tr(R.string.text_order_ready_161)
        }
    HorizontalDivider()
    Text(statusTitle, style = MaterialTheme.typography.titleMedium)
    Text(tr(R.string.text_order_days_156, order.id.take(8), days(order.durationDays)))
    if (payableNow) {
        Text(paymentNotice(order))
        Text(tr(R.string.text_discount_168, order.discountAmount, order.asset))
        Text(tr(R.string.text_amount_due_169, order.tokenAmount, order.asset), style = MaterialTheme.typography.headlineSmall)
        Text(tr(R.string.text_network_arbitrum_one_170))
        // A payable order must carry a recipient, otherwise requireNotNull throws
        // IllegalArgumentException during composition.
        SelectionContainer { Text(requireNotNull(order.recipient)) }
        Text(tr(R.string.text_send_before_171, Languages.date(order.expiresAt)))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The copy buttons stay enabled while busy, since they only touch the clipboard.
            OutlinedButton({ clipboard.setText(AnnotatedString(requireNotNull(order.recipient))) }) { Text(tr(R.string.text_address_172)) }
            OutlinedButton({ clipboard.setText(AnnotatedString(order.tokenAmount)) }) { Text(tr(R.string.text_amount_173)) }
        }
        // Built from the same instant that decided payability. When it is null, neither the wallet
        // button nor the Trust Wallet QR appears.
        val trustLink = order.trustWalletPaymentLink(now)
        trustLink?.let {
            Button(
                enabled = !busy,
                onClick = {
                    val tappedNow = order.timeAt(receivedAtElapsedMillis, SystemClock.elapsedRealtime())
                    val freshLink = tappedNow?.let(order::trustWalletPaymentLink)
                    if (freshLink == null) {
                        // The tap-time estimate or link is null, so nothing is opened and the user
                        // is asked to refresh.
                        walletError = msg(R.string.text_refresh_payment_details_and_check_the_order_deadline_174)
                    } else {
                        // The link is rebuilt from a fresh clock reading at tap time rather than
                        // from elapsedNow, which may be up to a second stale. This keeps a link
                        // from opening just after the deadline.
                        try {
                            // CATEGORY_BROWSABLE limits the match to activities that accept links.
                            // With no handler, ActivityNotFoundException is thrown, caught below
                            // and turned into a manual-transfer hint.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(freshLink))
                                    .addCategory(Intent.CATEGORY_BROWSABLE)
                            )
                            // Clears any error left by an earlier failed tap.
                            walletError = null
                        } catch (_: ActivityNotFoundException) {
                            walletError = msg(R.string.text_could_not_open_the_wallet_open_the_correct_token_on_arbitrum_manu_175)
                        }
                    }
                },
            ) { Text(tr(R.string.text_open_trust_wallet_176)) }
            Text(
                tr(R.string.text_before_confirming_check_arbitrum_one_the_address_and_exact_amount_177, order.asset),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The error stays visible until the next tap or until the order id changes.
        walletError?.let { error ->
            Text(error.resolve(), color = MaterialTheme.colorScheme.error)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // If the chosen payload is null, for example a missing Trust Wallet link, no QR is
            // drawn but the chips remain.
            FilterChip(selected = trustQr, onClick = { trustQr = true }, label = { Text("Trust Wallet") })
            FilterChip(selected = !trustQr, onClick = { trustQr = false }, label = { Text(tr(R.string.text_other_wallet_178)) })
        }
        (if (trustQr) trustLink else order.paymentUri)?.let { payload ->
            val image =
                remember(payload) {
                    // The 480×480 bitmap is cached per payload and re-encoded only when the
                    // payload text changes.
                    val size = 480
                    val bits = MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
                    // Pixels are row-major, with x = index % size and y = index / size. For
                    // example, index 481 reads the matrix at (1, 1), which matches the layout
                    // createBitmap expects.
                    val pixels = IntArray(size * size) { index ->
                        if (bits[index % size, index / size]) AndroidColor.BLACK else AndroidColor.WHITE
                    }
                    Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
                }
            // Shown as a square at most 240dp wide, scaled down from the 480-pixel bitmap.
            Image(
                image,
                tr(
                    R.string.text_qr_on_arbitrum_one_179,
                    if (trustQr) "Trust Wallet" else tr(R.string.text_for_transfer_255),
                    order.tokenAmount,
                    order.asset,
                ),
                Modifier.widthIn(max = 240.dp).fillMaxWidth().aspectRatio(1f),
            )
            Text(
                if (trustQr) {
                    tr(R.string.text_on_another_phone_open_this_qr_with_the_camera_and_follow_the_link_180)
                } else {
                    tr(R.string.text_some_wallets_only_read_the_address_from_the_qr_first_open_the_cor_181)
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    } else {
        // The conditions are checked in order. A missing estimate asks for a refresh, an awaiting
        // order past its deadline gets the expired-but-sent-in-time text, and anything else uses
        // the status notice.
        val unavailableNotice =
            when {
                orderNow == null && order.status == "AWAITING_PAYMENT" ->
                    tr(R.string.text_refresh_the_order_to_check_its_payment_deadline_182)
                order.status == "AWAITING_PAYMENT" && !now.isBefore(Instant.parse(order.expiresAt)) ->
                    tr(R.string.text_order_expired_if_you_sent_funds_on_time_wait_for_network_confirma_183)
                else -> paymentNotice(order)
            }
        Text(
            unavailableNotice,
        )
    }
    // Shown for any status whenever a transaction hash is present.
    order.transactionHash?.let {
        SelectionContainer {
            Text(tr(R.string.text_transaction_184, it), style = MaterialTheme.typography.bodySmall)
        }
    }
    TextButton(refresh, enabled = !busy) { Text(tr(R.string.text_check_payment_185)) }
    // report receives the full order id, not the 8-character prefix.
    TextButton({ report(order.id) }, enabled = !busy) { Text(tr(R.string.support_report)) }
}

/**
 * Uses the order's own payable flag rather than the client-side clock. An AWAITING_PAYMENT order
 * with payable false therefore gets the expired text. For example, payable=false with status
 * AWAITING_PAYMENT skips the first case and lands on the fifth. Statuses not listed get the
 * unavailable notice.
 */
private fun paymentNotice(order: PaymentOrder): String =
    tr(
        when {
            order.payable && order.status == "AWAITING_PAYMENT" -> R.string.payment_notice_ready
            order.status == "PAID" -> R.string.payment_notice_paid
            order.status == "LATE_PAYMENT" -> R.string.payment_notice_late
            order.status == "PAYMENT_REVIEW" -> R.string.payment_notice_review
            order.status == "EXPIRED" || order.status == "AWAITING_PAYMENT" ->
                R.string.text_order_expired_if_you_sent_funds_on_time_wait_for_network_confirma_183
            else -> R.string.payment_notice_unavailable
        },
    )
