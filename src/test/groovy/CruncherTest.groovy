/*
 * Runs cruncher.groovy twice over two temporary run folders and checks the files it writes. First
 * a Gatling simulation.log is crunched on its own into a kpi.csv. Then a JMeter result.csv is
 * crunched and compared against that baseline into an HTML report. The helper captures what the
 * script prints, and the last assertion uses that to check the usage text shown when the required
 * -v option is absent.
 */
import org.junit.Test

class CruncherTest {

    /**
     * Swaps System.out for a buffer and restores it in finally, so a script that throws cannot
     * leave later tests printing into the buffer; the args go both into the binding and to run.
     */
    static String cruncher(String... a) {
        def out = new ByteArrayOutputStream()
        def saved = System.out
        System.out = new PrintStream(out)
        try {
            new GroovyShell(new Binding(args: a)).run(new File('src/main/groovy/cruncher.groovy'), a)
        } finally {
            System.out = saved
        }
        out.toString()
    }

    // current run: JMeter result.csv; baseline: Gatling simulation.log; the current one is compared to the baseline
    @Test
    void crunchesJmeterAndGatlingRunsAndComparesThem() {
        def root = File.createTempDir()
        try {
            def cur = new File(root, 'grpA/run_JM1'), base = new File(root, 'grpB/sim_GA0')
            [cur, base]*.mkdirs()
            // Each row is stamped 500 ms after the one before. home has elapsed 100, 200, 300 and
            // a failed 400; login has 50 and 150; every row has response code 200.
            new File(cur, 'result.csv').text = 'timeStamp,elapsed,label,responseCode,success\n' +
                    [[100, 'home', true], [200, 'home', true], [300, 'home', true], [400, 'home', false], [50, 'login', true], [150, 'login', true]]
                    .withIndex().collect { r, i -> "${1700000000000 + 500 * i},${r[0]},${r[1]},200,${r[2]}" }.join('\n') + '\n'
            // Each tab-separated REQUEST line holds a start and an end stamp whose difference is
            // the elapsed time: 200 for every home request and 98 for both logins.
            new File(base, 'simulation.log').text = [[200, 'home'], [200, 'home'], [200, 'home'], [200, 'home'], [98, 'login'], [98, 'login']]
                    .withIndex().collect { r, i -> "REQUEST\tS\t1\t\t${r[1]}\t${1700000000000 + 500 * i}\t${1700000000000 + 500 * i + r[0]}\tOK\t200" }.join('\n') + '\n'

            cruncher('-v', 'Gatling', '-r', base.path)
            assert new File(base, 'results/kpi.csv').readLines()[1..2] == ['home,4,0,0,200,200,200,200,200,200,200,200', 'login,2,0,0,98,98,98,98,98,98,98,98']
            // The baseline is crunched first, so its results/kpi.csv already exists when -c true
            // compares against group grpB and id GA0; the report's file name joins that group and
            // id.
            cruncher('-v', 'JMeter', '-p', "$root/grpA", '-t', 'JM1', '-c', 'true', '-g', "$root/grpB", '-i', 'GA0')
            // home has four requests and one of them failed, giving 3, 1 and 25%; the next three
            // figures, 250, 400 and 100, equal the mean, maximum and minimum of all four elapsed
            // values.
            assert new File(cur, 'results/kpi.csv').readLines()[1..2] == ['home,3,1,25,250,400,100,200,300,400,400,400', 'login,2,0,0,100,150,50,50,150,150,150,150']

            def html = new XmlSlurper().parse(new File(cur, 'results/compare_asHTML_with_grpB_GA0.html'))
            assert html.'**'.find { it.name() == 'h3' && it.text() == 'grpA/JM1' }
            assert html.'**'.find { it.name() == 'span' && it.text() == 'by at least 5% : ' }
            // label -> [cell text current/base/delta, cell colour] (OK requests only; error% of all)
            def rows = html.'**'.findAll { it.name() == 'tr' && it.td.size() == 8 }.collectEntries { tr ->
                [(tr.td[0].text()): tr.td[1..6].collect { [it.text(), it.div.@style.text().find(/rgba\((\d+)/) { m, c -> c == '0' ? 'green' : 'red' }] }]
            }
            // The OK mean is (100+200+300+50+150)/5 = 160 now against (4×200+2×98)/6 = 166 before,
            // 6 lower and so green. The error cell 17 is 1 failure in 6 requests, rounded.
            assert rows.All == [['6/6/0', null], ['17/0/17', 'red'], ['160/166/6', 'green'], ['150/200/50', 'green'], ['300/200/100', 'red'], ['300/200/100', 'red']]
            assert rows.home == [['4/4/0', null], ['25/0/25', 'red'], ['200/200/0', null], ['200/200/0', null], ['300/200/100', 'red'], ['300/200/100', 'red']]
            // 98 against 100 is a 2% drop: green only with the threshold of 5
            assert rows.login == [['2/2/0', null], ['0/0/0', null], ['100/98/2', 'green'], ['50/98/48', 'green'], ['150/98/52', 'red'], ['150/98/52', 'red']]
        } finally {
            root.deleteDir()
        }
        // CliParser pads "-v, --value" to 28 characters before the description, which is where the
        // spaces in the expected usage line come from.
        assert cruncher('-r', 'x').contains('-v, --value                  JMeter or Gatling (required)')
    }
}
