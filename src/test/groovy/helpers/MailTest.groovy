/*
 * Tests the mail and emailAndEmit scripts in-process against local servers: a GreenMail SMTP
 * server, an HttpServer that records the posted events, and a ServerSocket that collects metric
 * lines. Hosts and ports reach the scripts as system properties. run sets and clears the mail ones
 * around each call, and the second test sets and clears the events and metrics ones itself. JUnit
 * creates a new instance per test, so each test gets its own port, GreenMail and temp folder.
 */
package helpers

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import org.junit.Test
import processors.Processor

class MailTest {

    /**
     * Opens a socket on port 0 only to learn a free port number, then closes it so that GreenMail
     * can bind that port.
     */
    int port = new ServerSocket(0).withCloseable { it.localPort }
    GreenMail mail = new GreenMail(new ServerSetup(port, '127.0.0.1', ServerSetup.PROTOCOL_SMTP))
    File tmp = File.createTempDir()

    def run(String script, List args) {
        def props = ['mail.host': '127.0.0.1', 'mail.port': "$port", 'metrics.host': '127.0.0.1']
        // Cleared in the finally block so the mail and metrics settings do not carry over into
        // other tests.
        props.each { k, v -> System.setProperty(k, v) }
        try {
            new GroovyShell(new Binding(args: args as String[])).run(new File("src/main/groovy/${script}.groovy"), args as String[])
        } finally {
            props.keySet().each { System.clearProperty(it) }
        }
    }

    // mail.groovy through helpers/Mailer (Ant's mail task) to a local SMTP server
    @Test
    void mailScriptSendsTheFileAsHtmlBody() {
        mail.start()
        try {
            def html = new File(tmp, 'r.html'); html.text = '<h1>Run 1</h1>'
            run('mail', ['-t', 'a@x.example', '-s', 'Run 1 report', '-f', html.path])
            def m = mail.receivedMessages
            assert m.size() == 1 && m[0].subject == 'Run 1 report'
            // Part 0 of the multipart message holds the file as the HTML body.
            def body = m[0].content.getBodyPart(0)
            assert body.contentType.startsWith('text/html') && body.content.contains('<h1>Run 1</h1>')
        } finally { mail.stop(); tmp.deleteDir() }
    }

    // emailAndEmit on a results folder: mail with attachments, payload posted, one metric line per New Relic row
    @Test
    void emailAndEmitMailsPostsAndSendsMetricLines() {
        def posts = []
        def events = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
        // Each POST body is kept for the assertions and answered 200 with a small JSON status.
        events.createContext('/') { ex ->
            posts << ex.requestBody.text
            def out = '{"status":"ok"}'.bytes
            ex.sendResponseHeaders(200, out.length); ex.responseBody.withStream { it.write(out) }
        }
        // Synchronized because the accept thread appends while the test thread reads.
        def lines = [].asSynchronized()
        def metrics = new ServerSocket(0, 50, InetAddress.getByName('127.0.0.1'))
        // Accepts connections until metrics is closed; the SocketException thrown by accept after
        // the close is swallowed, so the thread ends quietly.
        Thread.start { while (!metrics.closed) { try { metrics.accept().withCloseable { s -> s.inputStream.eachLine { lines << it } } } catch (SocketException e) { } } }
        [events, mail]*.start()
        try {
            def dir = new File(tmp, 'run1')
            dir.mkdirs()
            new File(dir, 'result.csv').text = 'timeStamp,elapsed,label,responseCode,success\n' +
                    '1798206229950,40,home,200,true\n1798206230950,60,home,200,true\n1798206231950,90,login,500,false\n'
            // Payload and kpi build the results folder (payload.json, kpi.csv) from result.csv,
            // before emailAndEmit reads it.
            ['common.Payload', 'common.kpi'].each { new Processor(result_dir: dir.path).processTemplateByClass(it) }
            new File(dir, 'results/login_splunk_results_1.csv').text = 'url,count,avg\n/home,5,12.5\n/login,3,40\n'
            new File(dir, 'results/newrelic_results_1.csv').text = 'timeStamp,host,metric,header,value\n' +
                    '2026-12-25T10:00:00,h1,CPU,percent,12\n2026-12-25T10:01:00,h1,CPU,percent,14\n'
            // Set here rather than in run, so they stay set for the call below and are cleared by
            // this test's finally block.
            System.setProperty('perfcube.endpoint', "http://127.0.0.1:${events.address.port}/perfevents")
            System.setProperty('metrics.port', "${metrics.localPort}")
            run('emailAndEmit', ['-j', 'job', '-b', '7', '-t', 'grp', '-i', 'run1', '-o', dir.path, '-e', 'a@x.example', '-d', '-w'])
            def m = mail.receivedMessages
            assert m.size() == 1 && m[0].subject == 'Performance Report for Job- job,  Build# 7'
            def parts = m[0].content
            assert parts.getBodyPart(0).content.contains('login')
            // Parts after the body are attachments, and they must include both kpi.csv and the
            // splunk csv.
            assert (1..<parts.count).collect { parts.getBodyPart(it).fileName }.containsAll(['kpi.csv', 'login_splunk_results_1.csv'])
            assert posts.size() == 1 && posts[0].contains('run1')
            // Metric lines arrive on another thread, so the wait gives them time to be collected.
            sleep 500
            // Two rows in newrelic_results_1.csv give two lines.
            assert lines.count { it.contains('newrelic') } == 2
            def splunk = lines.findAll { it.contains('perf.splunk') }
            // Two rows times two value columns (count and avg) give four lines, each tagged with
            // the url as row_key and the column name as header.
            assert splunk.size() == 4 && splunk.every { it ==~ /custom\.sbg\.perf\.splunk [\d.]+ .* row_key="\/(home|login)" header="(count|avg)"/ }
        } finally {
            ['perfcube.endpoint', 'metrics.port'].each { System.clearProperty(it) }
            events.stop(0); metrics.close(); mail.stop(); tmp.deleteDir()
        }
    }
}
