package co.galnoren.terminal.app.util

import co.galnoren.terminal.app.data.SettingsConfig
import co.galnoren.terminal.h2h.TerminalH2H
import co.galnoren.terminal.h2h.data.TerminalDevice

fun registerDevices(devices: List<TerminalDevice>, restart: Boolean = true): List<TerminalDevice> {
    val filteredDevices = devices.filter { it.active }

    TerminalH2H.registerDevices(filteredDevices, restart)

    return filteredDevices
}

fun SettingsConfig.transformDevices(): SettingsConfig {
    val devices = if (TerminalH2H.isProviderAppAvailable) {
        // Keeps the id and active components and drops the second.
        devices.map { (id, _, active) -> TerminalDevice(id, "0.0.0.0", active) }
    } else {
        devices
    }
    return this.copy(devices = devices)
}
