/*
 * Tests the report scripts on result files written under a temp folder: payloadcompare, compare,
 * compareAsCSV and compareCSVtoReport on two runs of one group, the older Payload1 and Compare1
 * templates, and a one-point chart. Scripts run in-process through GroovyShell with their
 * arguments bound as args. Files that the compare test writes in the working folder are removed in
 * its finally block.
 */
package processors

import groovy.json.JsonSlurper
import groovy.xml.MarkupBuilder
import org.junit.Test
import processors.charts.Charts

class ReportsTest {

    File tmp = File.createTempDir()

    def run(String script, List args) {
        new GroovyShell(new Binding(args: args as String[])).run(new File("src/main/groovy/${script}.groovy"), args as String[])
    }

    // two JMeter runs, the second 10% slower: payloadcompare (csv and html) and compare on their kpi.csv
    @Test
    void payloadcompareAndCompareWriteTheDiffs() {
        try {
            // Elapsed is ms × i for i = 1..10, so base averages 550 and cur averages 605; the
            // difference is 55, which is 10 %.
            [base: 100, cur: 110].each { run, ms ->
                def dir = new File(tmp, "grp/$run")
                dir.mkdirs()
                new File(dir, 'result.csv').text = 'timeStamp,elapsed,label,responseCode,success\n' +
                        (1..10).collect { "${1798206229950 + it * 1000},${ms * it},home,200,true" }.join('\n') + '\n'
                ['common.Payload', 'common.kpi'].each { new Processor(result_dir: dir.path).processTemplateByClass(it) }
            }
            def grp = new File(tmp, 'grp').path
            run('payloadcompare', ['-c', grp, '-r', 'cur', '-b', grp, '-i', 'base', '-o', 'csv'])
            def rows = new File(tmp, 'grp/cur/results').listFiles().find { it.name.startsWith('compare_asCSV') }.readLines()*.split(',')
            // The column is found by its header; it and the next three hold the current average,
            // the base average, the difference and the percent (605, 550, 55, 10).
            def avg = rows[0].findIndexOf { it == 'elapsed.Avg.current' }
            // Row 1 is the 'All' aggregate, before any per-label row.
            assert rows[1][0] == 'All' && rows[1][avg..avg + 3] == ['605', '550', '55', '10'] as String[]
            run('payloadcompare', ['-c', grp, '-r', 'cur', '-b', grp, '-i', 'base'])
            def html = new File(tmp, 'grp/cur/results').listFiles().find { it.name.startsWith('compare_asHTML') }.text
            assert html.contains('<html') && html.contains('605.0') && html.contains('550.0')
            run('compare', ['-c', "$grp/cur/results/kpi.csv", '-b', "$grp/base/results/kpi.csv", '-k', 'transaction', '-o', tmp.path])
            def report = tmp.listFiles().find { it.name.endsWith('.html') }.text
            assert report.contains('home') && report.contains('605') && report.contains('550')
            // compareAsCSV and compareCSVtoReport run as scripts, options named as their templates read them
            run('processors/common/compareAsCSV', ['-r', "$grp/cur", '--base_dir', "$grp/cur", '--compare_dir', "$grp/base", '--compareGroup', 'grp', '--compareRun', 'b'])
            // The same index avg is reused, so this file must keep the column layout of
            // payloadcompare's CSV.
            assert new File(tmp, 'grp/cur/results/compare_asCSV_with_grp_b.csv').readLines()[1].split(',')[avg..avg + 3] == ['605', '550', '55', '10'] as String[]
            run('processors/common/compareCSVtoReport', ['--current_path', "$grp/cur/results/kpi.csv", '--base_path', "$grp/base/results/kpi.csv", '--key_value', 'transaction', '-o', "$tmp/csv"])
            assert new File(tmp, 'csv/comparison_report.html').text.contains('605')
            // bare file names and no -o: the report goes to the working folder
            ['cur', 'base'].each { new File("${it}_kpi.csv").text = new File("$grp/$it/results/kpi.csv").text }
            run('compare', ['-c', 'cur_kpi.csv', '-b', 'base_kpi.csv', '-k', 'transaction'])
            // With no -o, the report is named after the two file names without '.csv' and written
            // to the working folder.
            assert new File('.').listFiles().find { it.name.startsWith('comparison_report_cur_kpi_to_base_kpi') }
        } finally {
            tmp.deleteDir()
            // Deletes only the copied inputs and reports that match these names, leaving the rest
            // of the working folder untouched.
            new File('.').listFiles().findAll { it.name ==~ /(cur|base)_kpi\.csv|comparison_report_cur_kpi_.*/ }*.delete()
        }
    }

    // the older templates on two result.jtl runs, the base with one more label
    @Test
    void olderTemplatesWriteMetadataAndOneRowPerLabel() {
        try {
            [base: ['home', 'login'], cur: ['home']].each { id, labels ->
                def dir = new File(tmp, "grp/$id")
                dir.mkdirs()
                new File(dir, 'result.jtl').text = 'timeStamp,elapsed,label,responseCode,success\n' +
                        labels.collect { l -> (1..3).collect { "${1798206229950 + it * 1000},${100 * it},$l,200,true" }.join('\n') }.join('\n') + '\n'
                // The last argument 'env=qa;users=50' becomes the metadata map asserted below.
                run('processor', ['common.unused_extra.Payload1', '-r', dir.path, 'env=qa;users=50'])
            }
            assert new JsonSlurper().parse(new File(tmp, 'grp/cur/results/payload.json')).metadata == [env: 'qa', users: '50']
            run('processor', ['common.unused_extra.Compare1', '-r', "$tmp/grp", 'base', 'cur', 'B', 'C'])
            // Only the header and home remain, so login, which exists only in base, gets no row.
            assert new File(tmp, 'grp/cur/results/compare_with_base_.csv').readLines()*.split(',')*.getAt(0) == ['transaction', 'home']
        } finally {
            tmp.deleteDir()
        }
    }

    @Test
    void chartOfOneValue() {
        // This test does not use the folder that the field created for this instance, so it is
        // removed at once.
        tmp.deleteDir()
        def sw = new StringWriter()
        // A single value [5] must still give a point titled with x=0 and y=5.
        Charts.y_chart(new MarkupBuilder(sw), 200, 100, [5], { it.toString() })
        assert sw.toString().contains('<title>x=0;y=5</title>')
    }
}
