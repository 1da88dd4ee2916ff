/*
 * Runs a Gatling test through the script at stubs/gatling/mvn and builds its KPI report. It then
 * runs genericJenkinsHandler.groovy against three local servers: an HTTP target for the test, an
 * HTTP endpoint that records every JSON body posted to it, and a GreenMail SMTP server. System
 * properties point the handler at the recording endpoint and at the mail server. The assertions
 * check the mailed report and its attachments, the single payload posted to /perfevents, and the
 * payload files left in the run's results folder.
 */
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.sun.net.httpserver.HttpServer
import drivers.gatling.Gatling
import groovy.json.JsonSlurper
import org.junit.Test
import processors.Processor

class GenericJenkinsHandlerTest {

    // a Gatling run (mvn stand-in) post-processed by the handler, started as bin/run starts it
    @Test
    void mailsKpiReportWithAttachmentsAndPostsPayload() {
        // Port 0 lets the OS pick a free port. The target answers 200 with no body, since -1 is
        // the length that means an empty response.
        def app = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
        app.createContext('/') { ex -> ex.sendResponseHeaders(200, -1); ex.close() }
        def posts = []
        def events = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
        events.createContext('/') { ex ->
            posts << [ex.requestURI.path, new JsonSlurper().parse(ex.requestBody)]
            def out = '{"status":"ok"}'.bytes
            ex.sendResponseHeaders(200, out.length); ex.responseBody.withStream { it.write(out) }
        }
        // Opens and closes a socket on port 0 only to learn a free port number, because GreenMail
        // is given a fixed port.
        int smtpPort = new ServerSocket(0).withCloseable { it.localPort }
        def mail = new GreenMail(new ServerSetup(smtpPort, '127.0.0.1', ServerSetup.PROTOCOL_SMTP))
        [app, events, mail]*.start()
        def tmp = File.createTempDir()
        // The handler may write last.json into the working directory; remembering whether it was
        // already there lets finally delete it only when this run created it.
        def last = new File('last.json'), hadLast = last.exists()
        def props = ['perfcube.server': "http://127.0.0.1:${events.address.port}", 'mail.host': '127.0.0.1', 'mail.port': "$smtpPort"]
        try {
            new File(tmp, 'pom.xml').text = '<project/>'
            def g = new Gatling(project_path: "$tmp/pom.xml", gatling_cls: 'perf.BasicSimulation',
                    environment: "http://127.0.0.1:${app.address.port}/app", numberUsers: '2',
                    maven_executable: new File('stubs/gatling/mvn').absolutePath, result_basepath: "$tmp/perfResults/grp").runMvn()
            new Processor(result_dir: g.result_dir).processTemplateByClass('common.kpi')
            // This compare report is placed in results so the mail carries it as the second
            // attachment, after kpi.csv.
            new File(g.result_dir, 'results/compare_asHTML_with_prev.html').text = '<p>cmp</p>'
            props.each { k, v -> System.setProperty(k, v) }
            // The two comma-separated addresses lead to two received messages, because GreenMail
            // keeps one copy per recipient.
            def args = [g.id, 'Job', '9', 'qa', "$tmp", 'NA', 'perfResults/grp', 'a@x.example,b@x.example', 'grp', 'true', 'NA'] as String[]
            new GroovyShell(new Binding(args: args)).parse(new File('src/main/groovy/genericJenkinsHandler.groovy')).run()

            def m = mail.receivedMessages
            assert m.size() == 2 && m[0].subject == 'Performance Report for Job- Job,  Build# 9'
            def parts = m[0].content
            assert parts.getBodyPart(0).content.contains('<td>GET /app</td>')
            assert (1..<parts.count).collect { parts.getBodyPart(it).fileName } == ['kpi.csv', 'compare_asHTML_with_prev.html']
            assert posts.size() == 1 && posts[0][0] == '/perfevents'
            def payload = posts[0][1]
            assert payload.run_id == g.id && payload.performance_budget == 2000 && payload.timeseries == [:]
            // The posted payload carries an empty timeseries map, while its start_time matches the
            // GET_/app entry of results/payload.json, which is the label GET /app with its space
            // turned into an underscore.
            assert payload.start_time == new JsonSlurper().parse(new File(g.result_dir, 'results/payload.json')).timeseries['GET_/app'].start_time
            assert new JsonSlurper().parse(new File(g.result_dir, 'results/updated_payload_with_metadata.json')) == payload
            assert new File(g.result_dir, 'results/emailReport.html').text.contains('<td>GET /app</td>')
        } finally {
            // The properties are cleared so that later tests in the same JVM do not post or mail
            // to servers that are gone.
            props.keySet().each { System.clearProperty(it) }
            [app, events].each { it.stop(0) }
            mail.stop()
            tmp.deleteDir()
            if (!hadLast) last.delete()
        }
    }
}
