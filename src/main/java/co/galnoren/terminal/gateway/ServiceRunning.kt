package co.galnoren.terminal.gateway

import android.app.ActivityManager
import android.content.Context

/**
 * An extension function on Context to check if a service is running.
 * Note: This method is deprecated but can be useful in specific scenarios
 * if you have a legacy need. For modern Android, consider other bounding mechanisms.
 */
@Suppress("DEPRECATION") // getRunningServices is deprecated
fun Context.isMyServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // From API 26 this returns only the caller's own services, which is all this check needs.
    // MAX_VALUE leaves the list uncapped.
    manager.getRunningServices(Integer.MAX_VALUE).forEach {
        // Matches exact class names, so a subclass matches only its own name.
        if (serviceClass.name == it.service.className) {
            return true
        }
    }
    return false
}
