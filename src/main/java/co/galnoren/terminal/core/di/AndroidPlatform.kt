/*
 * Reports the Android platform to shared code under the name "android".
 */
package co.galnoren.terminal.core.di

class AndroidPlatform : Platform {
  override val name: String = "android"
}
