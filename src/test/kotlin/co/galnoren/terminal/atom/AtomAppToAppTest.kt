package co.galnoren.terminal.atom

import android.app.Application
import android.content.Intent
import co.galnoren.terminal.appToApp
import co.galnoren.terminal.command
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.data.ErrorCode
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Status
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.data.TerminalResult
import co.galnoren.terminal.core.data.response.CommandType
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.standins.AtomAppStandIn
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Atom through TerminalAtom, with the launcher app/handler/AtomAppLauncher would be with the app in
 * the foreground (PendingTransactionTest runs the app's own launchers).
 */
@RunWith(RobolectricTestRunner::class)
class AtomAppToAppTest {
    /**
     * Starts ResultActivity directly instead of the provider app's own screen and reports the
     * launch as made.
     */
    class Launcher(private val app: Application) : AtomProviderAppLauncher() {
        override suspend fun launchApp(device: TerminalDevice, packageName: String, builder: Intent.() -> Intent): Boolean {
            // The caller's builder fills in the intent; FLAG_ACTIVITY_NEW_TASK is needed because
            // startActivity is called on an Application, not an Activity.
            app.startActivity(Intent().setClassName(app, "co.galnoren.terminal.atom.activity.ResultActivity").builder()
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        }

        /**
         * The provider app counts as available only when some activity resolves an intent whose
         * action is TerminalAtom.packageName.
         */
        override fun isProviderAppAvailable(packageName: String) =
            Intent(TerminalAtom.packageName).resolveActivity(app.packageManager) != null
    }

    /**
     * The "EDC-1" id comes back as the terminal id in the expected TerminalResult.
     */
    private val device = TerminalDevice.create("EDC-1", "127.0.0.1", "ATOM")

    @Before
    fun initialize() {
        val app = RuntimeEnvironment.getApplication()
        TerminalApp.initialize(app, "client-key", TerminalMode.INTEGRATION)
        BackendStandIn.start(apiKey = "client-key")
        TerminalAtom.providerAppLauncher = Launcher(app)
        AtomAppStandIn.install(app)
        // The limit is far above the 150_000 and 50_000 sales, so they approve;
        // declinedSaleIsMappedByTheAtomErrorTable lowers it.
        AtomAppStandIn.cardLimit = 50_000_000
    }

    @After
    fun stop() = BackendStandIn.stop()

    /**
     * The payload goes through toActionPayload exactly as built, so each test's JSON is what
     * TerminalAtom receives.
     */
    private fun run(type: CommandType, payload: JsonObject): Result<TerminalResult>? {
        val command = command(type, payload)
        val action = TerminalAtom.toActionPayload(command, command.data)
        return appToApp(AtomAppStandIn, device) { TerminalAtom.execute(action, command, device, false) }
    }

    private fun pay(amount: Int) = run(CommandType.PAY, buildJsonObject {
        put("request_amount", amount)
        putJsonArray("payment_methods") { add("CARD") }
    })

    @Test
    fun payGoesToTheAtomAppAndComesBackApproved() {
        val result = pay(150_000)
        assertEquals(null, result?.error)
        // transactionDate is copied from the result itself, as it depends on when the sale ran;
        // every other field is fixed.
        assertEquals(TerminalResult("ORD-1", "EDC-1", "000001", "VISA", 150_000.0, "VND", result?.data?.transactionDate, Status.SUCCESS), result?.data)
        // The first sync to the "callbacks" path must carry command_id "7".
        assertEquals("7", BackendStandIn.synced.first { it.path == "callbacks" }.payload?.jsonObject?.get("command_id")?.jsonPrimitive?.content)
    }

    @Test
    fun voidAndPrintReceiptUseTheInvoiceOfThePayment() {
        val invoice = pay(150_000)?.data?.terminalReference
        val void = run(CommandType.VOID, buildJsonObject { put("transaction_id", invoice) })
        assertEquals(Status.SUCCESS to invoice, void?.data?.status to void?.data?.terminalReference)
        val print = run(CommandType.PRINT_RECEIPT, buildJsonObject { put("transaction_id", invoice) })
        assertEquals(Status.SUCCESS to invoice, print?.data?.status to print?.data?.terminalReference)
        // An invoice that no payment produced is rejected with INVALID_REQUEST.
        assertEquals(ErrorCode.INVALID_REQUEST, run(CommandType.VOID, buildJsonObject { put("transaction_id", "999999") })?.error?.code)
    }

    @Test
    fun settlementTotalsTheBatch() {
        pay(150_000)
        pay(50_000)
        val settled = run(CommandType.SETTLE, buildJsonObject { })
        // The batch holds 150_000 + 50_000, so settlement reports 200_000.0.
        assertEquals(Status.SUCCESS to 200_000.0, settled?.data?.status to settled?.data?.amount)
        // The first settlement emptied the batch, so a second finds nothing and answers
        // DATA_NOT_FOUND.
        assertEquals(ErrorCode.DATA_NOT_FOUND, run(CommandType.SETTLE, buildJsonObject { })?.error?.code)
    }

    @Test
    fun declinedSaleIsMappedByTheAtomErrorTable() {
        // A 100_000 limit is below the 150_000 sale, so the Atom app declines it.
        AtomAppStandIn.cardLimit = 100_000
        val result = pay(150_000)
        assertEquals(ErrorCode.DECLINED_BY_ISSUER, result?.error?.code)
        // A decline sets the error code and still returns data, with status FAILED.
        assertEquals(Status.FAILED, result?.data?.status)
    }
}
