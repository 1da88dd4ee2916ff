/*
 * Tests AWR collection in three ways: awr.groovy run as a script with a properties file and a
 * start time, AwrProcessor on a hand-written sectioned HTML report, and the snapshot calls of
 * AwrCollector. The awr.jdbc.url and awr.jdbc.driver system properties send the JDBC connection to
 * awrstub.AwrStubDriver, and finally clears them so other tests see no override.
 */
package collectors.awr

import org.junit.Test

class AwrCollectorTest {

    // awr.groovy as a user runs it, against the JDBC stand-in stubs/awrstub
    @Test
    void awrScriptWritesReportAndCsvTables() {
        def dir = File.createTempDir()
        def props = new File(dir, 'collectors.properties')
        // Maps the connection name c1, which is passed with -c, to its user, password, host, port
        // and service.
        props.text = 'c1=scott/tiger@dbhost:1521/orcl\n'
        System.setProperty('awr.jdbc.url', 'jdbc:awrstub:c1')
        System.setProperty('awr.jdbc.driver', 'awrstub.AwrStubDriver')
        try {
            // One hour ago, in the MMMddyyyy-HHmmss form that the -l option takes.
            def late = new Date(System.currentTimeMillis() - 3600000).format('MMMddyyyy-HHmmss')
            def args = ['-c', 'c1', '-l', late, '-r', dir.path, '-f', props.path] as String[]
            new GroovyShell(new Binding(args: args)).run(new File('src/main/groovy/awr.groovy'), args)
            // Output file names start with the connection name, and each table gets its own CSV
            // named after its title with the spaces turned into hyphens.
            assert dir.listFiles().find { it.name ==~ /c1_awr_results_.*\.html/ }.text.contains('Load Profile')
            def load = new File(dir, 'c1_awr_results_Load-Profile.csv').readLines()
            // The first header cell holds a single no-break space rather than being empty.
            assert load[0] == '\u00A0,Per Second,Per Transaction,Per Exec,Per Call'
            assert load[1].startsWith('DB Time(s):,')
            // The last two cells of the Redo size row come out as NA.
            assert load[3].startsWith('Redo size (bytes):,') && load[3].endsWith(',NA,NA')
            assert new File(dir, 'c1_awr_results_Top-10-Foreground-Events-by-Total-Wait-Time.csv').readLines().size() == 4
        } finally {
            System.clearProperty('awr.jdbc.url')
            System.clearProperty('awr.jdbc.driver')
            dir.deleteDir()
        }
    }

    // a report in sections, without the Load Profile table
    @Test
    void awrProcessorFindsTablesOfSectionedReport() {
        def dir = File.createTempDir()
        try {
            def html = new File(dir, 'c1_awr.html')
            html.text = '<html><body><div><h3>Snapshot</h3><table summary="This table displays snapshot information"><tr><th>Snap Id</th></tr><tr><td>1</td></tr></table></div>' +
                    '<div><h3>Top 10 Foreground Events by Total Wait Time</h3><table summary="This table displays top 10 wait events by total wait time">' +
                    '<tr><th>Event</th><th>Waits</th></tr><tr><td>DB CPU</td><td>12</td></tr></table></div></body></html>'
            def p = new processors.awr.AwrProcessor('c1', html.path)
            // The title passed in is the start of the h3 heading; the table found is the one whose
            // summary attribute the assertion reads.
            assert p.getTableByTitle('Top 10 Foreground Events').attr('summary').contains('top 10 wait events')
            p.genericData()
            // The CSV is written beside the HTML file with the c1 prefix: the th row becomes the
            // header and each td row becomes one line.
            assert new File(dir, 'c1_awr_results_Top-10-Foreground-Events-by-Total-Wait-Time.csv').readLines() == ['Event,Waits', 'DB CPU,12']
            assert !new File(dir, 'c1_awr_results_Load-Profile.csv').exists()
        } finally {
            dir.deleteDir()
        }
    }

    // the snapshot path: startSnapshot, doneSnapshot, then html between the two ids
    @Test
    void snapshotsThenHtmlWritesTheReport() {
        def file = File.createTempFile('awr', '.html')
        System.setProperty('awr.jdbc.url', 'jdbc:awrstub:c1')
        System.setProperty('awr.jdbc.driver', 'awrstub.AwrStubDriver')
        try {
            def awr = new AwrCollector('dbhost:1521', 'orcl', 'scott', 'tiger')
            // startSnapshot and doneSnapshot record the two ids that html reports between, so they
            // are called first; html returns a truthy value when it has written the report.
            awr.startSnapshot()
            awr.doneSnapshot()
            assert awr.html(file) && file.text.contains('Load Profile')
        } finally {
            System.clearProperty('awr.jdbc.url')
            System.clearProperty('awr.jdbc.driver')
            file.delete()
        }
    }
}
