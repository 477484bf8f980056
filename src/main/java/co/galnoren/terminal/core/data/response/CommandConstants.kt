/*
 * Holds one compile-time string constant shared through a singleton object.
 */
package co.galnoren.terminal.core.data.response

object CommandConstants {
    const val COMMAND_ID_PREFIX = "ComID_"
}
