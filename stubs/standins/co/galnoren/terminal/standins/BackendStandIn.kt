package co.galnoren.terminal.standins

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Stand-in for the cloud backend that hands commands to the gateway and takes back what the
 * terminals did (core/service/InternalNetworkService.kt is the client, core/storage/DatabaseHandler.kt
 * the syncing side). It serves, on this machine only:
 * - GET commands?terminal_ids=…: the commands queued (by a test through [queue], or by the operator
 *   through POST commands) for those terminals; each queued command is handed out once.
 * - POST transactions/verify: SUCCESS for a known terminal id; a wrong X-API-Key gives 401.
 * - POST transactions, transactions/void, callbacks, logs: recorded in [synced]; a payload already
 *   recorded under the same path answers DUPLICATED_ERROR.
 * - POST simulation: a simulated payment made from the request (SUCCESS for a positive amount);
 *   one without an amount asks for an earlier simulated payment of that order (404 if none).
 * - POST versions/check: current_version against the latest version given to [start]
 *   (an older major version must update); an update names its download_url and release_notes.
 * - GET downloads/{file}: the update package, bytes made from the file name.
 * - GET healthcheck/liveness.
 * Every path but versions/check, downloads and healthcheck/liveness wants the X-API-Key given to [start].
 */
object BackendStandIn {
    data class Synced(val path: String, val terminalId: String?, val payload: JsonElement?)

    private val json = Json { ignoreUnknownKeys = true }
    private var server: EmbeddedServer<*, *>? = null
    private var apiKey = ""
    private var latestVersion = ""
    private val queued = mutableListOf<JsonObject>()
    private val simulated = java.util.concurrent.ConcurrentHashMap<String, JsonObject>()
    private val nextCommandId = AtomicLong(1)

    /** What the gateway synced back, in arrival order. */
    val synced = CopyOnWriteArrayList<Synced>()

    /** Every sync request, in arrival order, the repeated ones too. */
    val received = CopyOnWriteArrayList<Synced>()

