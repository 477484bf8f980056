/*
 * Extension that returns the ErrorCode's responseCode, which may be null, as an HTTP response
 * code.
 */
package co.galnoren.terminal.core.data

public fun ErrorCode.getHttpResponseCode(): Int? = responseCode
