/*
 * Forwards the request in its own launching intent to the activity named by the intent's "action"
 * extra, then hands the JSON in that activity's "RESULT" extra to the communication service before
 * finishing. onStart executes the request once and then empties the extras, so a later onStart
 * with the same intent finds no action key and does nothing. setResult is called only when the
 * service is an AtomAppToAppLinkService, and onDestroy always sends it null.
 */
package co.galnoren.terminal.atom.activity

import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.atom.service.AtomAppToAppLinkService
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import kotlinx.serialization.json.JsonElement

internal class ResultActivity : ComponentActivity() {
    var cacheIntent: Intent? = null

    companion object {
        const val REQUEST_DATA_KEY = "REQUEST_DATA"
        const val ACTION_KEY = "action"
        const val SECRET_KEY = "1111111111111111"
        const val PAYMENT_QR_KEY = "PAYMENT_QR"
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    override fun onStart() {
        super.onStart()
        XLogger.debug("[cacheIntent] $cacheIntent")

        intent?.takeIf { it.hasExtra(ACTION_KEY) }?.let { myIntent ->
            execute(myIntent)
        }
        // Clear the extras so the request is not executed again on the next start
        intent.replaceExtras(Bundle())
    }

    internal fun execute(intent: Intent) {
        XLogger.debug("EDC Request:\n${intent.extras}")

        val appAction = intent.getStringExtra(ACTION_KEY)
        val newIntent = Intent(appAction)
        newIntent.putExtra("SECRET_KEY", SECRET_KEY)
        // The extras are copied after the fixed key is set, so an incoming extra with that name
        // replaces it. The action key is copied too and is dropped on the next line.
        newIntent.putExtras(intent)
        newIntent.removeExtra(ACTION_KEY)
        XLogger.debug("EDC Request:\n${newIntent.extras}")
        XLogger.debug("EDC Request:\n${newIntent.getStringExtra(REQUEST_DATA_KEY)}")

        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            XLogger.debug("App Result Code: ${result.resultCode}")
            XLogger.debug("App Result Data:\n${result.data}")
            XLogger.debug("App Result Data:\n${result.data?.extras}")
            XLogger.debug("App Result Data:\n${result.data?.getStringExtra("RESULT")}")
            // If the extra exists but is not a String, getStringExtra gives null and toString
            // turns it into the text "null", which decodes to JsonNull. A result with no data or
            // no RESULT extra passes plain null.
            val resultString = if (result.data?.hasExtra("RESULT") == true) {
                result.data?.getStringExtra("RESULT").toString()
            } else {
                null
            }
            ((TerminalAtom.getCommunicationService()) as? AtomAppToAppLinkService)?.setResult(
                resultString?.let { xenJson.decodeFromString<JsonElement>(it) }
            )
            finish()
        }.launch(newIntent)
    }

    override fun onDestroy() {
        ((TerminalAtom.getCommunicationService()) as? AtomAppToAppLinkService)?.setResult(null)
        super.onDestroy()
    }
}
