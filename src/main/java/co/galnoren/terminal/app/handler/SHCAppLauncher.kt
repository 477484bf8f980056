/*
 * Launches a provider app for a terminal device request. launchApp fetches the target package's
 * launch intent, lets the caller's builder adjust it, and then follows the same path as
 * AtomAppLauncher: it starts the intent now when the app has an activity, or queues it and posts a
 * notification. The superclass gets this app's package name and the shc ResultActivity class name.
 * Availability means the package has a launch intent.
 */
package co.galnoren.terminal.app.handler

import android.app.Application
import android.content.Intent
import co.galnoren.terminal.app.AppApplication
import co.galnoren.terminal.app.util.NotificationUtil
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.util.XLogger
import co.galnoren.terminal.shc.SHCProviderAppLauncher
import co.galnoren.terminal.shc.activity.ResultActivity

class SHCAppLauncher(val appApplication: AppApplication) : SHCProviderAppLauncher(
    providerName = appApplication.packageName,
    className = ResultActivity::class.java.name
) {

    override val application: Application?
        get() = appApplication

    override suspend fun launchApp(
        device: TerminalDevice,
        packageName: String,
        builder: (Intent) -> Intent
    ): Boolean {
        // Reset before any check, so even a false result leaves no earlier intent queued.
        appApplication.queueIntent.set(null)
        XLogger.debug("[ProviderAppLauncher] application: $application")
        return application?.let {
            XLogger.debug("[ProviderAppLauncher] application: $it")

            // return@let exits only the lambda, making the whole call return false when the
            // package has no launch intent.
            val launchIntent = it.packageManager.getLaunchIntentForPackage(packageName) ?: return@let false
            val intent = builder(launchIntent)
            XLogger.debug("[ProviderAppLauncher] intent: $intent")
            launchApp(application = it, intent = intent)
            true
        } ?: false
    }

    override fun isProviderAppAvailable(packageName: String): Boolean {
        return application?.packageManager?.getLaunchIntentForPackage(packageName) != null
    }

    fun launchApp(application: Application, intent: Intent) {
        val appInForeground = appApplication.hasActivity

        XLogger.debug("[ProviderAppLauncher] $appInForeground")

        // No flag is added here. Launch intents from getLaunchIntentForPackage already carry
        // FLAG_ACTIVITY_NEW_TASK, unless the builder replaces the intent.
        if (appInForeground) {
            appApplication.startActivity(intent)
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
