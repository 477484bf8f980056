// Stand-in for the SHC payment app (package com.sc.mf919). Its TransactionReceiver takes the
// txn_map the gateway sends and answers the way the real app does: by starting Package_Name /
// Activity_Name from that map with a txn_map (or, for settlements, a settlement_map list) whose
// values are computed from the request and its own batch. Sales above cardLimit are declined
// ("51").
package co.galnoren.terminal.standins

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.Shadows.shadowOf

object SHCAppStandIn : AppStandIn {
    const val PACKAGE = "com.sc.mf919"
    const val TID = "SHC00001"
    private val main = ComponentName(PACKAGE, "$PACKAGE.java.activity.MainActivity")
    private val receiver = ComponentName(PACKAGE, "$PACKAGE.java.activity.TransactionReceiver")

    var cardLimit = 100_000.0
    private val batch = mutableListOf<HashMap<String, String>>()

    override val answersWithResult = false

    override fun install(context: Context) {
        batch.clear()
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            addActivityIfNotPresent(receiver)
        }
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun answer(request: Intent): Intent {
        val txn = request.getSerializableExtra("txn_map") as HashMap<String, String>
        val type = txn["TransactionType"].orEmpty()
        val reply = hashMapOf("TransactionType" to type, "TransactionTID" to TID)
        val intent = Intent().setClassName(txn["Package_Name"]!!, txn["Activity_Name"]!!)
        when (type) {
            "1", "7" -> {
                val amount = txn["TransactionAmount"]?.toDoubleOrNull() ?: 0.0
                val reference = String.format("%06d", batch.size + 1)
                reply += mapOf(
                    "PosReference" to txn["PosReference"].orEmpty(),
                    "TransactionAmount" to txn["TransactionAmount"].orEmpty(),
                    if (type == "1") "TransactionInvoice" to reference else "TransactionRefId" to reference,
                )
                txn["ProductCode"]?.let { reply["ProductCode"] = it }
                reply += if (amount > cardLimit) approval("51", "INSUFFICIENT FUNDS")
                else approval("00", "APPROVED") + ("TransactionApprovalCode" to "A$reference")
                batch += reply
            }
            "2", "8" -> {
                val key = if (type == "2") "TransactionInvoice" else "TransactionRefId"
                val sale = batch.find { it[key] == txn[key] && it["ResponseCode"] == "00" && it["Voided"] == null }
                reply += sale?.let {
                    it["Voided"] = "true"
                    mapOf(key to it[key]!!, "TransactionAmount" to it["TransactionAmount"]!!) + approval("00", "APPROVED")
                } ?: approval("12", "INVALID TRANSACTION")
            }
            "3", "9" -> {
                val approved = batch.filter { it["ResponseCode"] == "00" && it["Voided"] == null }
                reply += approval("00", "SETTLED") +
                    ("TransactionAmount" to String.format("%.2f", approved.sumOf { it["TransactionAmount"]!!.toDouble() }))
                batch.clear()
                return intent.putExtra("settlement_map", arrayListOf(reply))
            }
            else -> reply += approval("12", "INVALID TRANSACTION")
        }
        return intent.putExtra("txn_map", reply)
    }

    private fun approval(code: String, description: String) =
        mapOf("ResponseCode" to code, "ResponseDescription" to description)
}
