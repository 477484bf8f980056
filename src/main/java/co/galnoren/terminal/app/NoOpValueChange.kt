/*
 * Shared callback that accepts any value, including null, and ignores it.
 */
package co.galnoren.terminal.app

val NoOpValueChange: (Any?) -> Unit = {}
