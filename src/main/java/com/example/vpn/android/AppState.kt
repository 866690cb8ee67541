package com.example.vpn.android

import com.example.vpn.android.data.AppRelease
import com.example.vpn.android.data.Device
import com.example.vpn.android.data.DeviceLimits
import com.example.vpn.android.data.EmailStatus
import com.example.vpn.android.data.GoogleAuthConfig
import com.example.vpn.android.data.GoogleLinkStatus
import com.example.vpn.android.data.PaymentOrder
import com.example.vpn.android.data.PaymentSupportTicket
import com.example.vpn.android.data.PlanCatalog
import com.example.vpn.android.data.Profile
import com.example.vpn.android.data.PromoRedemption
import com.example.vpn.android.data.Server
import com.example.vpn.android.data.Subscription
import com.example.vpn.android.data.Traffic
import com.example.vpn.android.i18n.UiText

/**
 * Immutable UI snapshot. Every field has a default, so AppState() is a valid empty state before
 * anything loads. Updates are meant to go through copy() rather than mutation. Lists default to
 * empty rather than null, so screens can iterate without null checks. The separate flags (busy,
 * refreshing, diagnosing, updateChecking, paymentSupportLoaded) stay independent, so an empty
 * paymentSupport list alone cannot tell "not loaded yet" from "loaded and empty".
 * ordersReceivedAtElapsedMillis is nullable and stays null until orders have been received.
 * googleConfig defaults to GoogleAuthConfig(false) instead of null, so it is always present.
 */
data class AppState(
    val initialized: Boolean = false,
    val appRelease: AppRelease? = null,
    val updateChecking: Boolean = false,
    val updateResult: UiText? = null,
    val updatePrompt: Boolean = false,
    val busy: Boolean = false,
    val refreshing: Boolean = false,
    val profile: Profile? = null,
    val servers: List<Server> = emptyList(),
    val selectedServer: String? = null,
    val traffic: Traffic? = null,
    val subscription: Subscription? = null,
    val catalog: PlanCatalog? = null,
    val orders: List<PaymentOrder> = emptyList(),
    val paymentSupport: List<PaymentSupportTicket> = emptyList(),
    val paymentSupportLoaded: Boolean = false,
    val ordersReceivedAtElapsedMillis: Long? = null,
    val selectedOrderId: String? = null,
    val error: UiText? = null,
    val diagnosing: Boolean = false,
    val diagnostics: String? = null,
    val transportFailures: List<String> = emptyList(),
    val connectionStage: ConnectionStage? = null,
    val connectionNote: UiText? = null,
    // Server codes the user saved.
    val savedServerCodes: Set<String> = emptySet(),
    // Google sign-in configuration and link status.
    val googleConfig: GoogleAuthConfig = GoogleAuthConfig(false),
    val googleStatus: GoogleLinkStatus? = null,
    val devices: List<Device> = emptyList(),
    val deviceLimits: DeviceLimits? = null,
    val currentDeviceKey: String? = null,
    // Email verification state.
    val emailStatus: EmailStatus? = null,
    val emailCodeSent: Boolean = false,
    // Result of the last promo redemption.
    val promoResult: PromoRedemption? = null,
    // Email the password reset code was requested for.
    val passwordCodeEmail: String? = null,
    // Whether the password reset has completed.
    val passwordResetDone: Boolean = false,
) {
    // Access lost: no subscription verdict and no saved server offered as ready; exitsLoggedInSurface
    // also drops the profile, so the sign-in screen shows.
    fun clearServiceAccess(exitsLoggedInSurface: Boolean) = copy(
        subscription = null,
        savedServerCodes = emptySet(),
        profile = profile.takeUnless { exitsLoggedInSurface },
    )

    // Signed out: only what belongs to the app rather than the account stays.
    fun clearSignedOut() = AppState(
        initialized = initialized,
        appRelease = appRelease,
        updateChecking = updateChecking,
        updateResult = updateResult,
        updatePrompt = updatePrompt,
        busy = busy,
        diagnosing = diagnosing,
        diagnostics = diagnostics,
        transportFailures = transportFailures,
        googleConfig = googleConfig,
    )
}
