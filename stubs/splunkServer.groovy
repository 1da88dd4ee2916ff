/*
 * Stand-in for the Splunk search server (REST API on the management port) that the Splunk SDK
 * stand-in in stubs/com/splunk talks to over plain HTTP. Serves only what that SDK stand-in calls:
 * POST /services/auth/login, POST /services/search/jobs, GET /services/search/jobs/<sid> and
 * GET /services/search/jobs/<sid>/results (output_mode json, csv, xml or raw, count). Results are
 * computed from the search and its time range: one row per hour from earliest_time to latest_time,
 * with the fields named by a trailing "| table a b" (else _time and _raw).
 * Start: bin/run stubs/splunkServer.groovy [port]   (port defaults to SPLUNK_PORT, else 8089; 0 picks
 * a free one). Returns the started com.sun.net.httpserver.HttpServer.
 */
import com.sun.net.httpserver.HttpServer

import groovy.json.JsonOutput

import java.text.SimpleDateFormat

def port = (args ? args[0] : System.getenv('SPLUNK_PORT') ?: '8089') as int
def sessions = [] as Set
def jobs = [:]

def form = { String s -> (s ?: '').split('&').findAll { it }.collectEntries { p -> def kv = p.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') }; [kv[0], kv[1] ?: ''] } }
def iso = { new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") }
def time = { String t -> !t || t == 'now' ? new Date() : iso().parse(t) }

def rows = { job ->
    def table = (job.search =~ /\|\s*table\s+([^|]+)$/)
    def fields = table ? table[0][1].split(/[\s,]+/).findAll { it } : ['_time', '_raw']
    def terms = job.search.split('\\|')[0].replaceFirst(/^\s*search\s+/, '').trim()
    def found = []
    for (long t = time(job.earliest_time).time; t < time(job.latest_time).time && found.size() < job.count; t += 3600000L) {
        def at = iso().format(new Date(t))
        found << fields.collectEntries { f -> [f, f == '_time' ? at : f == '_raw' ? "${at} ${terms}".toString() : "${f}-${Integer.toHexString((terms + at).hashCode())}".toString()] }
    }
    [fields, found]
}
def csvCell = { v -> v.contains(',') || v.contains('"') ? '"' + v.replace('"', '""') + '"' : v }
def xmlText = { v -> v.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace("'", '&apos;') }

def server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
server.createContext('/services') { ex ->
    def path = ex.requestURI.path
    def params = form(ex.requestURI.rawQuery) + form(ex.requestBody.getText('UTF-8'))
    def code = 200, body
    def sid = (path =~ '^/services/search/jobs/([^/]+)(/results)?$').with { it.matches() ? [it.group(1), it.group(2)] : null }
    if (path == '/services/auth/login' && params.username) {
        def key = UUID.randomUUID().toString()
        sessions << key
        body = JsonOutput.toJson([sessionKey: key])
    } else if (!sessions.contains(ex.requestHeaders.getFirst('Authorization')?.replaceFirst('^Splunk ', ''))) {
        code = 401; body = '{"messages":[{"type":"WARN","text":"call not properly authenticated"}]}'
    } else if (path == '/services/search/jobs' && ex.requestMethod == 'POST') {
        def id = "${jobs.size() + 1}.${System.currentTimeMillis()}".toString()
        jobs[id] = params
        body = JsonOutput.toJson([sid: id])
    } else if (sid && jobs[sid[0]] && !sid[1]) {
        body = JsonOutput.toJson([sid: sid[0], isDone: true])
    } else if (sid && jobs[sid[0]]) {
        def (fields, result) = rows(jobs[sid[0]] + [count: (params.count ?: '100') as int])
        switch (params.output_mode) {
            case 'csv': body = ([fields.join(',')] + result.collect { r -> fields.collect { csvCell(r[it]) }.join(',') }).join('\n') + '\n'; break
            case 'xml': body = "<?xml version='1.0' encoding='UTF-8'?>\n<results preview='0'>\n<meta><fieldOrder>${fields.collect { "<field>${it}</field>" }.join('')}</fieldOrder></meta>\n" +
                    result.withIndex().collect { r, i -> "<result offset='${i}'>" + fields.collect { "<field k='${it}'><value><text>${xmlText(r[it])}</text></value></field>" }.join('') + '</result>\n' }.join('') + '</results>\n'; break
            case 'raw': body = result.collect { r -> r._raw ?: fields.collect { r[it] }.join(' ') }.join('\n') + '\n'; break
            default: body = JsonOutput.prettyPrint(JsonOutput.toJson([preview: false, init_offset: 0, fields: fields.collect { [name: it] }, results: result]))
        }
    } else {
        code = 404; body = '{"messages":[{"type":"ERROR","text":"Unknown sid or path"}]}'
    }
    def bytes = body.getBytes('UTF-8')
    ex.sendResponseHeaders(code, bytes.length)
    ex.responseBody.withStream { it.write(bytes) }
}
server.start()
println "Splunk search stand-in listening on http://localhost:${server.address.port}"
server
