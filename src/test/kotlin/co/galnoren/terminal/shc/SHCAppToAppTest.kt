/*
 * Runs SHC PAY, VOID, SETTLE and PRINT_RECEIPT commands through TerminalSHC.toActionPayload and
 * execute, inside appToApp with SHCAppStandIn. Launcher opens the SHC app through the package
 * manager's launch intent, and results come back into ResultActivity. Before each test TerminalApp
 * is initialized with client-key and BackendStandIn is started with the same key so callbacks
 * sync; the SHC app is installed and its card limit set to 100000, and @After stops the backend.
 */
package co.galnoren.terminal.shc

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
import co.galnoren.terminal.shc.activity.ResultActivity
import co.galnoren.terminal.standins.SHCAppStandIn
import co.galnoren.terminal.standins.BackendStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * SHC through TerminalSHC, with the launcher app/handler/SHCAppLauncher would be with the app in
 * the foreground (PendingTransactionTest runs the app's own launchers).
 */
@RunWith(RobolectricTestRunner::class)
class SHCAppToAppTest {
    /**
     * The app's own package and ResultActivity are what SHCProviderAppLauncher is given.
     */
    class Launcher(private val app: Application) : SHCProviderAppLauncher(app.packageName, ResultActivity::class.java.name) {
        override suspend fun launchApp(device: TerminalDevice, packageName: String, builder: Intent.() -> Intent): Boolean {
            // Without a launch intent for the package nothing is started and false is returned.
            val launchIntent = app.packageManager.getLaunchIntentForPackage(packageName) ?: return false
            // The caller's builder fills in the launch intent before it is started.
            app.startActivity(launchIntent.builder())
            return true
        }

        /**
         * The app counts as available exactly when the package manager has a launch intent for it.
         */
        override fun isProviderAppAvailable(packageName: String) =
            app.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    private val device = TerminalDevice.create("EDC-1", "127.0.0.1", "SHC")

    @Before
    fun initialize() {
        val app = RuntimeEnvironment.getApplication()
        TerminalApp.initialize(app, "client-key", TerminalMode.INTEGRATION)
        BackendStandIn.start(apiKey = "client-key")
        // Set before each test, since one test below clears it.
        TerminalSHC.providerAppLauncher = Launcher(app)
        SHCAppStandIn.install(app)
        // Reset each time because a test lowers the limit.
        SHCAppStandIn.cardLimit = 100_000.0
    }

    @After
    fun stop() = BackendStandIn.stop()

    /**
     * Builds the command, turns it into its action payload and executes it on the device inside
     * appToApp.
     */
    private fun run(type: CommandType, payload: JsonObject): Result<TerminalResult>? {
        val command = command(type, payload)
        val action = TerminalSHC.toActionPayload(command, command.data)
        return appToApp(SHCAppStandIn, device) { TerminalSHC.execute(action, command, device, false) }
    }

    /**
     * A PAY with one payment method.
     */
    private fun pay(amount: Double, method: String) = run(CommandType.PAY, buildJsonObject {
        put("request_amount", amount)
        putJsonArray("payment_methods") { add(method) }
    })

    @Test
    fun payGoesToTheSHCAppAndComesBackApproved() {
        val result = pay(12.5, "CARD")
        assertEquals(null, result?.error)
        // The whole result is fixed: order ORD-1, the SHC app's TID, reference 000001, currency
        // MYR and status SUCCESS.
        assertEquals(TerminalResult("ORD-1", SHCAppStandIn.TID, "000001", "CARD", 12.5, "MYR", null, Status.SUCCESS), result?.data)
        // The synced callback carries command_id "7".
        assertEquals("7", BackendStandIn.synced.first { it.path == "callbacks" }.payload?.jsonObject?.get("command_id")?.jsonPrimitive?.content)
    }

    @Test
    fun voidTakesTheInvoiceForCardAndTheRefIdForEWallet() {
        val card = pay(20.0, "CARD")?.data?.terminalReference
        val wallet = pay(30.0, "QR_BOOST")?.data
        assertEquals("QR_BOOST", wallet?.paymentMethod)
        // A card void passes the card sale's terminalReference with payment_method "1".
        val cardVoid = run(CommandType.VOID, buildJsonObject { put("transaction_id", card); put("payment_method", "1") })
        // The void comes back with the original sale's amount, 20.0.
        assertEquals(Status.SUCCESS to 20.0, cardVoid?.data?.status to cardVoid?.data?.amount)
        // A wallet void passes the wallet sale's terminalReference with payment_method "7".
        val walletVoid = run(CommandType.VOID, buildJsonObject { put("transaction_id", wallet?.terminalReference); put("payment_method", "7") })
        assertEquals(Status.SUCCESS to 30.0, walletVoid?.data?.status to walletVoid?.data?.amount)
    }

    @Test
    fun settlementComesBackFromTheSettlementMap() {
        pay(20.0, "CARD")
        pay(5.25, "CARD")
        val settled = run(CommandType.SETTLE, buildJsonObject { })
        // The settled total is the sum of the two sales, 20.0 + 5.25 = 25.25.
        assertEquals(Status.SUCCESS to 25.25, settled?.data?.status to settled?.data?.amount)
    }

    @Test
    fun declinedSaleAndReceiptPrintingFail() {
        // A limit of 10.0 is below the 12.5 sale, so the card sale is declined.
        SHCAppStandIn.cardLimit = 10.0
        assertEquals(ErrorCode.TRANSACTION_FAILED, pay(12.5, "CARD")?.error?.code)
        // Receipt printing is refused as UNSUPPORTED.
        assertEquals(ErrorCode.UNSUPPORTED, run(CommandType.PRINT_RECEIPT, buildJsonObject { put("transaction_id", "000001") })?.error?.code)
    }

    @Test
    fun aCardSaleWithoutTheSHCAppIsReportedAsCard() {
        // With no launcher the card sale is still expected to report CARD as its method.
        TerminalSHC.providerAppLauncher = null
        assertEquals("CARD", pay(12.5, "CARD")?.data?.paymentMethod)
    }

    @Test
    fun pingCountsTheSHCAppReachableOnlyWhenItAnswers() {
        assertTrue(appToApp(SHCAppStandIn, device) { TerminalSHC.ping(device) })
        // Outside appToApp nothing answers, so ping reports the SHC app unreachable.
        assertFalse(runBlocking { TerminalSHC.ping(device) })
    }
}
