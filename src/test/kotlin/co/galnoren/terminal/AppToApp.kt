package co.galnoren.terminal

import android.app.Activity
import android.content.Intent
import android.os.Looper
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.standins.AppStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays Android for app-to-app calls: runs [call] off the main thread and meanwhile starts the
 * activities of ours it asks for, handing intents meant for the provider app to [standIn] and its
 * answer back (as the activity result, or as the activity the provider app starts). Like a person
 * at the terminal, the provider app answers only once the gateway waits for it (device CONNECTED).
 */
fun <T> appToApp(standIn: AppStandIn, device: TerminalDevice, call: suspend () -> T): T {
    val app = RuntimeEnvironment.getApplication()
    val running = CoroutineScope(Dispatchers.IO).async { call() }
    var current: Activity? = null
    var waiting: Intent? = null
    val deadline = System.currentTimeMillis() + 90_000
    while (!running.isCompleted && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        val intent = waiting ?: shadowOf(app).nextStartedActivity
        waiting = null
        when {
            intent == null -> Thread.sleep(5)
            intent.component?.packageName == app.packageName -> current = Robolectric
                .buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                .setup().get()
            device.state.value != ConnectionState.CONNECTED -> waiting = intent.also { Thread.sleep(5) }
            standIn.answersWithResult -> shadowOf(current).receiveResult(intent, Activity.RESULT_OK, standIn.answer(intent))
            else -> app.startActivity(standIn.answer(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    if (!running.isCompleted) running.cancel().also { throw AssertionError("The app-to-app call did not come back") }
    return runBlocking { running.await() }
}

fun command(type: CommandType, payload: JsonObject) =
    Command(orderId = "ORD-1", commandId = "7", type = type, rawPayload = payload)
