// Stand-in for the POS device the app runs on (no Android device or emulator here): Robolectric
// hosts the app, MainActivity is started as the launcher would start it, and the main looper is
// kept turning until the process is stopped. Before the start it runs the stand-ins the app talks
// to (cloud backend on 8190, BRI terminal on 6746, NTT terminal on 8020) and saves the configuration
// as the device would have it saved: the file -Dgateway.config names (the format Export config
// writes), or else client-to-client mode (the HTTP API on port 8189), the test API key
// (-Dgateway.apiKey, default "test-key") and one BRI and one NTT device at this machine's loopback
// address. Every few seconds it writes a screenshot of the current screen to target/screen.png.
// Run it with start.sh; it is not one of the tests.
package co.galnoren.terminal.standins

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import co.galnoren.terminal.app.MainActivity
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.storage.AndroidAppDataStore
import co.galnoren.terminal.app.storage.AppDataStoreKey
import co.galnoren.terminal.app.storage.appDataStore
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.data.TerminalDevice
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
class PosDeviceStandIn {
    @Test
    fun run() {
        val apiKey = System.getProperty("gateway.apiKey", "test-key")
        BackendStandIn.start(apiKey = apiKey)
        BriTerminalStandIn(terminalId = "BRI-TID-01").start()
        NttTerminalStandIn(terminalId = "NTT-TID-01").start()
        val config = System.getProperty("gateway.config")?.let { File(it).readText() } ?: xenJson.encodeToString(
            SettingsConfig.serializer(),
            SettingsConfig(
                testApiKey = apiKey,
                connectionMode = ConnectionMode.CLIENT_TO_CLIENT,
                devices = listOf(TerminalDevice("BRI-TID-01", "127.0.0.1"), TerminalDevice("NTT-TID-01", "127.0.0.1")),
            ),
        )
        AndroidAppDataStore.createDataStore(RuntimeEnvironment.getApplication())
        runBlocking { appDataStore.put(AppDataStoreKey.CONFIG, config) }
        // Robolectric starts no content provider from the manifest; Android would start this one.
        Robolectric.setupContentProvider(AndroidContextProvider::class.java)
        // Frames wait for the clock, as on a device, so endless animations don't stall the looper.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Terminal Gateway started: HTTP API on port 8189")
        var shot = 0
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            if (++shot % 30 == 0) screenshot(activity.window.decorView, File("target/screen.png"))
        }
    }

    private fun screenshot(view: View, file: File) {
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
