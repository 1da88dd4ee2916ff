/*
 * Tests bin/run as separate processes. One plan run of three loops happens once in runPlan, and
 * its folder and output are shared through the static fields by the first two tests. The failure
 * and kill tests work in subfolders of dir, so their last.json never replaces the shared one.
 * start sets the environment and merges stderr into stdout, and run also waits and returns
 * everything the process printed.
 */
package drivers.jmeter

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonSlurper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import java.util.concurrent.TimeUnit

// runJmeter, killJmeter and processor jmeter.all started as bin/run starts them, in a temp dir,
// with JMETER_EXECUTABLE naming the stand-in and the plan hitting a local server.
class JMeterTest {
    /**
     * Set once in runPlan and read by every test; stop clears them after the last test.
     */
    static HttpServer server
    static File dir
    static String runOut

    @BeforeClass
    static void runPlan() {
        // the app under test: '/' answers 200, every other path 404
        server = HttpServer.create(new InetSocketAddress('localhost', 0), 0)
        // The response always has the 2-byte body 'ok', so only the status code tells samples to
        // '/' apart from samples to other paths.
        server.createContext('/') { ex -> ex.sendResponseHeaders(ex.requestURI.path == '/' ? 200 : 404, 2); ex.responseBody.withCloseable { it << 'ok' } }
        server.start()
        dir = File.createTempDir()
        runOut = run(dir, runJmeter('3'))
    }

    @AfterClass
    static void stop() { server.stop(0); dir.deleteDir() }

    /**
     * Builds the runJmeter arguments; the port and loop count reach the plan as -J properties, and
     * a loop count of '-1' runs until stopped.
     */
    static String[] runJmeter(String loops) {
        ['runJmeter', '-j', new File('src/test/resources/jmeter/two_samplers.jmx').absolutePath,
         '--cmdLine', "-Jport=${server.address.port} -Jloops=${loops}"] as String[]
    }

    static Process start(File cwd, String... args) {
        // stderr is merged into stdout so that one read collects all the output for assertion
        // messages.
        def pb = new ProcessBuilder([new File('bin/run').absolutePath] + args.toList()).directory(cwd).redirectErrorStream(true)
        pb.environment().JMETER_EXECUTABLE = new File('stubs/jmeter/jmeter').absolutePath
        pb.start()
    }

    static String run(File cwd, String... args) {
        def p = start(cwd, args)
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        def out = p.inputStream.text
        p.waitFor()
        out
    }

    /**
     * result_dir in last.json is relative to the folder the run started in.
     */
    static File resultDir(File cwd) { new File(cwd, new JsonSlurper().parse(new File(cwd, 'last.json')).result_dir as String) }

    @Test
    void runJmeterRunsThePlanAndRendersTheReports() {
        def rd = resultDir(dir)
        def meta = new JsonSlurper().parse(new File(rd, 'results/metadata.json'))
        // runOut is the assertion message, so a failure prints what bin/run wrote.
        assert [meta.job_status, meta.count, meta.successful, meta.failed] == ['COMPLETED', 12, 6, 6]: runOut
        // runs.json in the working folder must list exactly this run's id.
        assert new JsonSlurper().parse(new File(dir, 'results/runs.json'))*.id == [meta.id]
        assert new File(rd, 'results/summary.html').text.contains('about')
        assert new JsonSlurper().parse(new File(rd, 'results/payload.json')).stats.All.countKO == 6
    }

    @Test
    void processorJmeterAllRendersTheLastRunAgain() {
        def reports = ['summary.html', 'payload.json'].collect { new File(resultDir(dir), "results/$it") }
        // The reports are deleted first, so the assertion below only passes if '-r last'
        // regenerates them from last.json.
        reports*.delete()
        def out = run(dir, 'processor', 'jmeter.all', '-r', 'last')
        assert reports.every { it.length() > 0 }: out
    }

    @Test
    void runJmeterFailsWithTheCauseWhenJMeterCannotStart() {
        def cwd = new File(dir, 'nojmeter')
        cwd.mkdirs()
        def pb = new ProcessBuilder([new File('bin/run').absolutePath] + runJmeter('1').toList()).directory(cwd).redirectErrorStream(true)
        // JMETER_EXECUTABLE names a file that does not exist, so starting JMeter fails and Java's
        // "Cannot run program" message must reach the output together with a nonzero exit.
        pb.environment().JMETER_EXECUTABLE = new File(cwd, 'no-jmeter-here').path
        def p = pb.start()
        def out = p.inputStream.text
        assert p.waitFor() != 0 && out.contains('Cannot run program'): out
    }

    @Test
    void killJmeterStopsARunningTest() {
        def cwd = new File(dir, 'kill')
        cwd.mkdirs()
        def p = start(cwd, runJmeter('-1'))
        try {
            // Polls for up to 300 × 100 ms = 30 s, until last.json exists and result.csv holds
            // more than 300 bytes, so samples are being written before the shutdown is sent.
            for (int i = 0; i < 300 && !(new File(cwd, 'last.json').exists() && new File(resultDir(cwd), 'result.csv').length() > 300); i++) sleep 100
            assert run(cwd, 'killJmeter', '-f', 'last.json').contains('sending Shutdown')
            assert p.waitFor(30, TimeUnit.SECONDS)
            assert new JsonSlurper().parse(new File(resultDir(cwd), 'results/metadata.json')).job_status == 'COMPLETED'
        } finally {
            // Descendants are destroyed before the process itself, so a run that ignored the
            // shutdown does not outlive the test.
            p.descendants().each { it.destroyForcibly() }
            p.destroyForcibly()
        }
    }
}