    fun start(port: Int = 8190, apiKey: String, latestVersion: String = "1.0.0", wait: Boolean = false) {
        this.apiKey = apiKey
        this.latestVersion = latestVersion
        server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
            routing {
                get("/commands") {
                    if (!authorized()) return@get
                    val tids = call.request.queryParameters.getAll("terminal_ids").orEmpty()
                    val commands = synchronized(queued) {
                        queued.filter { it["terminal_id"]?.jsonPrimitive?.content in tids }
                            .also { queued.removeAll(it) }
                    }
                    respond(JsonArray(commands))
                }
                post("/commands") {
                    if (!authorized()) return@post
                    respond(queue(call.receiveText()))
                }
                post("/transactions/verify") {
                    if (!authorized()) return@post
                    val known = !body()["terminal_id"]?.jsonPrimitive?.content.isNullOrBlank()
                    respond(buildJsonObject {
                        put("code", if (known) "SUCCESS" else "INVALID_REQUEST")
                        put("message", if (known) "Verified" else "Terminal id missing")
                    })
                }
                listOf("transactions", "transactions/void", "callbacks", "logs").forEach { path ->
                    post("/$path") {
                        if (!authorized()) return@post
                        val body = body()
                        val record = Synced(path, body["terminal_id"]?.jsonPrimitive?.content, body["payload"])
                        received.add(record)
                        val duplicated = record in synced
                        if (!duplicated) synced.add(record)
                        respond(buildJsonObject { put("code", if (duplicated) "DUPLICATED_ERROR" else "SUCCESS") })
                    }
                }
                post("/simulation") {
                    if (!authorized()) return@post
                    val request = body()
                    val amount = request["amount"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                    val orderId = request["order_id"]?.jsonPrimitive?.content.orEmpty()
                    if (amount == 0.0) {
                        simulated[orderId]?.let { respond(it) } ?: call.respondText("", status = HttpStatusCode.NotFound)
                        return@post
                    }
                    respond(buildJsonObject {
                        request["order_id"]?.let { put("order_id", it) }
                        request["terminal_id"]?.let { put("terminal_id", it) }
                        put("terminal_reference", "SIM-${request["terminal_id"]?.jsonPrimitive?.content}-${request["order_id"]?.jsonPrimitive?.content}")
                        request["payment_method"]?.let { put("payment_method", it) }
                        put("amount", amount)
                        request["currency"]?.let { put("currency", it) }
                        put("transaction_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                        put("status", if (amount > 0) "SUCCESS" else "FAILED")
                    }.also { simulated[orderId] = it })
                }
                post("/versions/check") {
                    val current = body()["current_version"]?.jsonPrimitive?.content.orEmpty()
                    val status = when {
                        compareVersions(current, this@BackendStandIn.latestVersion) >= 0 -> "UP_TO_DATE"
                        major(current) < major(this@BackendStandIn.latestVersion) -> "FORCE_UPDATE"
                        else -> "UPDATE_AVAILABLE"
                    }
                    respond(buildJsonObject {
                        put("status", status)
                        put("latest_version", this@BackendStandIn.latestVersion)
                        if (status != "UP_TO_DATE") {
                            put("download_url", "http://127.0.0.1:$port/downloads/gateway-${this@BackendStandIn.latestVersion}.apk")
                            put("release_notes", "Changes from $current to ${this@BackendStandIn.latestVersion}")
                        }
                    })
                }
                get("/downloads/{file}") {
                    call.respondBytes(apk(call.parameters["file"].orEmpty()), ContentType("application", "vnd.android.package-archive"))
                }
                get("/healthcheck/liveness") {
                    respond(buildJsonObject { put("status", "UP") })
                }
            }
        }.start(wait = wait)
    }

    /** Queues a command (Command JSON) for its terminal_id; a missing command_id is given one. */
    fun queue(command: String): JsonObject {
        val parsed = json.parseToJsonElement(command).jsonObject
        val withId = if (parsed.containsKey("command_id")) parsed
        else JsonObject(parsed + ("command_id" to JsonPrimitive(nextCommandId.getAndIncrement().toString())))
        synchronized(queued) { queued.add(withId) }
        return withId
    }

    /** The update package served under downloads/[file]: its name repeated, 64 KiB and more. */
    fun apk(file: String): ByteArray = file.repeat(65536 / file.length.coerceAtLeast(1) + 1).encodeToByteArray()

    /** Commands queued and not yet handed out. */
    fun pending(): List<JsonObject> = synchronized(queued) { queued.toList() }

    fun stop() {
        server?.stop(100, 1000)
        server = null
        synchronized(queued) { queued.clear() }
        synced.clear()
        received.clear()
        simulated.clear()
        nextCommandId.set(1)
    }

    private suspend fun RoutingContext.authorized(): Boolean {
        if (call.request.headers["X-API-Key"] == apiKey) return true
        call.respondText(
            """{"error_code":"AUTHENTICATION_FAILED","message":"Invalid API key"}""",
            ContentType.Application.Json,
            HttpStatusCode.Unauthorized,
        )
        return false
    }

    private suspend fun RoutingContext.body(): JsonObject =
        json.parseToJsonElement(call.receiveText().ifBlank { "{}" }).jsonObject

    private suspend fun RoutingContext.respond(element: JsonElement) =
        call.respondText(element.toString(), ContentType.Application.Json)

    private fun parts(version: String) = version.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

    private fun major(version: String) = parts(version).firstOrNull() ?: 0

    private fun compareVersions(a: String, b: String): Int {
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}

/** Runs the backend stand-in: [port (8190)] [api key] [latest version (1.0.0)]. */
fun main(args: Array<String>) {
    BackendStandIn.start(
        port = args.getOrNull(0)?.toIntOrNull() ?: 8190,
        apiKey = args.getOrNull(1).orEmpty(),
        latestVersion = args.getOrNull(2) ?: "1.0.0",
        wait = true,
    )
}
