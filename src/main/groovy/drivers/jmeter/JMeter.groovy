/*
 * Runs a JMeter test plan as an external process and records the outcome. run() picks a free UDP
 * command port, builds a per-run directory, copies the plan, CSV files and a JSON snapshot of this
 * object into it, and runs JMeter there through Ant. It then reads result.csv into summary
 * statistics, rewrites the snapshot and appends itself to runs.json. The public fields are both
 * configuration and run state, and they are what JsonOutput serializes. initFromCli fills String
 * fields from command-line options. fromJson rebuilds an instance from a saved snapshot, so
 * shutdownJMeter can reach the port a run recorded.
 */
package drivers.jmeter

import com.intuit.tools.CsvReader
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.transform.ToString
import helpers.CliParser

/**
 * Helper class with few dynamic properties and
 * helper function around JMeter
 *
 * Usage:
 *
 * groovy> jmx = new JMeter (name: "JavaScript Feeder",
 *               jmx: "/tmp/JMeter.jmx")
 *
 * groovy> jmx.run()
 */
@ToString(includeNames = true, includeFields = true)
class JMeter
{
    String gui = ""
    String jmeter_executable = "jmeter"
    String name = ""
    String jmx = ""
    String properties = ""
    String id = UUID.randomUUID().toString()
    String result_basepath = "results"
    String result_dir = "."
    String host = InetAddress.getLocalHost().getHostName()
    String cmdLine = ""
    String run_id = ""
    String test_id = ""
    String test_case_desc = ""
    String test_group = ""
    String engine = "JMETER"
    String scrumTeam = "e2e-perf"
    String environment = ""
    String jenkins_job_build_no = ""
    String jenkins_job_name = ""
    String jenkins_job_url = ""
    String jenkins_build_console_url = ""
    String user = ""
    String job_status = "STARTED"
    String project = ""
    String release = ""
    String job_description = ""
    Integer jmeterCmdPort = 4445
    Boolean done = false
    Boolean approved = false
    Double avg = 0
    Double count = 0
    Double successful = 0
    Double failed = 0
    Long start_time = System.currentTimeMillis()
    Long end_time = System.currentTimeMillis()
    List<Object> tags = new ArrayList()
    List<Object> scenario_list = new ArrayList()
    List<Object> data_sources = new ArrayList()
    String timestamp = ""


    // Probes UDP ports 4445 to 5000 in order by binding and closing a socket. find yields the
    // first range element whose probe succeeded; reassigning the closure parameter does not change
    // that. It returns -1 when every bind fails.
    int findJmeterPort() {
       def port = (4445..5000).find { port ->
          def found = false
          try {
              port = new DatagramSocket(port).withCloseable { it.getLocalPort() }
              found = true
          } catch (Exception ex) {
              // port already in use, try the next one
          }
          return found
      }
      return ((port) ? port : -1)
    }


