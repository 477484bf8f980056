/*
 * Exercises the transaction store and the core helpers around it, in a Robolectric application set
 * up by TerminalApp.initialize before each test. Rows go in through database.push, with a
 * TestPayment for the action data and a TestOperation that turns a stored answer back into a
 * TerminalResult, and come out through select and transactionRecords. Other tests build a
 * DatabaseHandler with no database, upgrade a version 4 SQLite file, drive apiClient and
 * InternalNetworkService against raw sockets, and check how connectWithMutex and ActionJob order
 * their work. Tests that share TerminalApp.terminal.database each push under their own terminal
 * id.
 */
package co.galnoren.terminal.core

import android.database.sqlite.SQLiteDatabase
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import co.galnoren.terminal.core.data.Action
import co.galnoren.terminal.core.data.GenericPaymentMethod
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.data.Service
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
import co.galnoren.terminal.core.di.appModule
import co.galnoren.terminal.core.di.getSecurity
import co.galnoren.terminal.core.service.InternalNetworkService
import co.galnoren.terminal.core.service.TerminalCommunicationService
import co.galnoren.terminal.core.storage.DatabaseHandler
import co.galnoren.terminal.core.util.ActionJob
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.standins.BackendStandIn
import io.ktor.client.request.get
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The transaction store as TerminalApp sets it up: SQLite through AndroidSqliteDriver, rows encrypted,
 * synced to the backend; and the core's jobs and terminal connections.
 */
@RunWith(RobolectricTestRunner::class)
class TransactionStoreTest {
    /**
     * Their names are the action strings that select filters on, such as "SALE" and "VOID".
     */
    enum class TestAction : TerminalAction { SALE, VOID }

    /**
     * Every payment is 1500.0 by CARD, so rows pushed with it differ only by order id and action.
     */
    class TestPayment(private val orderId: String, private val action: TestAction) : Action() {
        override fun getTransactionAmount(data: Map<String, JsonElement>) = 1500.0
        override fun getTransactionOrderID(data: Map<String, JsonElement>) = orderId
        override fun getPaymentMethod(data: Map<String, JsonElement>) = "CARD"
        override fun getServicePaymentMethod(data: Map<String, JsonElement>) = "CARD"
        override fun getTerminalAction(data: Map<String, JsonElement>) = action
    }

    /** Reads back what a terminal answered: {"order_id", "status"}; a service type syncs the answer as that service. */
    class TestOperation(private val serviceType: String? = null) : TerminalOperation(TerminalProvider("TEST", "IDR", listOf(1)), true) {
        /**
         * With no Bluetooth or communication service, nothing here reaches a device; the store is
         * fed answers directly.
         */
        override val bluetooth: BluetoothService? = null
        override val communicationService: TerminalCommunicationService? = null
        /**
         * Without a service type there is no service payload; with one, the terminal's answer
         * itself is paired with that type, as the CALLBACK push below relies on.
         */
        override fun toServicePayload(request: JsonElement, json: JsonObject, transactions: Transactions) =
            Pair<String?, JsonElement?>(serviceType, serviceType?.let { json })
        override fun onVoid(command: Command, data: VoidPayload): Action? = null
        override fun onPay(command: Command, data: PayPayload): Action? = null
        override fun onSettlement(command: Command, data: SettlementPayload): Action? = null
        override fun onPrintReceipt(command: Command, data: PrintReceiptPayload): Action? = null
        override suspend fun onRefresh(payload: Action, device: TerminalDevice?, paymentRequestId: String?, isSimulation: Boolean?) = null
        override fun toResult(terminalDevice: TerminalDevice, json: JsonElement?) =
            Result.Success(toTerminalResult(terminalDevice, json))
        /**
         * The device id is copied over the decoded result, so records read back carry the terminal
         * id they were pushed with, e.g. TID-1.
         */
        override fun toTerminalResult(terminalDevice: TerminalDevice, json: JsonElement?) =
            json?.let { xenJson.decodeFromJsonElement(TerminalResult.serializer(), it).copy(terminalId = terminalDevice.id) }
        /**
         * Every command type maps to both test actions.
         */
        override fun toActions(commandType: CommandType?): List<TerminalAction> = TestAction.entries
        override fun prepareRequestPayload(payload: Action) = payload.data
        /**
         * Because json is non-null here, the let always runs; a decode failure throws rather than
         * reaching the !!.
         */
        override fun transformJsonToResult(json: JsonElement) = toTerminalResult(TerminalDevice.create("", "", "TEST"), json)!!
        override fun terminalID(data: JsonElement?): String? = null
        /**
         * Always reports the terminal as reachable.
         */
        override suspend fun ping(device: TerminalDevice?) = true
        override fun createOrderID() = "order"
        override fun toPaymentMethod(value: String): GenericPaymentMethod? = null
    }

