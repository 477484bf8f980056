package co.galnoren.terminal.h2h

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.TerminalOperation
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalAction
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalProvider
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.Transactions
import co.galnoren.terminal.core.data.response.Command
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.data.response.PayPayload
import co.galnoren.terminal.core.data.response.PrintReceiptPayload
import co.galnoren.terminal.core.data.response.SettlementPayload
import co.galnoren.terminal.core.data.response.VoidPayload
import co.galnoren.terminal.core.di.BluetoothService
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.standins.BackendStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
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
import java.util.concurrent.CopyOnWriteArrayList

/** The host-to-host gateway polling the backend stand-in, and its foreground service. */
@RunWith(RobolectricTestRunner::class)
class TerminalH2HTest {
    class Pay(private val orderId: String?) : Action() {
        override fun getTransactionAmount(data: Map<String, JsonElement>) = 1500.0
        override fun getTransactionOrderID(data: Map<String, JsonElement>) = orderId
        override fun getPaymentMethod(data: Map<String, JsonElement>) = "CARD"
        override fun getServicePaymentMethod(data: Map<String, JsonElement>) = "CARD"
        override fun getTerminalAction(data: Map<String, JsonElement>): TerminalAction? = null
    }

    /** A provider whose terminal pays every PAY at once; it records which device ran which order. */
    class RecordingOperation : TerminalOperation(TerminalProvider("RECORDING", "IDR", listOf(1)), true) {
        val ran = CopyOnWriteArrayList<Pair<String, String?>>()
        override val bluetooth: BluetoothService? = null
        override val communicationService: TerminalCommunicationService? = null
        override fun toServicePayload(request: JsonElement, json: JsonObject, transactions: Transactions) =
            Pair<String?, JsonElement?>(null, null)
        override fun onVoid(command: Command, data: VoidPayload): Action? = null
        override fun onPay(command: Command, data: PayPayload): Action? = Pay(command.orderId)
        override fun onSettlement(command: Command, data: SettlementPayload): Action? = null
        override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action? = null
        override suspend fun onRefresh(payload: Action, device: TerminalDevice?, paymentRequestId: String?, isSimulation: Boolean?) = null
        override fun toResult(terminalDevice: TerminalDevice, json: JsonElement?) = null
        override fun toTerminalResult(terminalDevice: TerminalDevice, json: JsonElement?) = null
        override fun toActions(commandType: CommandType?): List<TerminalAction> = emptyList()
        override fun prepareRequestPayload(payload: Action) = payload.data
        override fun transformJsonToResult(json: JsonElement) = TerminalResult()
        override fun terminalID(data: JsonElement?): String? = null
        override suspend fun ping(device: TerminalDevice?) = true
        override fun createOrderID() = "order"
        override fun toPaymentMethod(value: String): GenericPaymentMethod? = null
        override suspend fun doAction(
            actionJob: ActionJob, payload: Action, device: TerminalDevice?, orderId: String?,
            paymentRequestId: String?, isSimulation: Boolean, isSynchronize: Boolean,
        ): Result<TerminalResult> {
            ran.add(device!!.id to orderId)
            return Result.Success(TerminalResult(orderId = orderId, terminalId = device.id, status = Status.SUCCESS))
        }
    }

    private fun devices(vararg ids: String) = ids.map { TerminalDevice.create(it, "127.0.0.1", "RECORDING") }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(100)
        assertTrue(condition())
    }

    @Before
    fun initialize() {
        TerminalApp.initialize(RuntimeEnvironment.getApplication(), "key", TerminalMode.INTEGRATION)
    }

    @After
    fun stop() {
        TerminalH2H.stop()
        BackendStandIn.stop()
    }

    @Test
    fun aWrongApiKeyShowsAuthenticationFailed() {
        BackendStandIn.start(apiKey = "another-key")
        TerminalH2H.registerDevices(devices("TID-1"))
        val error = runBlocking {
            withTimeout(10_000) { TerminalH2H.errorsState.first { it.second != null } }
        }
        assertEquals(ErrorCode.AUTHENTICATION_FAILED, error.second?.code)
    }

    @Test
    fun aQueuedCommandRunsThroughItsProviderOnTheDeviceOfItsTerminalOnce() {
        BackendStandIn.start(apiKey = "key")
        val operation = RecordingOperation()
        TerminalH2H.addProvider(operation)
        TerminalH2H.registerDevices(devices("TID-1", "TID-2"))
        BackendStandIn.queue("""{"terminal_id":"TID-2","order_id":"order-7","type":"PAY","provider":"RECORDING","payload":{"request_amount":1500}}""")

        waitFor { operation.ran.isNotEmpty() }
        Thread.sleep(1500)
        assertEquals(listOf("TID-2" to "order-7"), operation.ran)
        assertTrue(BackendStandIn.pending().isEmpty())
    }

    @Test
    fun theServiceRunsTheGatewayWithAStopNotificationUntilStopped() {
        TerminalH2H.registerDevices(devices("TID-1"), restart = false)
        val controller = Robolectric.buildService(
            TerminalGatewayForegroundService::class.java,
            Intent().setAction(TerminalGatewayForegroundService.ACTION_START_FOREGROUND_SERVICE),
        ).create().startCommand(0, 1)
        waitFor { TerminalH2H.isServiceActive.value }

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(TerminalGatewayForegroundService.NOTIFICATION_ID)
        assertEquals("Service running (Test Mode)...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Stop", notification.actions.single().title)

        controller.withIntent(Intent().setAction(TerminalGatewayForegroundService.ACTION_STOP_FOREGROUND_SERVICE)).startCommand(0, 2)
        assertFalse(TerminalH2H.isServiceActive.value)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
