/*
 * Exercises the Http and HttpInsecure clients against an in-process HttpServer on a free port. The
 * first handler echoes the method, URI, X-Key header and body back as JSON with status 201. The
 * second answers 204 with no body for /none, and otherwise replies with the method and URI as
 * plain text.
 */
package collectors

import com.sun.net.httpserver.HttpServer
import org.junit.Test

class HttpTest {

    @Test
    void getAndPostAgainstLocalServerPlainAndInsecure() {
        def server = HttpServer.create(new InetSocketAddress('localhost', 0), 0)
        server.createContext('/') { ex ->
            def bytes = """{"method":"${ex.requestMethod}","path":"${ex.requestURI}","key":"${ex.requestHeaders.getFirst('X-Key')}","body":"${ex.requestBody.text}"}""".bytes
            ex.sendResponseHeaders(201, bytes.length)
            ex.responseBody.withStream { it.write(bytes) }
        }
        server.start()
        try {
            def base = "http://localhost:${server.address.port}"
            // The per-call X-Key replaces the default given to the constructor, so the echo shows
            // call; a GET sends an empty body.
            def get = new Http(base, ['X-Key': 'd']).get('/x?y=1', ['X-Key': 'call'])
            assert get.code == 201 && get.json == [method: 'GET', path: '/x?y=1', key: 'call', body: '']
            // With no per-call headers, the constructor default d is sent.
            assert new Http(base, ['X-Key': 'd']).post('/p', 'hello').json == [method: 'POST', path: '/p', key: 'd', body: 'hello']
            assert new HttpInsecure(base).post('/i', 'x').json.body == 'x'
        } finally {
            server.stop(0)
        }
    }

    // the single-connection client takes a next request after a DELETE answered with a body, and
    // a reply with no content gives an empty body
    @Test
    void deleteWithBodyThenNextRequestAndNoContentReplies() {
        def server = HttpServer.create(new InetSocketAddress('localhost', 0), 0)
        server.createContext('/') { ex ->
            def bytes = "${ex.requestMethod} ${ex.requestURI}".bytes
            // Passing -1 as the length sends 204 with no body, which the assertions expect to read
            // as an empty string for GET, POST and PATCH alike.
            ex.sendResponseHeaders(ex.requestURI.path == '/none' ? 204 : 200, ex.requestURI.path == '/none' ? -1 : bytes.length)
            ex.responseBody.withStream { if (ex.requestURI.path != '/none') it.write(bytes) }
        }
        server.start()
        try {
            def http = new Http("http://localhost:${server.address.port}")
            // The DELETE reply carries the text DELETE /item/1, and the following GET on the same
            // Http object shows the client still works after reading that body.
            assert http.delete('/item/1').code == 200
            assert http.get('/item/2').body == 'GET /item/2'
            assert [http.get('/none'), http.post('/none', 'x'), http.patch('/none', 'x')]*.body == ['', '', '']
        } finally {
            server.stop(0)
        }
    }
}
