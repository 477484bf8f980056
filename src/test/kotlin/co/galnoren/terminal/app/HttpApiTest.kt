/*
 * Tests the gateway's HTTP command routes end to end. Each test starts the server itself: through
 * startServer, or in the boot test through the boot receiver. It sends JSON with java.net.http to
 * /commands/<route> on port 8189 and reads single fields of the JSON answer. The BRI terminal and
 * the backend are started before each test. After it they are stopped, together with the server
 * and the H2H loop. Answers from one call feed later calls in the same test, such as the
 * terminal_reference that cancel and receipt take from a pay.
 */
package co.galnoren.terminal.app

import android.content.Intent
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.receiver.AutoStartReceiver
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.storage.AndroidAppDataStore
import co.galnoren.terminal.app.storage.AppDataStoreKey
import co.galnoren.terminal.app.storage.appDataStore
import co.galnoren.terminal.app.util.registerDevices
import co.galnoren.terminal.bri.TerminalBRI
import co.galnoren.terminal.bri.data.BRIAction
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice
import co.galnoren.terminal.standins.BackendStandIn
import co.galnoren.terminal.standins.BriTerminalStandIn
import co.galnoren.terminal.ntt.TerminalNTT
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The POS clients' HTTP API on port 8189, over real HTTP, with a BRI terminal stand-in registered on this machine. */
@RunWith(RobolectricTestRunner::class)
class HttpApiTest {
    private val terminal = BriTerminalStandIn()
    private val client = HttpClient.newHttpClient()
    /**
     * The device every BRI request names by terminal_id; startServer registers it and the busy
     * test locks it.
     */
    private val device = TerminalDevice("BRI-TID-01", "127.0.0.1", true)

    @Before
    fun start() {
        terminal.start()
        BackendStandIn.start(apiKey = "key")
    }

    @After
    fun stop() {
        runBlocking { Server.stop() }
        TerminalH2H.stop()
        BackendStandIn.stop()
        terminal.stop()
    }

    private fun startServer() {
        TerminalApp.initialize(RuntimeEnvironment.getApplication(), "key", TerminalMode.INTEGRATION)
        TerminalH2H.addProvider(TerminalBRI)
        registerDevices(listOf(device), false)
        runBlocking { Server.runServer() }
    }

