// Stand-in for the Cashup (cashlez) payment app, which handles VIEW intents with the cashlez://
// scheme: cashlez://cdcp (card sale), cashlez://qris and cashlez://cdcp.void, with the request in
// the query. It answers with the result extras the gateway reads: "status" and "data" (the JSON
// transaction record), computed from the query and its own batch. Sales above cardLimit fail.
package co.galnoren.terminal.standins

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf

object CashupAppStandIn : AppStandIn {
    const val TID = "CZ000001"
    const val PACKAGE = "com.cashlez.android"
    private val component = ComponentName(PACKAGE, "$PACKAGE.LinkActivity")

    var cardLimit = 10_000_000L
    private val batch = mutableListOf<JsonObject>()

    override val answersWithResult = true

    override fun install(context: Context) {
        batch.clear()
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("cashlez")
            })
        }
    }

    override fun answer(request: Intent): Intent {
        val uri = request.data!!
        val type = uri.host.orEmpty()
        val record = when (type) {
            "cdcp", "qris" -> {
                val amount = uri.getQueryParameter("amount")?.toLongOrNull() ?: 0
                val approved = amount <= cardLimit
                record(if (approved) "OK" else "FAILED", if (approved) "00" else "51", String.format("%06d", batch.size + 1), amount,
                    uri.getQueryParameter("merchant_trx_id"), uri.getQueryParameter("order_id"), type == "qris")
                    .also { batch += it }
            }
            "cdcp.void" -> batch.find { it["invoice_num"]?.toString() == "\"${uri.getQueryParameter("invoice")}\"" && it["status"].toString() == "\"OK\"" }
                ?.let { sale ->
                    batch.remove(sale)
                    record("OK", "00", uri.getQueryParameter("invoice")!!, sale["base_amount"].toString().toDouble().toLong(), null, null, false)
                } ?: record("FAILED", "12", null, null, null, null, false)
            else -> record("FAILED", "12", null, null, null, null, false)
        }
        return Intent().putExtra("status", record["status"].toString().trim('"')).putExtra("data", record.toString())
    }

    private fun record(status: String, code: String, invoice: String?, amount: Long?, merchantTrxId: String?, orderId: String?, qris: Boolean) =
        buildJsonObject {
            put("status", status)
            put("message", if (status == "OK") "Approved" else "Declined ($code)")
            put("response_code", code)
            invoice?.let { put("invoice_num", it) }
            amount?.let { put("base_amount", it.toDouble()) }
            put("midware_timestamp", System.currentTimeMillis().toString())
            merchantTrxId?.let { put("merchant_trx_id", it) }
            orderId?.let { put("additional_param", "{order_id=$it}") }
            put("tid", TID)
            if (qris) put("qr_pay_app_name", "QRIS") else put("masked_pan", "411111******1111")
            if (status == "OK") put("approval_code", "A${invoice.orEmpty()}")
        }
}
