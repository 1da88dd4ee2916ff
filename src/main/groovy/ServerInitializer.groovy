/*
 * Builds each accepted socket's Netty pipeline so it serves WebSocket connections on /ws and
 * bridges them to the shared ps source. HTTP handlers carry the upgrade handshake, then a
 * text-frame handler takes over. After the handshake completes, items from ps are pushed to the
 * client as text frames until it disconnects, and frames from the client are echoed back.
 */
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import io.netty.handler.stream.ChunkedWriteHandler

class ServerInitializer extends ChannelInitializer<SocketChannel> {
    /**
     * Untyped, so the later subscribe call is resolved at runtime on whatever object the
     * constructor receives.
     */
    Object ps
    ServerInitializer(ps){
        this.ps = ps
    }
    @Override
    void initChannel(SocketChannel ch) {
        // Order matters: the codec decodes HTTP before the aggregator joins it into one message of
        // at most 1048576 bytes (1 MiB), which the protocol handler needs to upgrade requests for
        // /ws.
        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1048576),new ChunkedWriteHandler(),
                new WebSocketServerProtocolHandler("/ws"))
        ch.pipeline().addLast(new SimpleChannelInboundHandler<TextWebSocketFrame>() {
            @Override
            void userEventTriggered(ChannelHandlerContext ctx,evt){
                println("userEventTriggered"+evt)
                // once the handshake is done, forward every published item to this client
                if (evt == WebSocketServerProtocolHandler.ServerHandshakeStateEvent.HANDSHAKE_COMPLETE){
                    // Each item is sent as its toString text, until the channel closes.
                    def sub = ps.subscribe{ctx.writeAndFlush(new TextWebSocketFrame(it.toString()))}
                    ctx.channel().closeFuture().addListener{ sub.dispose() }
                }else{
                    // Other events continue down the pipeline.
                    super.userEventTriggered(ctx, evt)
                }
            }
            @Override
            void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg) {
                // retain is needed because SimpleChannelInboundHandler releases msg after
                // channelRead0 returns, and the write still uses it.
                ctx.writeAndFlush(msg.retain())//回传给客户端

            }
        })
    }
}
