/*
 * Runs one Gatling simulation through Maven and records the run's summary. An instance carries the
 * run settings and, once runMvn finishes, the measured results. runMvn picks a results directory,
 * saves a RUNNING snapshot, and runs Maven through Ant with the output also captured to a log. It
 * then flattens the output folder, turns it into result.csv, and fills avg, count, successful and
 * failed. Finally it writes metadata.json and appends itself to the shared runs.json.
 */
package drivers.gatling

import com.intuit.tools.CsvReader
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.transform.ToString
import org.apache.commons.io.output.TeeOutputStream
import processors.Processor

@ToString(includeNames=true,includeFields=true)
class Gatling {
    String project_path=""
	String gatling_cls=""
	String environment=""
	String numberUsers=""
	String rampUpTime=""
	String steadyStateTime=""
	String maxTPS=""
	String workspace=""
	String testGroup=""
	String runID=""
	String IUSEnvironment=""
	String region=""
	String envTag=""
	String billingCode=""
    String maven_executable="mvn"
	
	String result_basepath="results"
	String result_dir="."
	
	String cmdLine=""

    String engine="GATLING"
    String user=""
	String job_status = 'STARTED'
    Boolean done=false
			Double avg=0
			Double count=0
			Double successful=0
			Double failed=0

    Long start_time=System.currentTimeMillis()
    Long end_time=System.currentTimeMillis()
	String timestamp=""
	
	String sf=null
	/**
	 * Chosen once per instance from the os.name system property.
	 */
	String gatling_executable="gatling.${isWindows()?'bat':'sh'}"
	String name=""
	String properties=""
    /**
     * A fresh id per instance keeps default result directories distinct even within the same
     * minute.
     */
    String id= UUID.randomUUID().toString()
	String host=InetAddress.getLocalHost().getHostName()
	
    String run_id=""
    String test_id=""
    String test_case_desc=""
    String test_group=""
    String project=""
    String release=""
	String job_description=""
	String jenkins_job_name=""
	String jenkins_job_build_no=""
	String jenkins_job_url=""
	String jenkins_build_console_url=""
	Boolean approved= false
	Boolean clean=true

    List<Object> tags =[]
    List<Object> scenario_list =[]
	 List<Object> data_sources =[]

	static isWindows() { System.properties['os.name'].toLowerCase().contains('windows') }

	Gatling runMvn() {
		def started= new Date()
		start_time=started.getTime()
		timestamp=started.format("dd/MM/yyyy'T'HH:mm:ss.SSSZ")
		
		// The MAVEN_EXECUTABLE environment variable, when set, replaces the default "mvn".
		def maven_exec=System.env.MAVEN_EXECUTABLE
		if(maven_exec!=null) {
			maven_executable=maven_exec
		}

        new File(result_basepath).mkdirs()
        // Only a result_dir left at '.' gets a generated path, shaped like
        // results/<yyyy-MM-dd_HH.mm>_<gatling_cls>_<id>.
        if(result_dir.equals('.'))
            result_dir="${result_basepath}/${started.format('yyyy-MM-dd_HH.mm')}_${gatling_cls}_${id}"

        // the pom and the run options reach the simulation as Maven arguments and system properties
        if(project_path) cmdLine+=" -f ${project_path}"
        [baseUrl:environment, numberUsers:numberUsers, rampUpTime:rampUpTime, steadyStateTime:steadyStateTime, maxTPS:maxTPS].each{ k,v -> if(v) cmdLine+=" -D${k}=${v}" }
        def cmd=buildMavenCommandString()
		
		println("${maven_executable} ${cmd}")
		
		def output = new ByteArrayOutputStream()
		def ant=new AntBuilder()
        // mirror the build output to the console and to the captured log
        ant.project.getBuildListeners().each {
            it.setOutputPrintStream(new PrintStream(new TeeOutputStream(System.out, output)) )
        }

        job_status='RUNNING'
        // Written to the working directory before the build starts, so this file shows the run as
        // RUNNING while Maven executes.
        new File('last.json').text=toJson()
		
		ant.sequential{
			echo("${maven_executable} ${cmd}")
			exec(executable:maven_executable){
				if(clean) {
					arg(value:'clean')
				}
				arg(value:'install')
				arg(value:"-Dgatling.simulationClass=${gatling_cls}")
				arg(value:"-Dgatling.resultsFolder=${result_dir}")
				// The line form splits cmdLine on whitespace into separate arguments.
				arg(line:cmdLine)
			}
		}

        // move the contents of the generated sub-directory up into result_dir
        def rd=new File(result_dir)
        // The first subdirectory found is treated as the run's output and its contents are moved
        // up into result_dir.
        def tmpdir=rd.listFiles().find{it.isDirectory()}
        ant.move(todir:rd.path){
            fileset(dir:tmpdir)
        }

        new File(rd,'gatling.log').text=output.toString()

        new File(result_dir,"results").mkdirs()

        job_status='COMPLETED'
		end_time = System.currentTimeMillis()
        done=true
        def p=new Processor(result_dir:result_dir)
        p.processTemplateByClass('gatling.simulation_to_result')
        // Only the label, elapsed and success columns are read; success is counted as true or
        // false for the two totals.
        def dv=CsvReader.parseSelect(new File(result_dir,'result.csv'),'label,elapsed,success')
        avg=dv.avg('elapsed')
        count=dv.count()
        successful=dv.isTrue('success').count()
        failed=dv.isFalse('success').count()

		new File(result_dir,"results/metadata.json").text=toJson()
        def file=new File("${result_basepath}/runs.json")
        def results=[]
        if(file.exists())
            // runs.json holds an array of every recorded run; the whole file is rewritten with
            // this run appended.
            results=new JsonSlurper().parse(file)

        results.add(this)
        file.text=new JsonOutput().toJson(results)
        p.processDefaultTemplatesGatling()
        println(result_dir)
		return this
	}
	
	def buildMavenCommandString() {
		// This text is only printed and echoed; the arguments actually passed to exec are built
		// separately, so the two must be changed together.
		def mavenCommandString=" install -Dgatling.simulationClass=${gatling_cls}  -Dgatling.resultsFolder=${result_dir}  ${cmdLine} "
		
		if(clean) {
			mavenCommandString=" clean $mavenCommandString"
		}
		return mavenCommandString
	}

    String toJson() {
        JsonOutput.toJson(this)
    }

}