    @Before
    fun initialize() {
        // The key matches the one BackendStandIn is started with below, so syncs to it are
        // accepted.
        TerminalApp.initialize(RuntimeEnvironment.getApplication(), "client-key", TerminalMode.INTEGRATION)
    }

    /**
     * The smallest JSON that toTerminalResult decodes into a TerminalResult.
     */
    private fun answer(orderId: String, status: String) =
        buildJsonObject { put("order_id", orderId); put("status", status) }

    @Test
    fun pushedRowsAreStoredEncryptedAndQueriedByStatusActionAndTime() = runBlocking {
        val operation = TestOperation()
        val database = TerminalApp.terminal.database
        // Three rows: order-1 is a successful SALE, order-2 a failed SALE and order-3 a successful
        // VOID.
        database.push(operation, "TID-1", "order-1", null, Result.Success(answer("order-1", "SUCCESS")), TestPayment("order-1", TestAction.SALE))
        database.push(operation, "TID-1", "order-2", null, Result.Success(answer("order-2", "FAILED")), TestPayment("order-2", TestAction.SALE))
        database.push(operation, "TID-1", "order-3", null, Result.Success(answer("order-3", "SUCCESS")), TestPayment("order-3", TestAction.VOID))

        // With null bounds there is no time filter, so all three rows match.
        val stored = database.select(null, null, listOf("SUCCESS", "FAILED"), listOf("SALE", "VOID")).orEmpty()
        assertEquals(3, stored.size)
        // Payloads are stored encrypted, so no plaintext order id may show in response_payload.
        assertFalse(stored.any { it.response_payload.contains("order-") })
        assertEquals("TEST", stored.first().provider)

        // With no status list, only SUCCESS rows are expected: order-2 failed and order-3 is a
        // VOID, which leaves order-1.
        val sales = operation.transactionRecords(listOf(TestAction.SALE))
        assertEquals(listOf("order-1"), sales?.map { it.orderId })
        assertEquals("TID-1", sales?.single()?.terminalId)
        assertEquals(listOf("order-2"), operation.transactionRecords(listOf(TestAction.SALE), listOf(Status.FAILED))?.map { it.orderId })
        // Both actions bring in order-3; order-2 still stays out as FAILED.
        assertEquals(setOf("order-1", "order-3"), operation.transactionRecords(TestAction.entries)?.map { it.orderId }?.toSet())

        // Instant.toString ends in fractional seconds and Z; the first 19 characters keep the date
        // and time to the second, and Z is appended again below, so a time part of
        // 10:15:30.123456Z becomes 10:15:30Z.
        val hourAgo = Instant.now().minusSeconds(3600).toString().substring(0, 19)
        val hourAhead = Instant.now().plusSeconds(3600).toString().substring(0, 19)
        // The two-hour window holds both successful rows just pushed.
        assertEquals(2, operation.transactionRecords(TestAction.entries, from = "${hourAgo}Z", to = "${hourAhead}Z")?.size)
        // An upper bound an hour in the past excludes every row pushed moments ago.
        assertTrue(operation.transactionRecords(TestAction.entries, to = "${hourAgo}Z")!!.isEmpty())
    }

    @Test
    fun rowsDecryptOnlyWithTheStoreKey() {
        // The row is picked by tid, since other tests push into the same store.
        val row = TerminalApp.terminal.database.also {
            runBlocking {
                it.push(TestOperation(), "TID-2", "order-9", null, Result.Success(answer("order-9", "SUCCESS")), TestPayment("order-9", TestAction.SALE))
            }
        }.select(null, null, listOf("SUCCESS"), listOf("SALE")).orEmpty().first { it.tid == "TID-2" }
        // The payload decrypts with BuildKonfig.new_encryption_key back to the exact answer
        // pushed.
        val decrypted = getSecurity(BuildKonfig.new_encryption_key).decrypt(row.response_payload)
        assertEquals(answer("order-9", "SUCCESS"), xenJson.parseToJsonElement(decrypted.data!!))
        // A different key gives an ENCRYPTION_FAILED error in the result instead of throwing.
        assertEquals(
            co.galnoren.terminal.core.data.ErrorCode.ENCRYPTION_FAILED,
            getSecurity("another key").decrypt(row.response_payload).error?.code,
        )
    }

