/*
 * Declares a single read-only name that each platform implementation exposes.
 */
package co.galnoren.terminal.core.di

interface Platform {
    val name: String
}
