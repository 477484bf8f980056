/*
 * Declares a Platform type whose implementations must supply one read-only name string.
 */
package co.galnoren.terminal.app

interface Platform{
    val name: String
}
