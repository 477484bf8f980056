// Stand-in for the Atom payment app, found through its intent action "atom.appbank.navigator".
// It reads the request JSON from REQUEST_DATA (checking SECRET_KEY), keeps its own batch of
// transactions, and answers with the RESULT JSON (Code, Desc, merchant_transID, tranxType and
// Response) the gateway reads. Sales above cardLimit are declined by the bank (Code 412).
package co.galnoren.terminal.standins

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object AtomAppStandIn : AppStandIn {
    const val ACTION = "atom.appbank.navigator"
    const val PACKAGE = "vn.atom.appbank"
    private val component = ComponentName(PACKAGE, "$PACKAGE.NavigatorActivity")

    var cardLimit = 50_000_000L
    private val batch = mutableListOf<JsonObject>()

    override val answersWithResult = true

    override fun install(context: Context) {
        batch.clear()
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(ACTION).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    override fun answer(request: Intent): Intent {
        val data = Json.parseToJsonElement(request.getStringExtra("REQUEST_DATA").orEmpty()).jsonObject
        val type = data["tranxType"]?.jsonPrimitive?.contentOrNull
        val invoiceNo = data["invoiceNo"]?.jsonPrimitive?.contentOrNull
        val (code, response) = when {
            request.getStringExtra("SECRET_KEY") != "1111111111111111" -> 413 to null
            type == "SALE" || type == "KEY_PAYMENT_QR" -> sale(type, data["amount"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0)
            type == "VOID" -> batch.find { it.invoice == invoiceNo && it.isoCode == "00" }
                ?.let { sale -> 200 to voidOf(sale) } ?: (401 to null)
            type == "SETTLE" -> settle()
            type == "PRNT_TRANX" -> batch.find { it.invoice == invoiceNo }?.let { 200 to it } ?: (401 to null)
            type == "PRNT_LAST_TRANX" -> batch.lastOrNull()?.let { 200 to it } ?: (225 to null)
            else -> 402 to null
        }
        val result = buildJsonObject {
            put("appVer", "1.0.0")
            put("Code", code.toString())
            put("Desc", if (code == 200) "Success" else "Error $code")
            data["merchant_transID"]?.let { put("merchant_transID", it) }
            put("tranxType", type)
            response?.let { put("Response", it) }
        }
        return Intent().putExtra("RESULT", result.toString())
    }

    private fun sale(type: String, amount: Long): Pair<Int, JsonElement?> {
        val detail = detail(String.format("%06d", batch.size + 1), if (type == "SALE") "VISA" else "QR", amount,
            if (amount > cardLimit) "51" else "00")
        batch += detail
        return (if (amount > cardLimit) 412 else 200) to detail
    }

    private fun voidOf(sale: JsonObject): JsonObject {
        batch.remove(sale)
        return detail(sale.invoice!!, sale["cardType"]!!.jsonPrimitive.content, sale["totalAmount"]!!.jsonPrimitive.content.toLong(), "00")
            .also { batch += JsonObject(it + ("voided" to JsonPrimitive(true))) }
    }

    private fun settle(): Pair<Int, JsonElement?> {
        val approved = batch.filter { it.isoCode == "00" && it["voided"] == null }
        if (approved.isEmpty()) return 416 to null
        val total = approved.sumOf { it["totalAmount"]!!.jsonPrimitive.content.toLong() }
        batch.clear()
        return 200 to JsonArray(listOf(buildJsonObject { put("totalAmount", total.toString()); put("transDateTime", now()) }))
    }

    private fun detail(invoice: String, cardType: String, amount: Long, isoCode: String) = buildJsonObject {
        put("invoiceNo", invoice)
        put("cardType", cardType)
        put("totalAmount", amount.toString())
        put("transDateTime", now())
        put("isoResponseCode", isoCode)
    }

    private val JsonObject.invoice get() = this["invoiceNo"]?.jsonPrimitive?.contentOrNull
    private val JsonObject.isoCode get() = this["isoResponseCode"]?.jsonPrimitive?.contentOrNull

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
}
