/*
 * Returns the first non-loopback IPv4 address found across the network interfaces, in enumeration
 * order, or an empty string when there is none.
 */
package co.galnoren.terminal.core.di

import java.net.Inet4Address
import java.net.NetworkInterface

fun getDeviceIPAddress() = getIpv4HostAddress()

fun getIpv4HostAddress(): String {
    NetworkInterface.getNetworkInterfaces()?.toList()?.map { networkInterface ->
        networkInterface.inetAddresses?.toList()?.find {
            !it.isLoopbackAddress && it is Inet4Address
        }?.let { return it.hostAddress ?: "" }
    }
    return ""
}

@get:JvmName("deviceIPAddress")
val deviceIPAddress: String? get() = getDeviceIPAddress()
