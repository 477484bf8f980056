/*
 * Holds an app's package id, display label and version string.
 */
package co.galnoren.terminal.core

data class AppInformation(
  val appId: String,
  val appName: String,
  val version: String,
)
