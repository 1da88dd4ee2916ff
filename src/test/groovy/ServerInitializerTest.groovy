/*
 * Checks the WebSocket feed in two ways. The first starts wsServer through bin/run as a separate
 * process and talks to it over /ws. The second binds ServerInitializer in-process on a free port,
 * to watch the PublishSubject gain a subscriber when a client connects and lose it when the client
 * closes.
 */
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.reactivex.subjects.PublishSubject
import org.junit.Test

import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ServerInitializerTest {

    // bin/run wsServer as a user starts it; a client on /ws gets its frame echoed and what is published
    @Test
    void clientGetsEchoAndPublishedLines() {
        int port = new ServerSocket(0).withCloseable { it.localPort }
        def pb = new ProcessBuilder(new File('bin/run').absolutePath, 'wsServer').redirectErrorStream(true)
        pb.environment().WS_PORT = port as String
        def p = pb.start()
        try {
            def out = p.inputStream.newReader()
            // readLine returns null once the process dies, which keeps the loop running, so the
            // alive assertion turns a crashed server into a failure rather than a hang.
            while (!out.readLine()?.contains('WebSocket feed')) assert p.alive
            def got = new LinkedBlockingQueue()
            def ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:$port/ws"), new WebSocket.Listener() {
                // request(1) asks for the next frame; without it the listener would receive no
                // further text. Returning null completes each frame at once.
                CompletionStage onText(WebSocket w, CharSequence data, boolean last) { got << data.toString(); w.request(1); null }
            }).join()
            ws.sendText('ping', true).join()
            assert got.poll(10, TimeUnit.SECONDS) == 'ping'
            // withWriter closes stdin after the line, so once the line is published the server
            // reaches end of input and stops, which waitFor then confirms.
            p.outputStream.withWriter { it.write('run 42 done\n') }
            assert got.poll(10, TimeUnit.SECONDS) == 'run 42 done'
            assert p.waitFor(10, TimeUnit.SECONDS)
        } finally {
            p.destroy()
        }
    }

    // a client that disconnects is no longer subscribed to the shared source
    @Test
    void closedClientIsUnsubscribed() {
        def ps = PublishSubject.create()
        def group = new NioEventLoopGroup()
        try {
            def ch = new ServerBootstrap().group(group).channel(NioServerSocketChannel).childHandler(new ServerInitializer(ps)).bind(0).sync().channel()
            def ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:${ch.localAddress().port}/ws"), new WebSocket.Listener() {}).join()
            // The subscription appears asynchronously after the handshake, so this polls up to 100
            // times at 50 ms, five seconds in all, instead of asserting at once.
            for (int i = 0; i < 100 && !ps.hasObservers(); i++) sleep 50
            assert ps.hasObservers()
            ws.sendClose(WebSocket.NORMAL_CLOSURE, '').join()
            for (int i = 0; i < 100 && ps.hasObservers(); i++) sleep 50
            assert !ps.hasObservers()
        } finally {
            group.shutdownGracefully()
        }
    }
}
