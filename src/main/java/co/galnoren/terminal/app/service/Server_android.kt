/*
 * Stores an abort callback in the call's attributes under AbortableRequestHandler's key, replacing
 * any earlier one.
 */
package co.galnoren.terminal.app.service

import io.ktor.server.application.ApplicationCall

fun ApplicationCall.invokeOnAbort(block: () -> Unit) {
    attributes.put(AbortableRequestHandler.ABORT_HANDLER_KEY, block)
}
