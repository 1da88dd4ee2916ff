package drivers.gatling

import com.sun.net.httpserver.HttpServer
import org.junit.Test

class GatlingTest {

    // run_gatling's driver against the mvn stand-in, which makes real requests to a local server
    @Test
    void runMvnEndsWithResultCsvAndReports() {
        def hits = []
        // Port 0 lets the OS pick a free port, which the environment URL reads back from
        // server.address.
        def server = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
        // Each request path is recorded and answered 200; the length -1 tells HttpServer that no
        // body follows.
        server.createContext('/') { ex -> hits << ex.requestURI.path; ex.sendResponseHeaders(200, -1); ex.close() }
        server.start()
        def tmp = File.createTempDir()
        // runMvn may write last.json in the working folder, and hadLast records whether one was
        // already there so that the finally block deletes only a file this test created.
        def last = new File('last.json'), hadLast = last.exists()
        try {
            new File(tmp, 'pom.xml').text = '<project/>'
            def g = new Gatling(project_path: "$tmp/pom.xml", gatling_cls: 'perf.BasicSimulation',
                    environment: "http://127.0.0.1:${server.address.port}/app", numberUsers: '2',
                    maven_executable: new File('stubs/gatling/mvn').absolutePath, result_basepath: "$tmp/results").runMvn()
            // numberUsers '2' gives exactly two requests to /app.
            assert hits == ['/app', '/app']
            assert g.count == 2 && g.successful == 2 && g.failed == 0
            // Index 1 skips the header; the row must read timestamp, label, success and elapsed,
            // in that order.
            assert new File(g.result_dir, 'result.csv').readLines()[1] ==~ /\d+,GET \/app,true,\d+/
            assert ['metadata.json', 'summary.html', 'payload.json'].every { new File(g.result_dir, "results/$it").exists() }
            assert new File(tmp, 'results/runs.json').exists()
        } finally {
            server.stop(0)
            tmp.deleteDir()
            if (!hadLast) last.delete()
        }
    }

    // simulation.log with the record type first and the message column empty, as Gatling leaves it for OK
    @Test
    void simulationToResultKeepsRequestsWithoutMessage() {
        def tmp = File.createTempDir()
        try {
            new File(tmp, 'simulation.log').text = 'REQUEST\tsim\t1\t\thome\t1000\t1120\tOK\t\n' +
                    'REQUEST\tsim\t2\t\thome\t2000\t2300\tKO\tstatus.find.is(200), but actually found 500\n'
            assert new processors.Processor(result_dir: tmp.path).processTemplateByClass('gatling.simulation_to_result')
            // tail() drops the header row; elapsed is end minus start (1120 - 1000 = 120 and 2300
            // - 2000 = 300), and the KO line gives false even though its message column is filled.
            assert new File(tmp, 'result.csv').readLines().tail() == ['1000,home,true,120', '2000,home,false,300']
        } finally {
            tmp.deleteDir()
        }
    }
}
