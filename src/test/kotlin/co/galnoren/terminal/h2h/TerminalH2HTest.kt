/*
 * Drives TerminalH2H as it polls BackendStandIn for commands and runs them on registered devices,
 * plus the TerminalGatewayForegroundService that hosts it. Each test initializes TerminalApp with
 * the key "key" and forces autoStartService on, and @After stops the gateway and the backend so
 * state does not carry into the next test. The gateway runs on its own threads, so tests poll with
 * waitFor or sleep rather than awaiting a result.
 */
package co.galnoren.terminal.h2h

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.ConnectionState
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.standins.BackendStandIn
import co.galnoren.terminal.standins.BriTerminalStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host-to-host gateway polling the backend stand-in, and its foreground service. */
@RunWith(RobolectricTestRunner::class)
class TerminalH2HTest {
    private fun devices(vararg ids: String) = ids.map { TerminalDevice.create(it, "127.0.0.1", "BRI") }

    /**
     * Polls every 100 ms for up to 10 s, then asserts once more so a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(100)
        assertTrue(condition())
    }

    @Before
    fun initialize() {
        TerminalApp.initialize(RuntimeEnvironment.getApplication(), "key", TerminalMode.INTEGRATION)
        // MainActivity turns auto start off (another test may have started it); polling needs it on.
        TerminalH2H.autoStartService = true
    }

    @After
    fun stop() {
        TerminalH2H.stop()
        BackendStandIn.stop()
    }

    @Test
    fun aWrongApiKeyShowsAuthenticationFailed() {
        // The backend expects a key other than the one the app was initialized with, so its
        // requests are refused.
        BackendStandIn.start(apiKey = "another-key")
        // initialize() fetched once before the backend was up; its connection error is not the one looked for.
        TerminalH2H.errorFlow.tryEmit(null)
        // Registering the device is expected to start polling, which meets the refused key.
        TerminalH2H.registerDevices(devices("TID-1"))
        val error = runBlocking {
            // errorsState's second value is the error; the first non-null one is taken.
            withTimeout(10_000) { TerminalH2H.errorsState.first { it.second != null } }
        }
        assertEquals(ErrorCode.AUTHENTICATION_FAILED, error.second?.code)
    }

    @Test
    fun aQueuedPayRunsOnTheRegisteredBriTerminalAndIsSyncedBack() {
        // Same key as the app, so requests are accepted.
        BackendStandIn.start(apiKey = "key")
        val terminal = BriTerminalStandIn(terminalId = "TID-2").start()
        try {
            // Commands with provider BRI need TerminalBRI to run.
            TerminalH2H.addProvider(TerminalBRI)
            TerminalH2H.registerDevices(devices("TID-1", "TID-2"))
            // Only TID-2 has a terminal listening; the command names it and order-7.
            BackendStandIn.queue("""{"terminal_id":"TID-2","order_id":"order-7","type":"PAY","provider":"BRI","payload":{"request_amount":1500,"payment_methods":["INSERT_CARD"]}}""")

            // The logs sync naming order-7 is the last thing waited for; the callback is checked
            // after it.
            waitFor { BackendStandIn.synced.any { it.path == "logs" && it.payload.toString().contains("order-7") } }
            val callback = BackendStandIn.synced.first { it.path == "callbacks" }
            assertEquals("TID-2", callback.terminalId)
            assertTrue(callback.payload.toString().contains("\"command_id\":\"1\""))
            // An empty queue shows the command was taken off it.
            assertTrue(BackendStandIn.pending().isEmpty())
        } finally {
            terminal.stop()
        }
    }

    @Test
    fun aTerminalStoppedByIdStaysStoppedAndLeavesTheOtherTerminalsState() {
        BackendStandIn.start(apiKey = "key")
        TerminalH2H.registerDevices(devices("TID-1", "TID-2"))
        waitFor { TerminalH2H.isServiceActive.value }
        Thread.sleep(1000) // the poll loop starts a listener for each terminal
        // Devices come back in registration order, TID-1 then TID-2.
        val (one, two) = TerminalH2H.devices
        TerminalH2H.stop("TID-2")
        waitFor { two.state.value == ConnectionState.DISCONNECTED }
        // Stopping TID-2 leaves TID-1's state untouched.
        assertEquals(ConnectionState.UNKNOWN, one.state.value)

        // A command of an unknown provider only resets its terminal's state before it is refused.
        two.updateState(ConnectionState.UNKNOWN)
        BackendStandIn.queue("""{"terminal_id":"TID-1","type":"PAY","provider":"NONE","payload":{"request_amount":1500}}""")
        BackendStandIn.queue("""{"terminal_id":"TID-2","type":"PAY","provider":"NONE","payload":{"request_amount":1500}}""")
        // TID-1's command goes through and ends with its state at DISCONNECTED.
        waitFor { one.state.value == ConnectionState.DISCONNECTED }
        Thread.sleep(500)
        // TID-2 was stopped, so its command is not run and its state stays as set above.
        assertEquals(ConnectionState.UNKNOWN, two.state.value)
    }

    @Test
    fun aCommandCancelledWhileItRunsLeavesItsTerminalNotBusy() {
        // A PAY for TID-9, which no test registers.
        val command = xenJson.decodeFromString(Command.serializer(), """{"terminal_id":"TID-9","type":"PAY","payload":{"request_amount":1500}}""")
        runBlocking {
            // Runs the command list on its own IO thread so it can be cancelled mid-run.
            val job = launch(Dispatchers.IO) { CommandAttemptRunner(listOf("TID-9"), TerminalH2H) {}(listOf(command)) }
            // Waits until isRuns marks TID-9 as running.
            while (TerminalH2H.isRuns["TID-9"] != true) delay(10)
            delay(200) // an unregistered terminal's command fails at once and waits a second
            // Cancels while the command is still inside its run.
            job.cancelAndJoin()
        }
        // The run flag must be cleared even when the run ends by cancellation.
        assertEquals(false, TerminalH2H.isRuns["TID-9"])
    }

    @Test
    fun theServiceRunsTheGatewayWithAStopNotificationUntilStopped() {
        // Registered with restart = false; the service start below brings the gateway up.
        TerminalH2H.registerDevices(devices("TID-1"), restart = false)
        // Creates the service and delivers the start action with start id 1.
        val controller = Robolectric.buildService(
            TerminalGatewayForegroundService::class.java,
            Intent().setAction(TerminalGatewayForegroundService.ACTION_START_FOREGROUND_SERVICE),
        ).create().startCommand(0, 1)
        waitFor { TerminalH2H.isServiceActive.value }

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(TerminalGatewayForegroundService.NOTIFICATION_ID)
        // The text is expected to include "(Test Mode)" for an app initialized in
        // TerminalMode.INTEGRATION.
        assertEquals("Service running (Test Mode)...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification offers a single action, Stop.
        assertEquals("Stop", notification.actions.single().title)

        // Delivers the stop action with start id 2; the gateway must go inactive and the service
        // stop itself.
        controller.withIntent(Intent().setAction(TerminalGatewayForegroundService.ACTION_STOP_FOREGROUND_SERVICE)).startCommand(0, 2)
        assertFalse(TerminalH2H.isServiceActive.value)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
