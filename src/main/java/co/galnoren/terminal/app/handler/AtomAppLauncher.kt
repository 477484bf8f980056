/*
 * Opens a result screen for a terminal device request. launchApp builds an Intent aimed at
 * ResultActivity and passes it through the caller's builder. If the app currently has an activity,
 * the intent starts at once; otherwise it is stored in the application's queueIntent and a
 * transaction notification is posted. Provider availability is checked by resolving an activity
 * for TerminalAtom.packageName, used as an intent action.
 */
package co.galnoren.terminal.app.handler

import android.app.Application
import android.content.Intent
import co.galnoren.terminal.app.AppApplication
import co.galnoren.terminal.app.util.NotificationUtil
import co.galnoren.terminal.atom.AtomProviderAppLauncher
import co.galnoren.terminal.atom.TerminalAtom
import co.galnoren.terminal.atom.activity.ResultActivity
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.util.XLogger

class AtomAppLauncher(val appApplication: AppApplication) : AtomProviderAppLauncher() {

    override val application: Application?
        get() = appApplication

    override suspend fun launchApp(
        device: TerminalDevice,
        packageName: String,
        builder: (Intent) -> Intent
    ): Boolean {
        // Cleared on every call, before the null check, so an intent queued by an earlier request
        // does not outlive a new one.
        appApplication.queueIntent.set(null)
        XLogger.debug("[ProviderAppLauncher] application: $application")
        application?.let {
            XLogger.debug("[ProviderAppLauncher] application: $it")

            val intent = Intent(it, ResultActivity::class.java)
            launchApp(application = it, intent = builder(intent))
            XLogger.debug("[ProviderAppLauncher] intent: $intent")
        } ?: return false

        return true
    }

    override fun isProviderAppAvailable(packageName: String): Boolean {
        return Intent(TerminalAtom.packageName).resolveActivity(appApplication.packageManager) != null
    }

    fun launchApp(application: Application, intent: Intent) {
        val appInForeground = appApplication.hasActivity

        XLogger.debug("[ProviderAppLauncher] $appInForeground")

        // Needed because the activity is started from an Application context rather than an
        // activity. It is added before the branch, so a queued intent carries the flag too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (appInForeground) {
            application.startActivity(intent)
        } else {
            XLogger.debug("[ProviderAppLauncher] show notification")
            appApplication.queueIntent.set(intent)
            try {
                val title = NotificationUtil.notificationTitle(application)
                val message = NotificationUtil.notificationMessage(application)
                NotificationUtil.createTransactionNotification(application, title, message)
            } catch (ex: Exception) {
                XLogger.error(ex)
            }
        }
    }
}
