package co.galnoren.terminal.app.service

import io.ktor.server.application.ApplicationCall
import io.ktor.util.AttributeKey
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter

/**
 * Watches one connection: when the client goes away while its call has not been answered, the
 * block the call stored under [ABORT_HANDLER_KEY] (ApplicationCall.invokeOnAbort) runs.
 */
class AbortableRequestHandler : ChannelInboundHandlerAdapter() {
    private var call: ApplicationCall? = null

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (msg is ApplicationCall) call = msg
        ctx.fireChannelRead(msg)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        call?.takeUnless { it.response.isSent }?.attributes?.getOrNull(ABORT_HANDLER_KEY)?.invoke()
        call = null
        ctx.fireChannelInactive()
    }

    companion object {
        val ABORT_HANDLER_KEY = AttributeKey<() -> Unit>("AbortHandler")
    }
}
