/*
 * Starts ResultActivity inside the hosting TerminalApplication and lets the caller decorate the
 * intent through the builder lambda. If the application has activities, the intent is started at
 * once. Otherwise it is parked in queueIntent, and onLaunchAppFailed is called so a subclass can
 * react. Availability depends only on whether ResultActivity's scheme can be handled, whatever
 * package name is passed.
 */
package co.galnoren.terminal.cashup.launcher

import android.app.Application
import android.content.Intent
import co.galnoren.terminal.cashup.CashupProviderAppLauncher
import co.galnoren.terminal.cashup.activity.ResultActivity
import co.galnoren.terminal.core.application.TerminalApplication
import co.galnoren.terminal.core.data.TerminalDevice
import co.galnoren.terminal.core.util.XLogger

open class CashupAppLauncher(val appApplication: TerminalApplication) :
    CashupProviderAppLauncher() {

    val application: Application?
        get() = appApplication

    override suspend fun launchApp(
        device: TerminalDevice,
        packageName: String,
        builder: (Intent) -> Intent
    ): Boolean {
        // Clears any intent queued by an earlier launch so it does not stay in place for this new
        // request.
        appApplication.queueIntent.set(null)
        XLogger.debug("[ProviderAppLauncher] application: $application")
        application?.let {
            XLogger.debug("[ProviderAppLauncher] application: $it")
            // The intent returned by the builder is the one launched, not the original. The method
            // returns true even when the intent is only queued.
            val intent = Intent(it, ResultActivity::class.java)
            val newIntent = builder(intent)
            launchApp(it, newIntent)
            XLogger.debug("[ProviderAppLauncher] intent: $intent")
            return true
        }
        return false
    }

    override fun isProviderAppAvailable(packageName: String): Boolean {
        return ResultActivity.isSchemeAvailable(appApplication)
    }

    fun launchApp(application: Application, intent: Intent) {
        val hasActivity = appApplication.hasActivity
        XLogger.debug("[ProviderAppLauncher] $hasActivity")

        // NEW_TASK is needed because startActivity is called on an Application context, not on an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (hasActivity) {
            XLogger.debug("[ProviderAppLauncher] activity: ${appApplication.activities.first()}")
            application.startActivity(intent)
        } else {
            XLogger.debug("[ProviderAppLauncher] show notification")
            appApplication.queueIntent.set(intent)

            // Exceptions from the subclass hook are only logged, so the intent stays queued and
            // launchApp returns normally.
            try {
                onLaunchAppFailed(application)
            } catch (e: Exception) {
                XLogger.error(e)
            }
        }
    }

    /**
     * Does nothing by default. Subclasses override it to react when the intent could only be
     * queued.
     */
    protected open fun onLaunchAppFailed(application: Application) {
    }
}
