/*
 * Receives a transaction or settlement result as intent extras, turns its map into a flat JSON
 * object of string values, and passes it to the app-to-app link service when that is the active
 * communication service. It then closes at once, with no UI; with neither extra present, null is
 * passed on.
 */
package co.galnoren.terminal.shc.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.shc.TerminalSHC
import co.galnoren.terminal.shc.service.SHCAppToAppLinkService
import java.io.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ResultActivity: Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        XLogger.debug("[ResultActivity] Full Extras: ${intent.extras}")

        // txn_map is checked first, so when both extras exist the settlement result is ignored.
        val map = if (intent.hasExtra("txn_map")) {
            val txnMap = getSerializableCompat(intent, "txn_map", HashMap::class.java)
            XLogger.debug("Response Data:\n${txnMap}")
            txnMap
        } else if (intent.hasExtra("settlement_map")) {
            val settlementMap = getSerializableCompat(intent, "settlement_map", ArrayList::class.java)
            XLogger.debug("Response Data:\n${settlementMap}")
            // Only the first settlement entry is used; an empty list or a non-HashMap entry gives
            // null.
            settlementMap?.firstOrNull() as? HashMap<*, *>
        } else null

        val json = map?.let {
            // Every key and value is stringified, so 12.5 becomes "12.5" and a null value becomes
            // "null".
            JsonObject(it.entries.associate { (k, v) -> k.toString() to JsonPrimitive(v.toString()) })
        }

        (TerminalSHC.terminalCommunicationService as? SHCAppToAppLinkService)?.setResult(json)
        finish()
    }

    /**
     * Reads a serializable extra from the [Intent], using the typed API
     * on Android 13 and later.
     */
    private fun <T: Serializable> getSerializableCompat(
        intent: Intent,
        key: String,
        clazz: Class<T>
    ): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(key, clazz)
        } else {
            @Suppress("DEPRECATION", "UNCHECKED_CAST")
            intent.getSerializableExtra(key) as? T
        }
    }
}