    JMeter run() {
        def started = new Date()
        start_time = started.getTime()
        timestamp = started.format("dd/MM/yyyy'T'HH:mm:ss.SSSZ")
        def jmeter_exec = System.env.JMETER_EXECUTABLE
        if (jmeter_exec != null) jmeter_executable = jmeter_exec
        // The chosen port is passed to JMeter below and saved in the JSON snapshot, which is what
        // lets a later shutdownJMeter call find this run.
        jmeterCmdPort = findJmeterPort()
        println this
        def jmxFile = new File(jmx)
        // Returns null before any directory is created or process started.
        if( !jmxFile.exists() ) {
            println "${jmxFile} doesn't exist"
            return null
        }
        // Example: basepath "results", test_id "T1", run_id "R7" gives
        // results/<yyyy-MM-dd_HH.mm>_T1_R7_<id>. Without both ids, name with spaces removed and
        // the plan's base name take their place. The random id keeps directories distinct within
        // the same minute.
        if(!run_id.isEmpty() && !test_id.isEmpty() ) {
            result_dir = sprintf("%s/%s_%s_%s_%s",
                                result_basepath, started.format( 'yyyy-MM-dd_HH.mm'),
                                test_id, run_id,  id )
        } else {
            result_dir = sprintf("%s/%s_%s_%s_%s",
                                result_basepath, started.format( 'yyyy-MM-dd_HH.mm'),
                                name.replaceAll(" ",""), jmxFile.name.replace(".jmx",""),  id )
        }
        // A non-empty gui drops -n, so JMeter starts with its GUI. cmdLine is put in front of the
        // generated options. The plan (the copy made below), result and log paths are relative,
        // so they resolve inside result_dir because exec runs there.
        def cmd = "${cmdLine} ${ (gui == '')? '-n':''} -t ${jmxFile.name} -l result.csv -j jmeter.log -Jjmeter.save.saveservice.print_field_names=true -Jjmeter.save.saveservice.hostname=true -Jjmeterengine.nongui.port=${jmeterCmdPort}"
        job_status = "RUNNING"

        // last.json is written to the working directory so the Ant copy below can store a RUNNING
        // snapshot as results/metadata.json before JMeter starts.
        new File("last.json").text = toJson()
        AntBuilder ant = new AntBuilder()
        ant.sequential {
            mkdir(dir:result_dir )
            mkdir(dir:"${result_dir}/results" )
            echo("${jmeter_executable} ${cmd}")
            copy (tofile: "${result_dir}/results/metadata.json", file: "last.json")
            copy(todir:result_dir, file:jmx)
            copy(todir:result_dir) {
                fileset(dir:".") {
                    include(name:"*.jmx")
                    include(name:"*.csv")
                }
            }
            // Ant exec blocks until JMeter exits. The statistics below are read only after that.
            exec(executable: jmeter_executable, dir: result_dir) {
                arg(line : cmd)
            }
        }

        job_status = "COMPLETED"
        end_time = System.currentTimeMillis()
        done = true
        // Only the label, elapsed and success columns are loaded. Average elapsed time, total
        // rows, and true and false success counts become the summary fields.
        def dv = CsvReader.parseSelect(new File(result_dir, "result.csv"), "label,elapsed,success")
        avg = dv.avg("elapsed")
        count = dv.count()
        successful = dv.isTrue("success").count()
        failed = dv.isFalse("success").count()
        new File(result_dir, "results/metadata.json").text = toJson()
        def file = new File("${result_basepath}/runs.json")
        def results = []
        // runs.json holds a JSON list of every recorded run; when it does not exist, the list
        // starts empty.
        if( file.exists() ) {
            results = new JsonSlurper().parse(file)
        }
        results.add(this)
        file.text = new JsonOutput().toJson(results)

        println result_dir
        return this
    }

    String toJson () {
        return JsonOutput.toJson( this )
    }

    // Registers one option per String property. Only jmx is required, under the short name j; the
    // others are long-only. Returns null when help is asked for.
    JMeter initFromCli(String... args) {
        def parser = new CliParser(description:"Initialize ${this.class.name} from CliParser")
        parser.with {
            flag("h", "help", description: "usage")
            JMeter.metaClass.properties.each{
                if( it.type.toString().contains("String") ) {
                    (it.name == "jmx" )?
                        required("j","jmx",description: it.name):
                        optional("_",it.name,description: it.name)
                }
            }
        }

        try {
            def opts = parser.parse(args)
            if( opts.h ) {
                println parser.usage
                return null
            }
            // Only options given a non-empty value overwrite a field, so defaults set in the
            // declarations survive.
            metaClass.properties.each { prop ->
                if( prop.type.toString().contains("String") && opts[prop.name] ) {
                    this[prop.name] = opts[prop.name] as String
                }
            }
        } catch (Exception ex ) {
            // A parse error is ignored when jmx is already set, and the partly filled instance is
            // returned.
            if( jmx ) return this
            println "${this.class.name}: ${ex.message}"
            println  parser.usage
            println "Acutual parameters: " + args
            return null
        }
        return this
    }

    public static JMeter fromCli(String... args) {
        new JMeter().initFromCli(args)
    }

    public static JMeter fromCli(ArrayList<String> args) {
        new JMeter().initFromCli(args as String[])
    }

    // Sends the 8-byte ASCII text Shutdown to localhost on jmeterCmdPort. That is the port JMeter
    // was told to listen on for commands in non-GUI mode.
    def shutdownJMeter() {
        new DatagramSocket().withCloseable {
            println "sending Shutdown command to jmeter on port ${jmeterCmdPort}"
            it.send( new DatagramPacket("Shutdown".getBytes("ASCII"), 8,
                InetAddress.getByName("localhost"), jmeterCmdPort) )
        }
    }

    // Copies each property except class from the JSON map; keys missing from the file set the
    // field to null.
    public static JMeter fromJson(File jsonFile) {
        Map json = new JsonSlurper().parse(jsonFile)
        def jm = new JMeter()
        jm.metaClass.properties.each {
            if (it.name != "class") {
                jm[it.name] = json[it.name]
            }
        }
        return jm
    }

    // Expects a snapshot such as last.json or metadata.json written by run(), whose jmeterCmdPort
    // picks the target.
    public static def shutdownJMeter(String filename ) {
        def jm = JMeter.fromJson(new File(filename ))
        return jm.shutdownJMeter()
    }

}
