/*
 * Tests a pay made while the app's screen is stopped, for the Cashup, Atom and SHC providers.
 * payInTheBackground starts the provider's execute on an IO coroutine and idles the main looper
 * until the overlay or the notification appears. It records the intent the app queued, then lets
 * the test act before resuming the screen. Resuming must start exactly the queued intent and
 * remove both the overlay and the notification. The launched intent is then delivered so appToApp
 * can bring the pay to SUCCESS. ShadowSettings.setCanDrawOverlays, set before the pay, chooses
 * whether the overlay or the notification shows.
 */
package co.galnoren.terminal.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import co.galnoren.terminal.app.util.NotificationUtil
import co.galnoren.terminal.appToApp
import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.command
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.shc.TerminalSHC
import co.galnoren.terminal.standins.AppStandIn
import co.galnoren.terminal.standins.AtomAppStandIn
import co.galnoren.terminal.standins.BackendStandIn
import co.galnoren.terminal.standins.CashupAppStandIn
import co.galnoren.terminal.standins.SHCAppStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * A pay while the app is in the background, with the app's own launchers: the provider app's
 * launch is queued, the overlay (with the overlay permission, Cashup) or the notification asks the
 * user back, and coming back launches it and clears both.
 */
@RunWith(RobolectricTestRunner::class)
class PendingTransactionTest {
    private val app get() = RuntimeEnvironment.getApplication() as AppApplication
    /**
     * Each provider paired with the app it launches; initialize installs the apps.
     */
    private val providers = listOf<Pair<TerminalOperation, AppStandIn>>(TerminalCashup to CashupAppStandIn, TerminalAtom to AtomAppStandIn, TerminalSHC to SHCAppStandIn)
    private lateinit var screen: ActivityController<Activity>

    @Before
    fun initialize() {
        TerminalApp.initialize(app, "client-key", TerminalMode.INTEGRATION)
        BackendStandIn.start(apiKey = "client-key")
        providers.forEach { (_, standIn) -> standIn.install(app) }
        Robolectric.setupContentProvider(AndroidContextProvider::class.java)
        // The user had the app open (a plain activity of ours stands for its screen), then went to another app.
        screen = Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
    }

    @After
    fun stop() {
        // Frees device EDC-1 for each provider, so a pay in the next test does not find it held.
        providers.forEach { (provider, _) -> provider.release("EDC-1") }
        BackendStandIn.stop()
    }

    /**
     * Only windows of overlay type count; the activity's own windows are left out.
     */
    private val overlays get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
    /**
     * Null when no notification with the app's id is posted, or after it is cancelled.
     */
    private val notification: Notification? get() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NotificationUtil.NOTIFICATION_ID)

    /** Starts a pay, waits until the app has shown the overlay or the notification, then brings the user back. */
    private fun payInTheBackground(provider: TerminalOperation, standIn: AppStandIn, asked: () -> Unit) {
        val device = TerminalDevice.create("EDC-1", "127.0.0.1", provider.terminalProvider.name)
        val command = command(CommandType.PAY, buildJsonObject { put("request_amount", 1000); putJsonArray("payment_methods") { add("CARD") } })
        // Runs on IO so this thread can keep idling the main looper. The pay returns only once the
        // provider app's answer arrives through appToApp below.
        val pay = CoroutineScope(Dispatchers.IO).async { provider.execute(provider.toActionPayload(command, command.data), command, device, false) }
        val end = System.currentTimeMillis() + 10_000
        // Polls for at most 10 seconds, idling the looper each turn so posted UI work runs.
        while (overlays.isEmpty() && notification == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Read before the user comes back, since coming back launches it.
        val queued = app.queueIntent.get()
        asked()
        screen.restart().resume()
        // In the overlay test, asked has already taken the MainActivity start that Proceed made,
        // so this is the start that follows it.
        val launched = shadowOf(app).nextStartedActivity
        // Intent has no value equality, so both are compared by their URI form.
        assertEquals(queued?.toUri(0), launched?.toUri(0))
        // Lets the overlay's removal and the notification's cancel run before they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<View>(), overlays)
        assertNull(notification)
        app.startActivity(launched)
        assertEquals(Status.SUCCESS, appToApp(standIn, device) { pay.await() }?.data?.status)
        // Back in the background for the next provider of the loop.
        screen.pause().stop()
        // The activity of ours that took the provider app's answer has finished (Robolectric leaves it undestroyed).
        app.activities.clear()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    /**
     * Depth-first search for the first Compose root under this view.
     */
    private fun View.composeRoot(): ViewRootForTest? =
        this as? ViewRootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

    /**
     * Pre-order search: this node, then each child's subtree in turn.
     */
    private fun SemanticsNode.find(test: (SemanticsNode) -> Boolean): SemanticsNode? =
        takeIf(test) ?: children.firstNotNullOfOrNull { it.find(test) }

    @Test
    fun withTheOverlayPermissionTheOverlayShowsAndProceedBringsTheUserBack() {
        ShadowSettings.setCanDrawOverlays(true)
        payInTheBackground(TerminalCashup, CashupAppStandIn) {
            assertNull(notification)
            val root = overlays.single().composeRoot()!!.semanticsOwner.unmergedRootSemanticsNode
            // Finds the clickable node whose subtree holds the Proceed text and runs its click
            // action.
            root.find { SemanticsActions.OnClick in it.config && "Proceed" in texts(it) }!!.config[SemanticsActions.OnClick].action!!()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun withoutItEachProviderAppWaitsBehindTheNotification() {
        // Notifications are allowed. canDrawOverlays is not set here, and each pass expects no
        // overlay.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        for ((provider, standIn) in providers) payInTheBackground(provider, standIn) {
            // The provider name is the failure message, so a failure tells which provider it was.
            assertEquals(provider.terminalProvider.name, "Pending Transactions", notification?.extras?.getString(Notification.EXTRA_TITLE))
            assertEquals(emptyList<View>(), overlays)
        }
    }
}
