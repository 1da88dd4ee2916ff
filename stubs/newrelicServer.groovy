/*
 * Stand-in for the New Relic v2 REST API that collectors/newrelic/Newrelic calls (point
 * NEWRELIC_URL at it). Serves only the paths it sends, each needing an X-Api-Key header:
 * GET /v2/applications/<app>/instances.json and
 * GET /v2/applications/<app>[/instances/<id>]/metrics/data.json?names[]=..&from=..&to=..[&period=..&summarize=true].
 * Answers are computed from the request: two instances per app id, and for each asked name one
 * timeslice per period (default: the range split into at most 60 slices of >= 60 s) from `from`
 * to `to`, with values derived from the name and the slice time.
 * Start: bin/run stubs/newrelicServer.groovy [port]   (port defaults to NEWRELIC_PORT, else 8090; 0
 * picks a free one). Returns the started com.sun.net.httpserver.HttpServer.
 */
import com.sun.net.httpserver.HttpServer

import groovy.json.JsonOutput

import java.text.SimpleDateFormat

def port = (args ? args[0] : System.getenv('NEWRELIC_PORT') ?: '8090') as int
def out = { new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'").with { timeZone = TimeZone.getTimeZone('UTC'); it } }
// from/to come as yyyy-MM-dd'T'HH:mm:ss+0000; an unencoded '+' arrives decoded as a space
def time = { String t -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(t.replace(' ', '+')) }

def server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
server.createContext('/v2/applications/') { ex ->
    def params = (ex.requestURI.rawQuery ?: '').split('&').findAll { it }.collect { p -> p.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } }
    def param = { k -> params.find { it[0] == k }?.getAt(1) }
    def app = (ex.requestURI.path =~ '^/v2/applications/([^/]+)/(instances\\.json|(instances/([^/]+)/)?metrics/data\\.json)$').with { it.matches() ? [it.group(1), it.group(2), it.group(4)] : null }
    def code = 200, body
    if (!ex.requestHeaders.getFirst('X-Api-Key')) {
        code = 401; body = [error: [title: 'Invalid API key']]
    } else if (app && app[1] == 'instances.json') {
        body = [application_instances: (1..2).collect { i ->
            def id = (app[0].hashCode() & 0xffff) * 10 + i
            [id: id, application_name: app[0], host: "${app[0]}-host-${i}".toString(), application_summary: [response_time: (id % 97) + 0.5, throughput: id % 1000, error_rate: (id % 7) / 100, instance_count: 1]]
        }]
    } else if (app) {
        def to = param('to') ? time(param('to')) : new Date()
        def from = param('from') ? time(param('from')) : new Date(to.time - 1800000L)
        long span = Math.max(to.time - from.time, 0L)
        long period = param('summarize') == 'true' ? Math.max(span, 1000L) : param('period') ? (param('period') as long) * 1000 : Math.max(60000L, ((long) Math.ceil(span / 60000d / 60)) * 60000L)
        def metrics = params.findAll { it[0] == 'names[]' }.collect { n ->
            def slices = []
            for (long t = from.time; t < to.time; t += period) {
                def v = ((n[1] + t).hashCode() & 0xffff) / 100
                slices << [from: out().format(new Date(t)), to: out().format(new Date(Math.min(t + period, to.time))), values: [average_value: v, min_value: v / 2, max_value: v * 2, call_count: (long) (period / 1000)]]
            }
            [name: n[1], timeslices: slices]
        }
        body = [metric_data: [from: out().format(from), to: out().format(to), metrics_found: metrics*.name, metrics: metrics]]
    } else {
        code = 404; body = [error: [title: 'Unknown path']]
    }
    def bytes = JsonOutput.toJson(body).getBytes('UTF-8')
    ex.responseHeaders.add('Content-Type', 'application/json')
    ex.sendResponseHeaders(code, bytes.length)
    ex.responseBody.withStream { it.write(bytes) }
}
server.start()
println "New Relic API stand-in listening on http://localhost:${server.address.port}"
server
