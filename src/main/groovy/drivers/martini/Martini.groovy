/*
 * Martini runs one performance test and records it. It holds the run's metadata as properties,
 * launches a jar and test class through Ant, then sums up a results CSV into an average, counts
 * and transaction names. run() saves the metadata JSON before the test and again after it, then
 * appends itself to a shared runs.json under the base path. An instance can be built from
 * command-line switches or restored from a saved JSON file, and both walk the metaClass properties
 * by name.
 */
package drivers.martini

import com.intuit.tools.CsvReader
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.transform.ToString
import helpers.CliParser

@ToString(includeNames = true, includeFields = true)
class Martini {
    String name = ''
    String id = UUID.randomUUID().toString()
    String result_basepath = 'results'
    String result_dir = '.'
    /**
     * Resolved when the object is constructed, so a failed host lookup throws before any run
     * starts.
     */
    String host = java.net.InetAddress.getLocalHost().getHostName()
    /**
     * Inserted before -jar in the command, so it carries JVM options rather than program
     * arguments.
     */
    String cmdLine = '' // what needs to get passed as command line
    String run_id = ''
    String test_id = ''
    String tags = ''
    String test_case_desc = ''
    String test_group = ''
    String engine = "MARTINI"
    String environment = ''
    String jenkins_job_build_no = ''
    String job_status = 'STARTED'
    String project = ''
    String release = ''
    String scenario = ''
    String jar_file = ''
    String testclass = ''
    // execution data
    Boolean done = false
    Boolean approved = false

    /**
     * These stay 0 if the results CSV cannot be read after the run.
     */
    Double avg = 0
    Double count = 0
    Double successful = 0
    Double failed = 0
    Long start_time = System.currentTimeMillis()
    Long end_time = System.currentTimeMillis()
    List<Object> transaction_list = []
    String timestamp = ''
    String javaCmd = 'java'

    Martini run() {
        def started = new Date()
        start_time = started.getTime()
        timestamp = started.format("dd/MM/yyyy'T'HH:mm:ss.SSSZ")
        // The layout is <result_basepath>/<yyyy-MM-dd_HH.mm>_<id>, so the random id keeps two runs
        // started in the same minute apart.
        result_dir = sprintf('%s/%s_%s', result_basepath, started.format('yyyy-MM-dd_HH.mm'), id)
        println(result_dir)
        job_status = 'RUNNING'
        def cmd = " ${cmdLine} -jar ${jar_file} -testclass ${testclass}"
        // last.json must exist before the copy below, and it holds the RUNNING status until
        // metadata.json is rewritten after the test.
        new File('last.json').text = toJson()
        new AntBuilder().sequential {
            mkdir(dir: result_dir)
            mkdir(dir: "${result_dir}/results" )
            echo("${javaCmd} ${cmd}")
            copy(tofile: "${result_dir}/results/metadata.json", file: 'last.json') //This will be refreshed at the end.
            // The jar runs in the working directory, which is why
            // ./test-output/performance_results is then copied from there into result_dir.
            exec(executable: javaCmd, dir: '.') {
                arg(line: cmd)
            }
            copy(todir: result_dir) {
                fileset(dir: './test-output/performance_results') {
                    include(name: '*.*')
                }
            }
        }
        job_status = 'COMPLETED'
        end_time = System.currentTimeMillis()
        done = true
        // A missing or unreadable results.csv is only printed, so the metadata and runs.json are
        // still written with zero counters.
        try {
            def dv =
                    CsvReader.parseSelect(new File(result_dir, 'results.csv'), 'name,duration,success')
            avg = dv.avg('duration')
            count = dv.count()
            successful = dv.isTrue('success').count()
            failed = dv.isFalse('success').count()
            transaction_list = dv.distinct('name')
        } catch (e) {
            println(e)
        }
        (new File(result_dir, 'results/metadata.json')).text = this.toJson()
        // Earlier runs come back as parsed maps, and the whole list is rewritten with this run
        // appended at the end.
        def file = new File("${result_basepath}/runs.json")
        def results = []
        if (file.exists()) {
            results = new JsonSlurper().parse(file)
        }
        results.add(this)
        file.text = new JsonOutput().toJson(results)
        println(result_dir)
        return this
    }

    /**
     * Every property except class is assigned from the key of the same name, so keys missing from
     * the JSON set that property to null rather than keeping its default.
     */
    static Martini fromJson(File jsonFile) {
        Map json = new JsonSlurper().parse(jsonFile)
        def m = new Martini()
        for ( p in m.metaClass.properties) {
            if (p.name == 'class') continue
            m[p.name] = json[p.name]
        }
        return m
    }

    String toJson() {
        return JsonOutput.toJson(this)
    }

    /**
     * One optional switch is registered per String property, and the result is null when help is
     * shown or parsing fails.
     */
    Martini initFromCli(String... args) {
        def parser = new CliParser(description: "Initialize ${this.class.name} from CliParser")
        parser.with {
//define our command-line switches
            flag('h', 'help', [description: 'usage'])
            for (p in Martini.metaClass.properties) {
                if (p.type.toString().contains('String')) {
                    if (p.name == 'jmx')
                        required('j', 'jmx', [description: p.name])
                    else
                        optional('_', p.name, [description: p.name])
                }
            }
        }
        try{
            def opts = parser.parse(args)
            if (opts.h) {
                println parser.usage
                return null
            }
            for (p in this.metaClass.properties) {
                // Only non-empty option values replace the field defaults.
                if (p.type.toString().contains('String') && opts[p.name]) {
                    this[p.name] = opts[p.name] as String
                }
            }
            return this
        } catch (e) {
            if (jar_file)
                return this
            println "${this.class.name}: ${e.message}"
        }
        println(parser.usage)
        println 'Acutual parameters: ' + args
        return null
    }

    /**
     * Each call starts from a new instance, so the defaults and a new id apply before any
     * switches.
     */
    static Martini fromCli(String... args) {
        return new Martini().initFromCli(args)
    }

    static Martini fromCli(ArrayList<String> args) {
        return new Martini().initFromCli(args as String[])
    }

}
