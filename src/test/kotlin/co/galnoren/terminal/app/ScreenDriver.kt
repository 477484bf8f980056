package co.galnoren.terminal.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.storage.AndroidAppDataStore
import co.galnoren.terminal.app.storage.AppDataStoreKey
import co.galnoren.terminal.app.storage.appDataStore
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.TerminalH2H
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Drives the app's Compose screens through their semantics, in every window (dialogs included): read, click, type. */
class ScreenDriver(val controller: ActivityController<MainActivity>) {
    val activity: Activity get() = controller.get()

    private fun View.composeRoot(): ViewRootForTest? =
        this as? ViewRootForTest ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    fun nodes(): List<SemanticsNode> = WindowManagerGlobal.getInstance().let { windows ->
        windows.viewRootNames.mapNotNull { windows.getRootView(it)?.composeRoot()?.semanticsOwner?.unmergedRootSemanticsNode }
    }.flatMap { it.all() }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.labels() }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(50)
    }

    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) idle()
        assertTrue("$what; screen shows ${texts()}", condition())
    }

    fun waitForText(text: String) = waitFor("waiting for \"$text\"") { text in texts() }

    /** Scrolls the screen's lists down until [text] shows. */
    fun scrollTo(text: String) {
        repeat(20) {
            if (text in texts()) return
            nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 400f) }
            idle()
        }
        waitForText(text)
    }

    fun node(text: String): SemanticsNode = nodes().firstOrNull { text in it.labels() } ?: error("no \"$text\" on screen: ${texts()}")

    /** The nearest node, this or an ancestor, that has [key]. */
    fun <T> SemanticsNode.with(key: SemanticsPropertyKey<T>): SemanticsNode =
        generateSequence(this) { it.parent }.firstOrNull { key in it.config } ?: error("\"${labels()}\" has no ${key.name}")

    fun click(text: String) = click(node(text))

    fun click(node: SemanticsNode) {
        node.with(SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled or holding [label]. */
    fun type(label: String, value: String) {
        node(label).with(SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** The text fields on screen, top window last. */
    fun textFields(): List<SemanticsNode> = nodes().filter { SemanticsActions.SetText in it.config }

    fun type(field: SemanticsNode, value: String) {
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** The last [text] on screen: in the top window (a dialog's button rather than the screen's). */
    fun last(text: String): SemanticsNode = nodes().last { text in it.labels() }

    fun clickLast(text: String) = click(last(text))

    /** The switch in the same row or card as [text]. */
    fun switchNear(text: String): SemanticsNode = generateSequence(node(text)) { it.parent }
        .firstNotNullOf { ancestor -> ancestor.all().firstOrNull { SemanticsProperties.ToggleableState in it.config } }

    fun isEnabled(node: SemanticsNode) = SemanticsProperties.Disabled !in node.with(SemanticsActions.OnClick).config

    /**
     * The texts after a measure and layout pass in every window. Here no draw pass runs, and it is
     * the draw pass that lays out what changed in place: a lazy list only composes new items then.
     */
    fun laidOutTexts(): List<String> {
        WindowManagerGlobal.getInstance().let { windows -> windows.viewRootNames.mapNotNull { windows.getRootView(it)?.composeRoot() } }
            .forEach { it.measureAndLayoutForTest() }
        return texts()
    }

    fun waitForLaidOut(text: String) = waitFor("waiting for \"$text\"") { text in laidOutTexts() }

    /** Clicks the button with no text or description (an icon-only one) nearest to [text]. */
    fun clickUnlabelledBeside(text: String) {
        val unlabelled = { n: SemanticsNode -> SemanticsActions.OnClick in n.config && n.all().all { it.labels().isEmpty() } }
        click(generateSequence(node(text)) { it.parent }.firstNotNullOf { ancestor -> ancestor.all().firstOrNull(unlabelled) })
    }

    /** Presses Back in the window (a dialog's, say) that shows [text]. */
    fun pressBack(text: String) {
        val windows = WindowManagerGlobal.getInstance()
        val root = windows.viewRootNames.mapNotNull { windows.getRootView(it) }
            .first { view -> view.composeRoot()?.semanticsOwner?.unmergedRootSemanticsNode?.all().orEmpty().any { text in it.labels() } }
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { root.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        idle()
    }

    /** Waits for the activity to start an intent for a result with [action], then answers it as the started app would. */
    fun answer(action: String, resultCode: Int, data: Intent?) {
        var request: Intent? = null
        waitFor("waiting for $action") {
            request = request ?: generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent }.firstOrNull { it.action == action }
            request != null
        }
        shadowOf(activity).receiveResult(request, resultCode, data)
        idle()
    }

    /** Waits for the activity to start an intent with [action] and gives it. */
    fun started(action: String): Intent {
        var intent: Intent? = null
        waitFor("waiting for $action") {
            intent = intent ?: generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == action }
            intent != null
        }
        return intent!!
    }

    /**
     * Ends the activity and runs what its composition left on the main looper: the looper is cleared between
     * tests, and a Compose dispatch lost that way stops every later screen from recomposing. Then stops the
     * gateway service (HTTP server or H2H loop) that the app started.
     */
    fun close() {
        controller.pause().stop().destroy()
        repeat(10) { idle() }
        runBlocking { Server.stop() }
        TerminalH2H.stop()
    }

    companion object {
        /** Saves [config] with test mode on (the store outlives a test, so every value the screen reads is set), then launches. */
        fun launch(config: SettingsConfig): ScreenDriver {
            AndroidAppDataStore.createDataStore(RuntimeEnvironment.getApplication())
            runBlocking {
                appDataStore.put(AppDataStoreKey.CONFIG, xenJson.encodeToString(SettingsConfig.serializer(), config))
                appDataStore.put(AppDataStoreKey.TEST_MODE, true)
            }
            Robolectric.setupContentProvider(AndroidContextProvider::class.java)
            return launch()
        }


        /** MainActivity as the launcher starts it; its pulsing animations wait for the clock, or idling never ends. */
        fun launch(): ScreenDriver {
            ShadowChoreographer.setPaused(true)
            return ScreenDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
        }
    }
}
