/*
 * Local receiver standing in for the events endpoint (dashboard) and the metrics proxy.
 * Start: bin/run stubs/eventsReceiver.groovy [http port] [metrics port] [folder]
 * (defaults EVENTS_PORT else 8091, METRICS_PORT else 2878, ./events). Every HTTP POST body is stored
 * as <folder>/<n>.json and answered 200 with {"status":"ok"}; every line sent to the metrics port is
 * appended to <folder>/metrics.txt.
 */
import com.sun.net.httpserver.HttpServer

int httpPort = (args ? args[0] : System.getenv('EVENTS_PORT') ?: '8091') as int
int metricsPort = (args.length > 1 ? args[1] : System.getenv('METRICS_PORT') ?: '2878') as int
def folder = new File(args.length > 2 ? args[2] : 'events')
folder.mkdirs()
int n = 0
def http = HttpServer.create(new InetSocketAddress('127.0.0.1', httpPort), 0)
http.createContext('/') { ex ->
    def file = new File(folder, "${++n}.json")
    file.bytes = ex.requestBody.bytes
    println "${ex.requestMethod} ${ex.requestURI} -> ${file.name}"
    def out = '{"status":"ok"}'.bytes
    ex.sendResponseHeaders(200, out.length)
    ex.responseBody.withStream { it.write(out) }
}
http.start()
def metrics = new ServerSocket(metricsPort, 50, InetAddress.getByName('127.0.0.1'))
println "events receiver on http://localhost:${httpPort}/, metric lines on localhost:${metricsPort}, folder ${folder.absolutePath}"
while (true) {
    def socket = metrics.accept()
    Thread.start {
        socket.withCloseable { s -> s.inputStream.eachLine { line -> synchronized (folder) { new File(folder, 'metrics.txt') << line + '\n' } } }
    }
}
