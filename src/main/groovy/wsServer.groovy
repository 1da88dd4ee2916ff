/*
 * Starts the WebSocket feed: binds ServerInitializer on port ws.port / WS_PORT (default 8080) and
 * publishes each line read from stdin to every client on /ws; end of input stops it.
 */
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.reactivex.subjects.PublishSubject

def port = (System.getProperty('ws.port') ?: System.getenv('WS_PORT') ?: '8080') as int
def ps = PublishSubject.create()
def group = new NioEventLoopGroup()
try {
    def ch = new ServerBootstrap().group(group).channel(NioServerSocketChannel)
            .childHandler(new ServerInitializer(ps)).bind(port).sync().channel()
    println("WebSocket feed on ws://localhost:${port}/ws")
    System.in.eachLine { ps.onNext(it) }
    ch.close().sync()
} finally {
    group.shutdownGracefully()
}
