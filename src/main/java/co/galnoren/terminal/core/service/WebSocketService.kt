/*
 * Abstract service base that takes a factory for HttpClient instances rather than a single client.
 */
package co.galnoren.terminal.core.service

import io.ktor.client.HttpClient

abstract class WebSocketService(
    internal val builder: () -> HttpClient,
) : TerminalCommunicationService()