    /**
     * Because key comes before the vararg, a call that passes extra headers must also pass the
     * key, as "key". Headers given replace the default array whole, so calls that add simulation
     * repeat provider to BRI.
     */
    private fun post(route: String, body: String, key: String = "key", vararg headers: Pair<String, String> = arrayOf("provider" to "BRI")): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:8189/commands/$route"))
            .header("X-API-KEY", key)
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        return client.send(request, HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Null when the answer has no such field. Primitives come back as their content, so a number
     * reads as a string: a request_amount of 500 comes back as "500.0".
     */
    private fun HttpResponse<String>.field(name: String) = xenJson.parseToJsonElement(body()).jsonObject[name]?.jsonPrimitive?.content

    private fun pay(orderId: String, amount: Int = 15000, method: String = "INSERT_CARD") =
        post("pay", """{"order_id":"$orderId","terminal_id":"BRI-TID-01","payment_method":"$method","request_amount":$amount}""")

    @Test
    fun payAnswersTheTerminalsResult() {
        startServer()
        val paid = pay("order-1")
        assertEquals(200, paid.statusCode())
        assertEquals("order-1", paid.field("order_id"))
        assertEquals("SUCCESS", paid.field("status"))
        // With the simulation header the reference is built from the terminal and order ids, here
        // SIM-BRI-TID-01-order-sim.
        val simulated = post("pay", """{"order_id":"order-sim","terminal_id":"BRI-TID-01","payment_method":"INSERT_CARD","request_amount":500}""", "key", "provider" to "BRI", "simulation" to "true")
        assertEquals("SIM-BRI-TID-01-order-sim", simulated.field("terminal_reference"))
        assertEquals("500.0", simulated.field("amount"))
    }

    @Test
    fun cancelVoidsThePaymentByItsReference() {
        startServer()
        // Cancel voids this payment by the reference read from the pay answer.
        val reference = pay("order-2").field("terminal_reference")
        val cancelled = post("cancel", """{"terminal_id":"BRI-TID-01","terminal_reference":"$reference","payment_method":"INSERT_CARD"}""")
        assertEquals(200, cancelled.statusCode())
        assertEquals("SUCCESS", cancelled.field("status"))
    }

    @Test
    fun receiptReprintsThePayment() {
        startServer()
        val reference = pay("order-3").field("terminal_reference")
        val receipt = post("receipt", """{"terminal_id":"BRI-TID-01","terminal_reference":"$reference","payment_method":"INSERT_CARD"}""")
        assertEquals("order-3", receipt.field("order_id"))
    }

    @Test
    fun settlementClosesTheBatch() {
        startServer()
        pay("order-4")
        assertEquals("SUCCESS", post("settlement", """{"terminal_id":"BRI-TID-01"}""").field("status"))
    }

    @Test
    fun historiesListThePaymentsByStatusAndTime() {
        startServer()
        pay("order-5")
        pay("order-6", amount = 200_000_000)
        val from = LocalDateTime.now().minusHours(1).withNano(0)
        val to = LocalDateTime.now().plusHours(1).withNano(0)
        // Posts a PAY history query for the given statuses and maps the answer array to its order
        // ids. range is an optional JSON fragment starting with a comma, spliced in before the
        // closing brace.
        fun orders(statuses: String, range: String = "") = xenJson.parseToJsonElement(
            post("histories", """{"commands":["PAY"],"statuses":$statuses$range}""").body(),
        ).jsonArray.map { it.jsonObject["order_id"]?.jsonPrimitive?.content }
        assertTrue("order-5" in orders("""["SUCCESS"]"""))
        assertTrue("order-5" !in orders("""["FAILED"]"""))
        // The window runs from an hour before now to an hour after, so it holds order-5.
        assertTrue("order-5" in orders("""["SUCCESS"]""", ""","from":"$from+00:00","to":"$to+00:00""""))
        // With only an end that lies an hour in the past, no payment of this test falls in range
        // and the answer is an empty array.
        assertEquals(JsonArray(emptyList()), xenJson.parseToJsonElement(post("histories", """{"commands":["PAY"],"to":"$from+00:00"}""").body()))
    }

    @Test
    fun badRequestsAreAnsweredWithTheirErrors() {
        startServer()
        val wrongKey = post("pay", "{}", key = "wrong")
        assertEquals(401, wrongKey.statusCode())
        assertEquals("AUTHENTICATION_FAILED", wrongKey.field("error_code"))
        assertEquals("Body is empty", post("pay", "").field("message"))
        assertTrue(post("pay", "{not json").field("message")!!.startsWith("Parse Error"))
        val order = """{"order_id":"order-7","terminal_id":"BRI-TID-01","payment_method":"INSERT_CARD","request_amount":100}"""
        assertEquals("UNSUPPORTED", post("pay", order, "key", "provider" to "ACME").field("error_code"))
        // Takes a settlement lock on the device directly, so the next pay meets a busy terminal
        // and is refused with TERMINAL_BUSY.
        runBlocking { TerminalBRI.lock(device, BRIAction.Settlement()) }
        assertEquals("TERMINAL_BUSY", pay("order-8").field("error_code"))
    }

    @Test
    fun aClientThatGoesAwayReleasesItsTerminal() {
        // An NTT terminal that reads the request and never answers, until the gateway hangs up.
        val silent = ServerSocket(8020, 50, InetAddress.getByName("127.0.0.1"))
        // Counted down once the terminal has read the request line, so the test knows the pay
        // reached the terminal before it drops the client.
        val received = CountDownLatch(1)
        val terminal = thread(isDaemon = true) {
            // After the first line it blocks on read until the gateway closes the connection.
            // runCatching also absorbs the failure if silent is closed while accept still waits.
            runCatching { silent.accept().use { it.getInputStream().bufferedReader().readLine(); received.countDown(); it.getInputStream().read() } }
        }
        val ntt = TerminalDevice("NTT-TID-01", "127.0.0.1", true)
        val body = """{"order_id":"order-10","terminal_id":"NTT-TID-01","payment_method":"CARD","request_amount":100}"""
        try {
            TerminalApp.initialize(RuntimeEnvironment.getApplication(), "key", TerminalMode.INTEGRATION)
            TerminalH2H.addProvider(TerminalNTT)
            registerDevices(listOf(ntt), false)
            runBlocking { Server.runServer() }
            Socket("127.0.0.1", 8189).use {
                // A raw socket lets the client go away mid request: leaving use closes it while
                // the gateway still waits on the terminal. Content-Length uses the char count,
                // which equals the byte count for this ASCII body.
                it.getOutputStream().write("POST /commands/pay HTTP/1.1\r\nHost: 127.0.0.1\r\nX-API-KEY: key\r\nprovider: NTT\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
                assertTrue(received.await(15, TimeUnit.SECONDS))
            }
            // The gateway hangs up on the terminal and frees it: the next pay is tried, not refused as busy.
            terminal.join(15_000)
        } finally {
            // Once the listener is closed, a later connect to the NTT terminal on 8020 is refused.
            silent.close()
        }
        val end = System.currentTimeMillis() + 15_000
        // The release can come after the hang-up, so the lock is polled for up to 15 seconds.
        while (TerminalNTT.isLocked(ntt) && System.currentTimeMillis() < end) Thread.sleep(100)
        // With the terminal gone, a pay that is let through fails with FAILED_TO_CONNECT; a lock
        // left behind would give TERMINAL_BUSY instead.
        assertEquals("FAILED_TO_CONNECT", post("pay", body.replace("order-10", "order-11"), "key", "provider" to "NTT").field("error_code"))
    }

    @Test
    fun bootStartsTheServerFromTheSavedConfig() {
        // The config the receiver reads on boot: the test key, client to client mode and the BRI
        // device.
        val config = SettingsConfig(testApiKey = "key", connectionMode = co.galnoren.terminal.app.data.ConnectionMode.CLIENT_TO_CLIENT, devices = listOf(device))
        AndroidAppDataStore.createDataStore(RuntimeEnvironment.getApplication())
        runBlocking {
            appDataStore.put(AppDataStoreKey.CONFIG, xenJson.encodeToString(SettingsConfig.serializer(), config))
            appDataStore.put(AppDataStoreKey.TEST_MODE, true)
        }
        TerminalH2H.addProvider(TerminalBRI)
        // Delivers the boot broadcast straight to the receiver; the test itself starts no server.
        AutoStartReceiver().onReceive(RuntimeEnvironment.getApplication(), Intent(Intent.ACTION_BOOT_COMPLETED))
        // The server says it runs before Netty has bound the port.
        val end = System.currentTimeMillis() + 20_000
        // Polls by opening and closing a connection to 8189 until one succeeds or 20 seconds pass.
        while (System.currentTimeMillis() < end && runCatching { java.net.Socket("127.0.0.1", 8189).close() }.isFailure) Thread.sleep(100)
        assertEquals("order-9", pay("order-9").field("order_id"))
    }
}
