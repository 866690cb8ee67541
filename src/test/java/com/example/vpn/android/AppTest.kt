package com.example.vpn.android

import android.content.Context
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.vpn.stubs.service.StubService
import java.util.UUID
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

/**
 * Starts the app the way a user does (MainActivity with VpnApp, the graph that VpnApplication
 * builds) against the stub service, which is started once for the test JVM on the ports that the
 * build's settings name.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Not a rule on its own: the chain wraps it, so the chain's setup is done before this rule
     * starts the activity.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    /** The device has no framework credential service, so androidx.credentials uses the manifest's provider. */
    @get:Rule
    val chain: TestRule = RuleChain.outerRule { base, _ ->
        stub
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // The view-model factory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Setup runs when the rule is applied. base is returned unwrapped, and the chain adds no
        // steps around the test.
        base
    }.around(compose)

    val app: VpnApplication get() = ApplicationProvider.getApplicationContext()
    val graph: AppGraph get() = app.graph
    /**
     * Read afresh on each access, so waitUntil conditions see the latest state.
     */
    val state: AppState get() = activityModel().state.value
    /**
     * Random per test: the stub outlives each test, so a fixed address would meet an account made
     * by an earlier test.
     */
    val email = "user-${UUID.randomUUID()}@example.com"
    val password = "correct horse battery"

    fun activityModel(): MainViewModel =
        ViewModelProvider(compose.activity)[MainViewModel::class.java]

    fun text(id: Int, vararg arguments: Any): String = app.getString(id, *arguments)

    /**
     * Unmerged tree, so text inside buttons and other merged nodes is found.
     */
    fun node(id: Int, vararg arguments: Any): SemanticsNodeInteraction =
        compose.onNodeWithText(text(id, *arguments), useUnmergedTree = true)

    fun click(id: Int, vararg arguments: Any) {
        waitForText(text(id, *arguments))
        // Scrolled first: screen content sits in a scrolling Column, and off-screen nodes would
        // not take the click.
        node(id, *arguments).performScrollTo().performClick()
        compose.waitForIdle()
    }

    fun type(label: Int, value: String) {
        // Matches the field by its label text together with a set-text action, so a button with
        // the same text is not picked.
        compose.onNode(hasSetTextAction() and hasText(text(label))).performScrollTo().performTextInput(value)
    }

    fun waitForText(value: String, timeoutMillis: Long = 15_000) = waitUntil(timeoutMillis) {
        // Substring match: a node whose text only contains value also counts.
        compose.onAllNodesWithText(value, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        try {
            compose.waitUntil(timeoutMillis) { condition() }
        } catch (error: ComposeTimeoutException) {
            // The timeout becomes an assertion failure that carries the current state, for a
            // readable test report.
            throw AssertionError("timed out; state: ${activityModel().state.value}", error)
        }
    }

    /** Waits for the update check the app runs at start and closes the prompt that covers the screen for a newer release. */
    fun closeUpdatePrompt() {
        // The check runs at app start. Waiting for its result keeps a late prompt from covering
        // the next click.
        waitUntil { state.updateResult != null && !state.updateChecking }
        if (state.updatePrompt) compose.onNode(hasText(text(R.string.update_later))).performClick()
        waitUntil { !state.updatePrompt }
    }

    /** Creates an account from the sign-in screen: register, then sign in, as the app does it. */
    fun createAccount() {
        closeUpdatePrompt()
        click(R.string.text_create_account_233)
        type(R.string.support_email, email)
        type(R.string.text_password_228, password)
        click(R.string.text_register_230)
        // Done only when sign-in after registration has set a profile and nothing is busy.
        waitUntil { state.profile != null && !state.busy }
    }

    companion object {
        /**
         * First read in the chain's outer rule. lazy makes it one start per test JVM, shared by
         * every test class.
         */
        val stub: StubService by lazy {
            StubService.start(java.net.URI(BuildConfig.API_BASE_URL).port, BuildConfig.SERVICE_API_ENROLLMENT_PORT)
        }
    }
}
