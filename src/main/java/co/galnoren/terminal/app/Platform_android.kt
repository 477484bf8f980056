/*
 * Supplies a Platform by building a new AndroidPlatform each time getPlatform is called.
 */
package co.galnoren.terminal.app

fun getPlatform(): Platform = AndroidPlatform()
