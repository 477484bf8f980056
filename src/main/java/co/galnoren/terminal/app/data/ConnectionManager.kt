package co.galnoren.terminal.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * ConnectionManager is an object that holds the connection configuration as observable Compose state.
 */
object ConnectionManager {
  /**
   * Backed by Compose state, so composables reading these recompose when either value changes.
   */
  var connectionType: ConnectionType by mutableStateOf(ConnectionType.HOST_TO_HOST)

  /**
   * Kept as text, starting at "8080".
   */
  var port: String by mutableStateOf("8080")
}
