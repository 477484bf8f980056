/*
 * Runs Cashup commands through TerminalCashup with the real CashupAppLauncher against
 * CashupAppStandIn, while BackendStandIn receives the synced callbacks. Robolectric uses
 * TerminalApplication as the application, and an Activity is built and set up before each test. A
 * command is built from a CommandType and JSON payload, turned into an action payload by
 * TerminalCashup.toActionPayload, and executed inside appToApp. Sales approve up to
 * CashupAppStandIn.cardLimit, and a card void takes the invoice a sale returned.
 */
package co.galnoren.terminal.cashup

import android.app.Activity
import co.galnoren.terminal.appToApp
import co.galnoren.terminal.cashup.launcher.CashupAppLauncher
import co.galnoren.terminal.command
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.application.TerminalApplication
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.standins.CashupAppStandIn
import co.galnoren.terminal.standins.BackendStandIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Cashup through TerminalCashup with its own CashupAppLauncher, the app in the foreground. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TerminalApplication::class)
class CashupAppToAppTest {
    /**
     * The "EDC-1" id comes back as the terminal id in the expected TerminalResult.
     */
    private val device = TerminalDevice.create("EDC-1", "127.0.0.1", "CASHUP")

    @Before
    fun initialize() {
        // The cast holds because @Config makes TerminalApplication the application class.
        val app = RuntimeEnvironment.getApplication() as TerminalApplication
        TerminalApp.initialize(app, "client-key", TerminalMode.INTEGRATION)
        BackendStandIn.start(apiKey = "client-key")
        // The real launcher is used, given the running TerminalApplication.
        TerminalCashup.providerAppLauncher = CashupAppLauncher(app)
        CashupAppStandIn.install(app)
        // The limit is far above the sales below, so they approve; failedSaleIsATransactionFailure
        // lowers it.
        CashupAppStandIn.cardLimit = 10_000_000
        // setup() takes the activity through create, start and resume.
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun stop() = BackendStandIn.stop()

    private fun run(type: CommandType, payload: JsonObject): Result<TerminalResult>? {
        val command = command(type, payload)
        val action = TerminalCashup.toActionPayload(command, command.data)
        return appToApp(CashupAppStandIn, device) { TerminalCashup.execute(action, command, device, false) }
    }

    /**
     * The payment method is passed in, so one helper covers both CARD and QRIS sales.
     */
    private fun pay(amount: Int, method: String) = run(CommandType.PAY, buildJsonObject {
        put("request_amount", amount)
        putJsonArray("payment_methods") { add(method) }
    })

    @Test
    fun payGoesToTheCashupAppAndComesBackApproved() {
        val result = pay(150_000, "CARD")
        assertEquals(null, result?.error)
        // transactionDate is copied from the result, as it depends on when the sale ran; the
        // method comes back as "CARD" and the currency as "IDR".
        assertEquals(TerminalResult("ORD-1", "EDC-1", "000001", "CARD", 150_000.0, "IDR", result?.data?.transactionDate, Status.SUCCESS), result?.data)
        // A QRIS sale comes back with paymentMethod "QR".
        assertEquals("QR", pay(20_000, "QRIS")?.data?.paymentMethod)
        // The first sync to the "callbacks" path must carry command_id "7".
        assertEquals("7", BackendStandIn.synced.first { it.path == "callbacks" }.payload?.jsonObject?.get("command_id")?.jsonPrimitive?.content)
    }

    @Test
    fun cardVoidTakesTheInvoiceWhileQrisVoidIsUnsupported() {
        val invoice = pay(150_000, "CARD")?.data?.terminalReference
        // The card void's transaction_id is the invoice and "RRN1" joined by "|", and the void
        // reports the sale's 150_000.
        val void = run(CommandType.VOID, buildJsonObject { put("transaction_id", "$invoice|RRN1"); put("payment_method", "CARD") })
        assertEquals(Status.SUCCESS to 150_000.0, void?.data?.status to void?.data?.amount)
        // A QRIS void is refused with UNSUPPORTED, whatever the id.
        assertEquals(ErrorCode.UNSUPPORTED, run(CommandType.VOID, buildJsonObject { put("transaction_id", "1"); put("payment_method", "QRIS") })?.error?.code)
    }

    @Test
    fun failedSaleIsATransactionFailure() {
        // A 100_000 limit is below the 150_000 sale, so the Cashup app fails it.
        CashupAppStandIn.cardLimit = 100_000
        val result = pay(150_000, "CARD")
        // A failed sale gives both the TRANSACTION_FAILED error and data with status FAILED.
        assertEquals(ErrorCode.TRANSACTION_FAILED to Status.FAILED, result?.error?.code to result?.data?.status)
    }
}
