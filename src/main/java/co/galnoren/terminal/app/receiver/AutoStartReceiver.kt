/*
 * Runs after the device boots: it posts a notification asking the user to open the app, then reads
 * the stored test-mode flag and settings JSON. It uses them to initialize TerminalApp with the
 * live or test key, registers the configured devices, and starts either the host-to-host gateway
 * or the local Server. The data store has to be created before any read from it.
 */
package co.galnoren.terminal.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.galnoren.terminal.app.data.ConnectionMode
import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.app.service.ForegroundService
import co.galnoren.terminal.app.service.Server
import co.galnoren.terminal.app.storage.AndroidAppDataStore
import co.galnoren.terminal.app.storage.AppDataStoreKey
import co.galnoren.terminal.app.storage.getAppDataStore
import co.galnoren.terminal.app.util.NotificationUtil
import co.galnoren.terminal.app.util.registerDevices
import co.galnoren.terminal.app.util.transformDevices
import co.galnoren.terminal.core.TerminalApp
import co.galnoren.terminal.core.util.TerminalMode
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.core.util.xenJson
import co.galnoren.terminal.h2h.TerminalH2H
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AutoStartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Besides the two standard boot actions, this also accepts the non-standard
        // QUICKBOOT_POWERON action string.
        val actionList = listOf(Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON")

        // A null intent yields a null action, which is not in the list, so the receiver returns
        // early.
        if (!actionList.contains(intent?.action) || context == null) return

        // The data store reads suspend, so the work runs on the IO dispatcher. onReceive returns
        // as soon as the coroutine is launched.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A notification failure is only logged, so startup still continues.
                NotificationUtil.createTransactionNotification(context, "App Not Running", "Please open the app before doing any transaction.")
            } catch (e: Exception) {
                XLogger.error(e)
            }

            // This must run before the getAppDataStore() calls below.
            AndroidAppDataStore.createDataStore(context)
            // If the flag was never saved it defaults to true, so an unconfigured device starts in
            // test mode.
            val isTestMode = getAppDataStore().getBoolean(AppDataStoreKey.TEST_MODE, defaultValue = true).first()
            val configJson = getAppDataStore().getString(AppDataStoreKey.CONFIG, defaultValue = "{}").first()
            // If the stored JSON cannot be decoded, the config is decoded from an empty object
            // instead, so SettingsConfig's defaults apply.
            val config = try {
                xenJson.decodeFromString<SettingsConfig>(configJson)
            } catch (e: Exception) {
                xenJson.decodeFromString<SettingsConfig>("{}")
            }.transformDevices()

            // With test mode off and a blank apiKey, neither branch runs. TerminalApp is then left
            // uninitialized, but devices are still registered and a service is still started.
            if (config.apiKey.isNotBlank() && !isTestMode) {
                TerminalApp.initialize(context, config.apiKey, TerminalMode.LIVE)
            } else if (config.testApiKey.isNotBlank() && isTestMode) {
                TerminalApp.initialize(context, config.testApiKey, TerminalMode.INTEGRATION)
            }

            registerDevices(config.devices, false)
            // Any connection mode other than HOST_TO_HOST runs Server.
            if (config.connectionMode == ConnectionMode.HOST_TO_HOST) {
                // The foreground service class is set before start() is called.
                TerminalH2H.useForegroundService(context, ForegroundService::class.java)
                TerminalH2H.start()
            } else {
                Server.runServer()
            }
        }
    }
}
