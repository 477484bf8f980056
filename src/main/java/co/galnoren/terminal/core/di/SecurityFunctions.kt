/*
 * Each call builds a new Security around the given API key.
 */
package co.galnoren.terminal.core.di

fun getSecurity(apiKey: String): BaseSecurity = Security(apiKey)
