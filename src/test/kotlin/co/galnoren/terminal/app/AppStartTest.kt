package co.galnoren.terminal.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.storage.AndroidAppDataStore
import co.galnoren.terminal.app.storage.AppDataStoreKey
import co.galnoren.terminal.app.storage.appDataStore
import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice
import co.galnoren.terminal.ntt.TerminalNTT
import co.galnoren.terminal.standins.BackendStandIn
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The app as the launcher starts it: AppApplication, then MainActivity on the gateway screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AppStartTest {
    @After
    fun stop() {
        runBlocking { Server.stop() }
        TerminalH2H.stop()
        BackendStandIn.stop()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }

    private fun View.composeRoot(): ViewRootForTest? =
        this as? ViewRootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

    @Test
    fun startRegistersBriAndNttShowsTheGatewayScreenAndSavesAConfigChangeForTheNextStart() {
        BackendStandIn.start(apiKey = "test-key")
        val config = SettingsConfig(testApiKey = "test-key", connectionMode = ConnectionMode.CLIENT_TO_CLIENT, devices = listOf(TerminalDevice("BRI-TID-01", "127.0.0.1")))
        AndroidAppDataStore.createDataStore(RuntimeEnvironment.getApplication())
        runBlocking { appDataStore.put(AppDataStoreKey.CONFIG, xenJson.encodeToString(SettingsConfig.serializer(), config)) }
        Robolectric.setupContentProvider(AndroidContextProvider::class.java)

        assertSame(TerminalBRI, TerminalH2H.getProvider("BRI"))
        assertSame(TerminalNTT, TerminalH2H.getProvider("NTT"))

        // The status dot pulses for ever: frames must wait for the clock, or idling never ends.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var shown = emptyList<String>()
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && !("Devices" in shown && "Server running" in shown)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
            shown = activity.window.decorView.composeRoot()?.semanticsOwner?.unmergedRootSemanticsNode?.let { texts(it) }.orEmpty()
        }
        assertTrue(shown.toString(), "Client to Client" in shown && "Devices" in shown && "Server running" in shown)

        // The user scrolls down to the device and switches it off. (In the same test: Compose's
        // frame dispatch does not come back for a second MainActivity in one Robolectric sandbox.)
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }
        fun root() = activity.window.decorView.composeRoot()!!.semanticsOwner.unmergedRootSemanticsNode
        nodes(root()).first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        nodes(root()).last { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        // The saved config, read as AutoStartReceiver reads it at boot, has the device off.
        fun saved() = xenJson.decodeFromString(SettingsConfig.serializer(), runBlocking { appDataStore.getString(AppDataStoreKey.CONFIG, "{}").first() })
        val saving = System.currentTimeMillis() + 10_000
        while (saved().devices.single().active && System.currentTimeMillis() < saving) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf(TerminalDevice("BRI-TID-01", "127.0.0.1", false)), saved().devices)
    }
}
