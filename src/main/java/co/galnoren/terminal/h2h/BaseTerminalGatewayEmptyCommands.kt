package co.galnoren.terminal.h2h

class BaseTerminalGatewayEmptyCommands(private val gateway: BaseTerminalGateway) {
    suspend operator fun invoke() {
        try {
            // An empty command list sends nothing; only the result's error is used.
            val result = gateway.commands(emptyList())

            if (result.error != null) {
                gateway.errorFlow.tryEmit(result.error)
            } else {
                gateway.errorFlow.tryEmit(null)
            }
        } catch (ignored: Exception) {
        }
    }
}
