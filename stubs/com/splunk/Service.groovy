/*
 * Stand-in for the Splunk Java SDK: connect logs in to the search stand-in
 * (POST /services/auth/login) and keeps the session key every later call sends.
 */
package com.splunk

import groovy.json.JsonSlurper

class Service {
    String base
    String sessionKey
    String app

    static Service connect(Map<String, Object> args) {
        def service = new Service(base: "http://${args.host}:${args.port}", app: args.app)
        def login = service.post('/services/auth/login', [username: args.username, password: args.password])
        service.sessionKey = login.sessionKey
        service
    }

    JobCollection getJobs() { new JobCollection(service: this) }

    def post(String path, Map form) {
        def conn = open(path)
        conn.requestMethod = 'POST'
        conn.doOutput = true
        conn.outputStream.withWriter('UTF-8') { it << encode(form) }
        new JsonSlurper().parse(read(conn))
    }

    InputStream get(String path, Map query = [:]) {
        read(open(path + (query ? '?' + encode(query) : '')))
    }

    private HttpURLConnection open(String path) {
        def conn = (HttpURLConnection) new URL(base + path).openConnection()
        if (sessionKey) conn.setRequestProperty('Authorization', "Splunk ${sessionKey}")
        conn
    }

    private static InputStream read(HttpURLConnection conn) {
        // Errors surface here as an IOException that carries the status and body, where the Splunk
        // SDK throws its own HttpException.
        if (conn.responseCode >= 400) throw new IOException("HTTP ${conn.responseCode}: ${conn.errorStream?.text}")
        conn.inputStream
    }

    private static String encode(Map form) {
        form.collect { k, v -> URLEncoder.encode(k as String, 'UTF-8') + '=' + URLEncoder.encode(v as String, 'UTF-8') }.join('&')
    }
}
