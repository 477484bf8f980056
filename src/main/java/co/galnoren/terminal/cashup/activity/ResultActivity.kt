/*
 * Forwards a transaction request to another app through a deep link, waits for that app's reply,
 * and passes the decoded reply to the CashupAppLinkService registered as TerminalCashup's
 * communication service. onStart calls execute, which builds a URI from the TRANSACTION_TYPE and
 * PARAMS extras and launches it for a result. The reply flows through onResult, handleResponse and
 * setResult. The activity finishes when no handler resolves or when no data comes back, and
 * onDestroy also hands null to the service.
 */
package co.galnoren.terminal.cashup.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import co.galnoren.terminal.cashup.TerminalCashup
import co.galnoren.terminal.cashup.data.CashupConstant
import co.galnoren.terminal.cashup.service.CashupAppLinkService
import co.galnoren.terminal.core.data.Result
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import kotlinx.serialization.json.JsonElement

class ResultActivity : ComponentActivity() {
    override fun onStart() {
        super.onStart()

        XLogger.debug("[cacheIntent] $cacheIntent")

        intent?.let {
            execute(it)
        }

        // With the extras emptied, a later onStart on this intent finds no TRANSACTION_TYPE, so
        // execute returns early and the request is not sent again.
        intent.replaceExtras(Bundle())
    }

    internal fun execute(intent: Intent) {
        XLogger.debug("EDC Request:\n${intent.extras}")
        // Without a transaction type nothing is launched, and the activity is not finished here.
        val actionType = intent.getStringExtra(CashupConstant.TRANSACTION_TYPE) ?: return
        val params = intent.getStringExtra(PARAMS)

        fun buildIntent(): Intent? {
            val uri =
                "${TerminalCashup.packageName}://$actionType?launcher=true&print_receipt=${TerminalCashup.printReceipt}&$params"

            // The intent becomes null when no activity handles the package scheme, and the caller
            // then finishes; the check always probes the cdcp host, not actionType.
            return Intent(Intent.ACTION_VIEW, Uri.parse(uri)).takeIf {
                isSchemeAvailable(this)
            }
        }

        buildIntent()?.also { i ->
            XLogger.debug("EDC Request:\n${i.data}")
            XLogger.debug("EDC Request:\n${i.extras}")

            registerForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult(),
                callback = ::onResult,
            ).launch(i)
        } ?: finish()
    }

    var cacheIntent: Intent? = null

    /**
     * Status and the original intent's type are only logged; a non-empty data string implies
     * result.data is non-null, which makes the later non-null assertion hold.
     */
    fun onResult(result: ActivityResult) {
        val status = result.data?.getStringExtra("status")
        val data = result.data?.getStringExtra("data")
        val type = intent.getStringExtra("type")

        XLogger.debug("[status]: $status")
        XLogger.debug("[type]: $type")
        XLogger.debug("[dataString]: $data")

        if(data.isNullOrEmpty()) {
            finish()
        } else {
            handleResponse(result.data!!)
        }
    }

    /**
     * kotlinx decodeFromString throws on malformed JSON; a missing extra yields a null JSON value.
     */
    fun handleResponse(intent: Intent) {
        val data = intent.getStringExtra("data")?.let {
            xenJson.decodeFromString<JsonElement>(it)
        }

        setResult(data)
    }

    /**
     * A null JSON is still wrapped as Result.Success.
     */
    fun setResult(json: JsonElement?) {
        setResult(Result.Success(json))
    }

    /**
     * The result reaches the service only when it is a CashupAppLinkService, but the activity
     * finishes either way.
     */
    fun setResult(result: Result<JsonElement>) {
        (TerminalCashup.getCommunicationService() as? CashupAppLinkService)?.apply {
            setResult(result)
        }

        finish()
    }

    /**
     * The service receives null on every destroy, including after setResult has already delivered
     * a result.
     */
    override fun onDestroy() {
        (TerminalCashup.getCommunicationService() as? CashupAppLinkService)?.apply {
            setResult(null)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Returns true when at least one activity resolves a VIEW intent for
         * "<packageName>://cdcp" under MATCH_DEFAULT_ONLY.
         */
        fun isSchemeAvailable(context: Context): Boolean {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("${TerminalCashup.packageName}://cdcp")
            )

            val activities: List<ResolveInfo> =
                context.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )

            XLogger.debug("activities: $activities")

            return activities.isNotEmpty()
        }

        const val PARAMS = "PARAMS"
    }
}
