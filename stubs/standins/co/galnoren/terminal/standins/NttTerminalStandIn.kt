// Stand-in for an NTT payment terminal, a device that can't be had here: a TCP server that reads
// one XML line per connection and answers one XML line with the fields the gateway reads. Sales
// get an invoice number; a void finds the sale by invoice number. Failing cases follow from the
// request: an amount of 0 or less is refused (13), an amount above the card limit is declined for
// insufficient funds (51), a repeated pos_ref_no is a duplicate (94), a void of an unknown or voided
// invoice is not found (78).
package co.galnoren.terminal.standins

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

class NttTerminalStandIn(
    private val port: Int = 8020,
    private val host: String = "127.0.0.1",
    private val terminalId: String = "NTT-TID-01",
    private val cardLimit: Double = 1_000_000.0,
) {
    private class Sale(val posRefNo: String, val invoiceNo: String, val amount: String, val tradeType: String, var voided: Boolean = false)

    private val sales = mutableListOf<Sale>()
    private var server: ServerSocket? = null

    /** The requests received, each as its fields. */
    val requests = mutableListOf<Map<String, String>>()

    fun start(): NttTerminalStandIn = apply {
        val socket = ServerSocket(port, 50, InetAddress.getByName(host)).also { server = it }
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    fun stop() {
        server?.close()
    }

    private fun serve(client: Socket) = client.use {
        val line = it.getInputStream().bufferedReader().readLine() ?: return
        val request = Regex("""<(\w+)>([^<]*)</\1>""").findAll(line).associate { match -> match.groupValues[1] to match.groupValues[2] }
        synchronized(requests) { requests += request }
        val response = answer(request)
        it.getOutputStream().write(("<response>" + response.entries.joinToString("") { (key, value) -> "<$key>$value</$key>" } + "</response>\n").toByteArray())
        it.getOutputStream().flush()
    }

    @Synchronized
    internal fun answer(request: Map<String, String>): Map<String, String> {
        val type = request["transaction_type"].orEmpty()
        val common = mapOf("transaction_type" to type, "terminal_id" to terminalId, "merchant_id" to "MID-$terminalId")
        fun reply(code: String, message: String, vararg fields: Pair<String, String>) =
            common + mapOf("response_code" to code, "response_msg" to message) + fields
        return when (type) {
            "TEST" -> reply("00", "APPROVED")
            "SALE", "PREAUTH" -> {
                val amount = request["amount"]?.toDoubleOrNull() ?: 0.0
                val posRefNo = request["pos_ref_no"].orEmpty()
                when {
                    amount <= 0 -> reply("13", "INVALID AMOUNT")
                    amount > cardLimit -> reply("51", "INSUFFICIENT FUNDS")
                    sales.any { it.posRefNo == posRefNo } -> reply("94", "DUPLICATE TRANSACTION")
                    else -> {
                        val sale = Sale(posRefNo, "%06d".format(sales.size + 1), request["amount"].orEmpty(), request["trade_type"].orEmpty())
                        sales += sale
                        reply("00", "APPROVED", *saleFields(sale))
                    }
                }
            }
            "VOID" -> sales.lastOrNull { it.invoiceNo == request["invoice_no"] && !it.voided }
                ?.let { sale -> sale.voided = true; reply("00", "APPROVED", *saleFields(sale)) }
                ?: reply("78", "ORIGINAL TRANSACTION NOT FOUND")
            else -> reply("12", "INVALID TRANSACTION")
        }
    }

    private fun saleFields(sale: Sale) = arrayOf(
        "pos_ref_no" to sale.posRefNo,
        "invoice_no" to sale.invoiceNo,
        "amount" to sale.amount,
        "trade_type" to sale.tradeType,
        "transaction_id" to "TX${sale.invoiceNo}",
        "card_no" to "4000 00** **** ${sale.invoiceNo.takeLast(4)}",
        "card_approval_code" to (100000 + sale.invoiceNo.toInt() * 7919 % 900000).toString(),
        "payment_date" to LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
    )
}