    @Test
    fun aResultThatCannotBeStoredFailsThePush() {
        // A bare JSON string is not the object TerminalResult decodes from, so the push is
        // expected to throw, and runCatching records the failure.
        val unreadable = Result.Success<JsonElement?>(JsonPrimitive("unreadable"))
        assertTrue(runCatching { runBlocking { TerminalApp.terminal.database.push(TestOperation(), "TID-3", "order-3", null, unreadable, TestPayment("order-3", TestAction.SALE)) } }.isFailure)
    }

    @Test
    fun withoutADatabaseUnsyncedRowsStayAndSearchesKeepTheirFilters() {
        // The null database argument leaves the handler working without SQLite, and the backend
        // address on port 1 is not expected to answer.
        val memory = DatabaseHandler(InternalNetworkService("http://127.0.0.1:1/"), null, getSecurity("key"))
        // Rows order-0 to order-2 get time 1000 plus their flag and a sync flag equal to it; only
        // flag 2 rows are removed by deleteSyncedTransactions below.
        listOf(0L, 1L, 2L).forEach { flag ->
            memory.insertTransactions("SALE-$flag", "$flag", "order-$flag", null, "SALE", "", "", "TID-3", "SUCCESS", 1000L + flag, flag, null, "TEST")
        }
        memory.insertTransactions("VOID-9", "9", "order-9", null, "VOID", "", "", "TID-3", "FAILED", 5000L, 2L, null, "TEST")
        // A from and to of 1001 are both inclusive, so only order-1 is found.
        assertEquals(listOf("order-1"), memory.select(1001L, 1001L, listOf("SUCCESS"), listOf("SALE"))?.map { it.orderId })
        // order-9 is the only FAILED row, whatever the action list.
        assertEquals(listOf("order-9"), memory.select(null, null, listOf("FAILED"), listOf("SALE", "VOID"))?.map { it.orderId })

        // Deletes the flag 2 rows, order-2 and order-9, and keeps flags 0 and 1.
        memory.deleteSyncedTransactions()
        assertEquals(setOf("order-0", "order-1"), memory.select(null, null, listOf("SUCCESS", "FAILED"), listOf("SALE", "VOID"))?.map { it.orderId }?.toSet())
    }

