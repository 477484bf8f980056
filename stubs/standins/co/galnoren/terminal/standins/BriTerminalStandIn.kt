// Stand-in for a BRI payment terminal (EDC), a device that can't be had here: a secure websocket
// server (TLS with the key pair in stubs/devices, whose public key is the app's res/raw/cert). It
// decrypts each request with the shared key, runs it against its own ledger and answers one plain
// JSON text frame with the fields the gateway reads. Failing cases follow from the request: a
// repeated trx_id, an amount of 0 or less, or an amount above the card limit is declined; a void,
// reprint, refund or check of an unknown transaction is not found.
package co.galnoren.terminal.standins

import co.galnoren.terminal.bri.BuildKonfig
import co.galnoren.terminal.core.di.getSecurity
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class BriTerminalStandIn(
    private val port: Int = 6746,
    private val host: String = "127.0.0.1",
    private val terminalId: String = "BRI-TID-01",
    private val cardLimit: Double = 100_000_000.0,
    private val keyDir: File = File("stubs/devices"),
) {
    private class Entry(
        val trxId: String?, val action: String, val amount: Double, val method: String,
        val trace: Int, val approval: String, val reff: String, val reference: String, val date: String,
        var status: String = "success",
    )

    private val security = getSecurity(BuildKonfig.default_encryption_key)
    private val ledger = mutableListOf<Entry>()
    private var unsettled = mutableListOf<Entry>()
    private var batch = 1
    private var server: EmbeddedServer<*, *>? = null

    /** The decrypted requests, in the order received. */
    val requests = mutableListOf<JsonObject>()

    fun start(): BriTerminalStandIn = apply {
        val password = CharArray(0)
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("terminal", readPrivateKey(File(keyDir, "terminal-key.pem")), password,
                arrayOf(CertificateFactory.getInstance("X.509").generateCertificate(File(keyDir, "terminal-cert.pem").inputStream())))
        }
        server = embeddedServer(Netty, applicationEnvironment(), {
            sslConnector(keyStore, "terminal", { password }, { password }) {
                this.host = this@BriTerminalStandIn.host
                this.port = this@BriTerminalStandIn.port
            }
        }) {
            install(WebSockets)
            routing {
                webSocket("/") {
                    val frame = incoming.receive() as? Frame.Text ?: return@webSocket
                    val plain = security.decrypt(frame.readText()).data
                    send(Frame.Text(plain?.let { answer(xenJsonObject(it)).toString() } ?: "Data tidak sesuai"))
                }
            }
        }.start(wait = false)
    }

    fun stop() {
        server?.stop(100, 1000)
    }

    private fun xenJsonObject(text: String) =
        co.galnoren.terminal.core.util.xenJson.decodeFromString(JsonObject.serializer(), text).also { synchronized(requests) { requests += it } }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    @Synchronized
    internal fun answer(request: JsonObject): JsonObject {
        val action = request.text("action").orEmpty()
        return when (action) {
            "Sale", "Contactless", "Cicilan", "Card Verification", "Sale Completion" -> pay(request, action)
            "Void" -> find { it.trace.toString() == request.text("trace_number") && it.reff.isEmpty() }
                ?.let { entry ->
                    if (entry.status != "success") failed(action, "null", "Transaksi sudah dibatalkan")
                    else reply(entry.also { it.status = "void" }, action, "success")
                } ?: failed(action, "null", "Transaksi tidak ditemukan")
            "Refund Qris" -> find { it.reff.isNotEmpty() && request.text("reff_id")?.substringBefore("|") == it.reff }
                ?.let { entry ->
                    if (entry.status != "success") failed(action, "00", "Sudah direfund", entry.trxId)
                    else reply(entry.also { it.status = "refund" }, action, "refund")
                } ?: failed(action, "N/A", "Transaksi tidak ditemukan")
            "Reprint Any" -> find { it.trace.toString() == request.text("trace_number") }
                ?.let { reply(it, action, it.status) } ?: failed(action, "N/A", "Transaksi tidak ditemukan")
            "Reprint Last" -> ledger.lastOrNull()?.let { reply(it, action, it.status) }
                ?: failed(action, "N/A", "Transaksi tidak ditemukan")
            "Check Trx" -> find { it.trxId != null && it.trxId == request.text("trx_id") }
                ?.let { reply(it, action, it.status) } ?: notFound(action)
            "Check Status" -> find { it.reference == request.text("reference_number") }
                ?.let { reply(it, action, if (it.status == "success") "paid" else it.status) } ?: notFound(action)
            "Settlement" -> settle(action)
            else -> failed(action, "N/A", "Aksi tidak dikenal")
        }
    }

    private fun find(predicate: (Entry) -> Boolean) = ledger.lastOrNull(predicate)

    private fun pay(request: JsonObject, action: String): JsonObject {
        val amount = request.text("amount")?.toDoubleOrNull() ?: 0.0
        val trxId = request.text("trx_id")
        if (trxId != null && ledger.any { it.trxId == trxId }) return failed(action, "00", "Transaksi duplikat", trxId)
        if (amount <= 0) return failed(action, "-01", "TC - Proses gagal", trxId)
        if (amount > cardLimit) return failed(action, "-01", "TC - 58 Transaksi ditolak", trxId)
        val method = when (request.text("method")) {
            "qris" -> "Qris"
            "brizzi" -> "Brizzi"
            else -> if (action == "Contactless") "Contactless" else "InsertCard"
        }
        val trace = ledger.size + 1
        val qr = method == "Qris"
        val entry = Entry(
            trxId, action, amount, method, trace,
            approval = if (qr) "N/A" else (100000 + trace * 7919 % 900000).toString(),
            reff = if (qr) "QR%08d".format(trace) else "",
            reference = if (qr) "%012d".format(trace * 104729L) else "",
            date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
        )
        ledger += entry
        unsettled += entry
        return reply(entry, action, "success")
    }

    private fun settle(action: String): JsonObject {
        val sales = unsettled.filter { it.status == "success" }
        if (sales.isEmpty()) return failed(action, "N/A", "Tidak ada transaksi")
        unsettled = mutableListOf()
        return buildJsonObject {
            put("action", JsonPrimitive(action))
            put("acq_tid", JsonPrimitive(terminalId))
            put("amount", JsonPrimitive("%.2f".format(sales.sumOf { it.amount })))
            put("batch_number", JsonPrimitive("%06d".format(batch++)))
            put("status", JsonPrimitive("success"))
            put("rc", JsonPrimitive("00 Approved"))
            put("msg", JsonPrimitive("${sales.size} transaksi"))
        }
    }

    private fun reply(entry: Entry, action: String, status: String) = buildJsonObject {
        put("action", JsonPrimitive(action))
        put("acq_tid", JsonPrimitive(terminalId))
        put("acq_mid", JsonPrimitive("MID-$terminalId"))
        put("trx_id", JsonPrimitive(entry.trxId))
        put("amount", JsonPrimitive("%.2f".format(entry.amount)))
        put("method", JsonPrimitive(entry.method))
        put("status", JsonPrimitive(status))
        put("rc", JsonPrimitive("00 Approved"))
        put("trace_number", JsonPrimitive(entry.trace.toString()))
        put("approval", JsonPrimitive(entry.approval))
        put("batch_number", JsonPrimitive(if (entry.reff.isEmpty()) "%06d".format(batch) else "N/A"))
        put("reff_id", JsonPrimitive(entry.reff.ifEmpty { "N/A" }))
        put("reference_number", JsonPrimitive(entry.reference.ifEmpty { "N/A" }))
        put("transaction_date", JsonPrimitive(entry.date))
        if (entry.method != "Qris") put("pan", JsonPrimitive("4000 00** **** %04d".format(entry.trace)))
    }

    private fun failed(action: String, code: String, message: String, trxId: String? = null) = buildJsonObject {
        put("action", JsonPrimitive(action))
        put("acq_tid", JsonPrimitive(terminalId))
        put("trx_id", JsonPrimitive(trxId))
        put("status", JsonPrimitive("failed"))
        put("rc", JsonPrimitive("$code $message"))
        put("msg", JsonPrimitive(message))
    }

    private fun notFound(action: String) = buildJsonObject {
        put("action", JsonPrimitive(action))
        put("acq_tid", JsonPrimitive(terminalId))
        put("status", JsonPrimitive("Not Found"))
        put("rc", JsonPrimitive("N/A Not Found"))
        put("msg", JsonPrimitive("Transaksi tidak ditemukan"))
    }

    private fun readPrivateKey(file: File) = KeyFactory.getInstance("RSA").generatePrivate(
        PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(file.readText().replace(Regex("-----[A-Z ]+-----"), ""))),
    )
}
