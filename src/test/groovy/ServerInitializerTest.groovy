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
            while (!out.readLine()?.contains('WebSocket feed')) assert p.alive
            def got = new LinkedBlockingQueue()
            def ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:$port/ws"), new WebSocket.Listener() {
                CompletionStage onText(WebSocket w, CharSequence data, boolean last) { got << data.toString(); w.request(1); null }
            }).join()
            ws.sendText('ping', true).join()
            assert got.poll(10, TimeUnit.SECONDS) == 'ping'
            p.outputStream.withWriter { it.write('run 42 done\n') }
            assert got.poll(10, TimeUnit.SECONDS) == 'run 42 done'
            assert p.waitFor(10, TimeUnit.SECONDS)
        } finally {
            p.destroy()
        }
    }
}
