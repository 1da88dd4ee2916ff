/*
 * Starts stubs/newrelicServer.groovy on a free port, points Newrelic at it through the
 * newrelic.url system property, and runs newrelic.groovy. It checks the CSV of data points the
 * script writes, and that an unparseable -l date makes the script return false.
 */
package collectors.newrelic

import org.junit.Test

class NewrelicTest {

    private static run(String... args) {
        new GroovyShell(new Binding(args: args)).run(new File('src/main/groovy/newrelic.groovy'), args)
    }

    // newrelic.groovy -> Newrelic (curl) against stubs/newrelicServer.groovy
    @Test
    void scriptWritesOneRowPerReturnedDataPointAndRejectsBadDate() {
        def server = new GroovyShell(new Binding(args: ['0'] as String[])).run(new File('stubs/newrelicServer.groovy'), ['0'] as String[])
        def dir = File.createTempDir()
        def props = new File(dir, 'q.properties')
        props.text = 'app1=key1\n'
        System.setProperty('newrelic.url', "http://localhost:${server.address.port}")
        try {
            // Three minutes ago, so the window covers three or four one-minute slices, depending
            // on where the current minute boundary falls.
            def late = new Date(System.currentTimeMillis() - 180000).format('MMMddyyyy-HHmmss')
            assert run('-l', late, '-a', 'app1', '-r', dir.path, '-f', props.path) == true
            def rows = dir.listFiles().find { it.name.startsWith('newrelic_results_') }.readLines()*.split(',')
            assert rows[0] as List == ['timeStamp', 'host', 'metric', 'header', 'value']
            // Summary rows are removed first, so only per-slice data points are counted below.
            def points = rows.tail().findAll { it[2] != 'summary' }
            assert points.collect { it[1] } as Set == ['app1-host-1', 'app1-host-2'] as Set
            assert points.collect { it[2] } as Set == new Newrelic().metrics as Set
            // 3 or 4 one-minute slices, each with 4 values, per instance and metric
            assert points.size() in [2 * 13 * 3 * 4, 2 * 13 * 4 * 4]
            assert run('-l', 'notadate', '-a', 'app1', '-r', dir.path, '-f', props.path) == false
        } finally {
            System.clearProperty('newrelic.url')
            server.stop(0)
            dir.deleteDir()
        }
    }
}