    @Test
    fun aVersion4StoreIsUpgradedWithTheServiceSyncColumns() {
        val context = RuntimeEnvironment.getApplication()
        // A bare table with no sync columns, marked as version 4; use closes the file before the
        // driver opens it.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v4.db").apply { parentFile?.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE Service(transaction_id TEXT PRIMARY KEY NOT NULL, service_payload TEXT, service_type TEXT)")
            it.version = 4
        }
        // Opening through AndroidSqliteDriver with Database.Schema upgrades the file from version
        // 4.
        val upgraded = Database(AndroidSqliteDriver(Database.Schema, context, "v4.db"))
        // This five-value insert only succeeds if the upgrade added the sync columns; sync_flag
        // reads back as 0.
        upgraded.serviceQueries.insert(Service("SALE-1", "payload", "PAYMENT", 0L, null))
        assertEquals(0L, upgraded.serviceQueries.selectById("SALE-1").executeAsOne().sync_flag)
    }

    @Test
    fun aPushThatWaitsForItsRowReturnsWhileTheBackendIsDown() = runBlocking {
        // BackendStandIn is not started here, so this push, with a service type and a command id,
        // must return within 10 s instead of waiting for its row to sync.
        withTimeout(10_000) {
            TerminalApp.terminal.database.push(TestOperation("CALLBACK"), "TID-4", "order-4", "ComID_4", Result.Success(answer("order-4", "SUCCESS")), TestPayment("order-4", TestAction.SALE))
        }
    }

    @Test
    fun aRowStillBeingSentIsNotSentAgainByALaterPush() = runBlocking {
        val database = TerminalApp.terminal.database
        // The backend is down at first, so the first row's sender keeps retrying while the second push syncs.
        database.push(TestOperation(), "TID-5", "order-5a", null, Result.Success(answer("order-5a", "SUCCESS")), TestPayment("order-5a", TestAction.SALE))
        // Gives the first push's sender time to start retrying before the second push.
        delay(200)
        database.push(TestOperation(), "TID-5", "order-5b", null, Result.Success(answer("order-5b", "SUCCESS")), TestPayment("order-5b", TestAction.SALE))
        // Started with the app's key, so both TID-5 rows can now sync.
        BackendStandIn.start(apiKey = "client-key")
        try {
            // Waits until both TID-5 rows have synced, at most 10 s.
            withTimeout(10_000) { while (BackendStandIn.synced.count { it.terminalId == "TID-5" } < 2) delay(100) }
            // A still-retrying first sender gets 1.5 s more to send its row again if it would.
            delay(1500)
            // order-5a must have reached the backend exactly once.
            assertEquals(1, BackendStandIn.received.count { it.payload == answer("order-5a", "SUCCESS") })
        } finally {
            BackendStandIn.stop()
        }
    }

    @Test
    fun apiClientsKeepTheirTimeoutAndAPostIsNotSentTwice() {
        // A bound socket that never accepts: the connection sits in the backlog and no reply ever
        // comes.
        ServerSocket(0).use { silent ->
            val started = System.nanoTime()
            // The request from apiClient(1) is expected to fail.
            assertTrue(runCatching { runBlocking { appModule.apiClient(1).get("http://127.0.0.1:${silent.localPort}/") } }.isFailure)
            // It must fail within 5 s (5_000_000_000 ns), showing the client's timeout is applied.
            assertTrue(System.nanoTime() - started < 5_000_000_000)
        }
        // A backend that takes the request and drops the connection without answering
        ServerSocket(0).use { dropping ->
            val requests = AtomicInteger()
            // Counts each accepted connection, reads the request once and closes without a reply;
            // the loop ends when accept throws after use closes the server socket.
            thread {
                while (true) {
                    val socket = runCatching { dropping.accept() }.getOrNull() ?: break
                    requests.incrementAndGet()
                    socket.getInputStream().read(ByteArray(65536))
                    socket.close()
                }
            }
            val backend = InternalNetworkService("http://127.0.0.1:${dropping.localPort}/")
            // The POST from transactions is expected to fail on the dropped connection.
            assertTrue(runCatching { runBlocking { backend.transactions("TID-6", answer("order-6", "SUCCESS")) } }.isFailure)
            // One connection means the POST was not retried.
            assertEquals(1, requests.get())
        }
    }

    @Test
    fun connectsToOneTerminalRunOneAtATime() = runBlocking {
        // One gate for each of the three connects; each connect holds until its gate completes.
        val gates = List(3) { CompletableDeferred<Unit>() }
        var running = 0
        var most = 0
        val service = object : TerminalCommunicationService() {
            override suspend fun connect(device: TerminalDevice, port: Int, payload: Map<String, JsonElement>?): Result<JsonElement> {
                // running counts connects in progress at once and most keeps the peak.
                most = maxOf(most, ++running)
                gates[payload!!.getValue("n").jsonPrimitive.int].await()
                running--
                return Result.Success(JsonPrimitive("done"))
            }
        }
        val device = TerminalDevice.create("TID-7", "127.0.0.1", "TEST")
        // All three calls use the same device, so connectWithMutex must let only one into connect
        // at a time.
        fun connect(n: Int) = async { service.connectWithMutex(device, 1, mapOf("n" to JsonPrimitive(n))) }
        val first = connect(0)
        // Lets the first connect start and block on gate 0 before the second is launched.
        yield()
        val second = connect(1)
        yield()
        // Releasing gate 0 ends the first connect while the second is waiting; the third is
        // launched after.
        gates[0].complete(Unit)
        first.await()
        val third = connect(2)
        yield()
        gates[1].complete(Unit)
        gates[2].complete(Unit)
        // The queued second and third connects still complete once their gates open.
        assertEquals(listOf("done", "done"), listOf(second.await(), third.await()).map { it.data?.jsonPrimitive?.content })
        // A peak of 1 shows no two connects to the terminal overlapped.
        assertEquals(1, most)
    }

    @Test
    fun aRefreshThatFindsTheResultEndsTheJobOnce() = runBlocking {
        val calls = CopyOnWriteArrayList<String>()
        // onRefresh returning false; the block records "run" and then waits until it is cancelled.
        val job = ActionJob(onCancel = { calls += "cancel" }, onCompleted = { calls += "completed" }, onRefresh = { false }) {
            calls += "run"
            awaitCancellation()
        }
        delay(300)
        // The refresh is expected to cancel the running block and complete the job.
        job.refresh()
        delay(1000)
        // Sorted because callback order is not checked; each must appear exactly once.
        assertEquals(listOf("cancel", "completed", "run"), calls.sorted())
        assertFalse(job.isActive())
    }
}
