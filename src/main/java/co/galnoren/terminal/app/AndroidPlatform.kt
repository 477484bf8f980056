/*
 * Reports the platform name as "Android" followed by the device's SDK level.
 */
package co.galnoren.terminal.app

import android.os.Build

internal class AndroidPlatform : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
