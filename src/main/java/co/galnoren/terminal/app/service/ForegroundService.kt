/*
 * Concrete subclass handed to TerminalH2H.useForegroundService by the boot receiver.
 */
package co.galnoren.terminal.app.service

import co.galnoren.terminal.h2h.TerminalGatewayForegroundService

class ForegroundService : TerminalGatewayForegroundService()
