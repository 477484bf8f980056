/*
 * Each call to getPlatform creates a new AndroidPlatform.
 */
package co.galnoren.terminal.core.di

fun getPlatform(): Platform = AndroidPlatform()
