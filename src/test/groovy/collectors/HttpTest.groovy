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
            def get = new Http(base, ['X-Key': 'd']).get('/x?y=1', ['X-Key': 'call'])
            assert get.code == 201 && get.json == [method: 'GET', path: '/x?y=1', key: 'call', body: '']
            assert new Http(base, ['X-Key': 'd']).post('/p', 'hello').json == [method: 'POST', path: '/p', key: 'd', body: 'hello']
            assert new HttpInsecure(base).post('/i', 'x').json.body == 'x'
        } finally {
            server.stop(0)
        }
    }
}
