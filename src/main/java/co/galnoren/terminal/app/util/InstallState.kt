/*
 * Update states: idle, downloading with fraction done, installing, or failed with a message.
 */
package co.galnoren.terminal.app.util

sealed class InstallState {
    object Idle : InstallState()
    data class Downloading(val progress: Float) : InstallState()
    object Installing : InstallState()
    data class Failed(val message: String) : InstallState()
}
