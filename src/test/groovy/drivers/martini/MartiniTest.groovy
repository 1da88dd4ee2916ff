package drivers.martini

import groovy.json.JsonSlurper
import org.junit.Test

class MartiniTest {

    // bin/run runMartini as a user starts it, in a scratch dir, against the stand-in jar
    @Test
    void runMartiniRunsTheJarAndCollectsItsResults() {
        def dir = File.createTempDir()
        // Runs bin/run in dir and fails with the printed output when the exit code is not 0.
        def run = { String... a ->
            def p = ([new File('bin/run').absolutePath, *a] as ProcessBuilder).directory(dir).redirectErrorStream(true).start()
            def out = p.text
            assert p.waitFor() == 0: out
        }
        try {
            run(new File('stubs/martini/MartiniStandIn.groovy').absolutePath, '-jar', 'm.jar')
            run('runMartini', '--jar_file', 'm.jar', '--testclass', 'T', '--cmdLine', '-Dmartini.iterations=2')
            def m = new JsonSlurper().parse(new File(dir, 'results/runs.json'))[0]
            // Two iterations over the two transactions listed below give a count of 4, all
            // successful.
            assert [m.job_status, m.count, m.successful, m.failed] == ['COMPLETED', 4, 4, 0]
            assert m.transaction_list == ['T.hash', 'T.sort']
            assert new File(dir, "${m.result_dir}/results.csv").readLines().size() == 5
            assert new JsonSlurper().parse(new File(dir, "${m.result_dir}/results/metadata.json")).count == 4
        } finally {
            dir.deleteDir()
        }
        // An option given without its value makes fromCli return null.
        assert Martini.fromCli('--testclass') == null
    }
}
