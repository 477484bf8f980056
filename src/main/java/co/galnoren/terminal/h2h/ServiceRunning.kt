/*
 * Reports whether any service that the ActivityManager lists as running has the given class's
 * name, and returns false when none matches.
 */
package co.galnoren.terminal.h2h

import android.app.ActivityManager
import android.content.Context

internal fun Context.isMyServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            return true
        }
    }
    return false
}
