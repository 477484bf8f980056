/*
 * Looks up a device serial number through the hidden SystemProperties.get, trying several keys and
 * then Build.SERIAL, and returns null for Build.UNKNOWN.
 */
package co.galnoren.terminal.app

import android.os.Build

object Device {
    fun getSerialNumber(): String? {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val get = clazz.getMethod("get", String::class.java)
            // Each later lookup runs only while the previous one returned an empty string, and any
            // reflection failure is caught and yields null.
            var serial = get.invoke(clazz, "gsm.sn1") as String?
            if (serial == "") serial = get.invoke(clazz, "ril.serialnumber") as String?
            if (serial == "") serial = get.invoke(clazz, "ro.serialno") as String?
            if (serial == "") serial = get.invoke(clazz, "sys.serialnumber") as String?
            if (serial == "") serial = Build.SERIAL
            // If none of the methods above worked
            if (serial == Build.UNKNOWN) null else serial
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
