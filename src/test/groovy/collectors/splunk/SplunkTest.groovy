/*
 * Runs splunk.groovy against stubs/splunkServer.groovy on a free port, with splunk.host and
 * splunk.port set so the script reaches it. It checks the printed query, the JSON results file,
 * and the usage message shown when the required -q is missing.
 */
package collectors.splunk

import org.junit.Test

class SplunkTest {

    private static String run(String... args) {
        def out = new ByteArrayOutputStream()
        def saved = System.out
        System.out = new PrintStream(out)
        try {
            new GroovyShell(new Binding(args: args)).run(new File('src/main/groovy/splunk.groovy'), args)
        } finally {
            System.out = saved
        }
        out.toString()
    }

    // splunk.groovy -> Splunk -> SDK stand-in -> stubs/splunkServer.groovy, with the thread-id lookup
    @Test
    void scriptWritesSplunkResultsFileAndPrintsUsageWithoutQuery() {
        def server = new GroovyShell(new Binding(args: ['0'] as String[])).run(new File('stubs/splunkServer.groovy'), ['0'] as String[])
        def dir = File.createTempDir()
        def props = new File(dir, 'q.properties')
        // THREAD_ID_HERE is the placeholder the thread-id lookup replaces; the printed query shows
        // it became thread_id- followed by hex digits.
        props.text = 'threads=search index=qbo thread_id=THREAD_ID_HERE | table thread_id count\n'
        System.setProperty('splunk.host', 'localhost')
        System.setProperty('splunk.port', "${server.address.port}")
        try {
            // Three hours ago plus one minute, passed as the -l start time.
            def late = new Date(System.currentTimeMillis() - 3 * 3600000 + 60000).format('MMMddyyyy-HHmmss')
            // -q names the key in the properties file whose query runs, and -o json makes the
            // results file end in .json.
            def out = run('-q', 'threads', '-c', '42', '-o', 'json', '-l', late, '-r', dir.path, '-f', props.path)
            assert out =~ /search index=qbo thread_id=thread_id-\p{XDigit}+ \| table/
            def file = dir.listFiles().find { it.name.startsWith('threads_splunk_results_') && it.name.endsWith('.json') }
            def json = new groovy.json.JsonSlurper().parse(file)
            assert json.fields*.name == ['thread_id', 'count'] && json.results.size() == 3
            // Without -q, CliParser throws on the required option, and its message appears in the
            // printed output.
            assert run('-l', late, '-r', dir.path).contains('Missing required option: q, query_keys')
        } finally {
            System.clearProperty('splunk.host')
            System.clearProperty('splunk.port')
            server.stop(0)
            dir.deleteDir()
        }
    }
}
