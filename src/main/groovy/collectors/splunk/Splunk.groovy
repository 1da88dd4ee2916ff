/*
 * Runs Splunk searches through the Splunk Java SDK and returns their results as parsed JSON or as
 * CSV, XML or raw text. The constructor logs in once and stores the session, which every query
 * reuses. Each query_* method calls query_internal to create a search job and wait for it to
 * finish, then reads up to 250000 results in its own output mode. queryToFile picks one of those
 * methods by a lowercase format name and writes the returned text to a file.
 */
package collectors.splunk

import com.splunk.HttpService
import com.splunk.Job
import com.splunk.JobArgs
import com.splunk.JobResultsArgs
import com.splunk.SSLSecurityProtocol
import com.splunk.Service
import com.splunk.ServiceArgs

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class Splunk {

    // service handle to Splunk
    Service splunkconnection

    Splunk(def useProd, def app) {
        // This is a static setter, so it applies to every SDK connection in the JVM, not only this
        // one.
        HttpService.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2)

        // login args
        ServiceArgs loginArgs = new ServiceArgs()
        // Uses Groovy truth, so any non-null, non-empty, non-zero value selects the prod host.
        if (useProd) {
            loginArgs.setHost(System.getProperty('splunk.prod.host') ?: System.getenv('SPLUNK_PROD_HOST') ?: 'splunk-prod.example')
        } else {
            loginArgs.setHost(System.getProperty('splunk.host') ?: System.getenv('SPLUNK_HOST') ?: "splunk-preprod.example")
        }
        loginArgs.setUsername('<splunk-username>')
        loginArgs.setPassword('<splunk-password>')
        loginArgs.setPort((System.getProperty('splunk.port') ?: System.getenv('SPLUNK_PORT') ?: '443').toInteger())
        loginArgs.setApp(app)
        // Service.connect logs in straight away, so a failed login throws out of the constructor.
        splunkconnection = Service.connect(loginArgs)
    }

    def query_json(def query_string, def late_time) {
        Job j = query_internal(query_string, late_time)
        JobResultsArgs jobresultargs = new JobResultsArgs()
        // Caps one fetch at 250000 results, and any rows past that are not read.
        jobresultargs.setCount(250000)
        jobresultargs.setOutputMode(JobResultsArgs.OutputMode["JSON"])

        BufferedReader br = new BufferedReader(new InputStreamReader(j.getResults(jobresultargs), "UTF-8"))
        def line = null
        def json_string = ""
        while (true){
            line = br.readLine()
            if(line == null)
                break
            // Lines are joined without separators, which keeps the JSON valid because line breaks
            // in JSON are only whitespace.
            if (line != "" && line != null) {
                json_string += line
            }
        }
        br.close()
        return new JsonSlurper().parseText(json_string)
    }

    def query_csv(def query_string, def late_time) {
        Job j = query_internal(query_string, late_time)
        JobResultsArgs jobresultargs = new JobResultsArgs()
        jobresultargs.setCount(250000)
        jobresultargs.setOutputMode(JobResultsArgs.OutputMode["CSV"])

        BufferedReader br = new BufferedReader(new InputStreamReader(j.getResults(jobresultargs), "UTF-8"))
        def line = null
        def csv = ""
        while (true){
            line = br.readLine()
            if(line == null)
                break
            if (line != "" && line != null) {
                // Blank lines are dropped and a newline is put back after every kept line.
                csv += line + "\n"
            }
        }
        br.close()
        return csv
    }

    def query_xml(def query_string, def late_time) {
        Job j = query_internal(query_string, late_time)
        JobResultsArgs jobresultargs = new JobResultsArgs()
        jobresultargs.setCount(250000)
        jobresultargs.setOutputMode(JobResultsArgs.OutputMode["XML"])

        BufferedReader br = new BufferedReader(new InputStreamReader(j.getResults(jobresultargs), "UTF-8"))
        def line = null
        def xml = ""
        while (true){
            line = br.readLine()
            if(line == null)
                break
            if (line != "" && line != null) {
                xml += line + "\n"
            }
        }
        br.close()
        return xml
    }

    def query_raw(def query_string, def late_time) {
        Job j = query_internal(query_string, late_time)
        JobResultsArgs jobresultargs = new JobResultsArgs()
        jobresultargs.setCount(250000)
        jobresultargs.setOutputMode(JobResultsArgs.OutputMode["RAW"])

        BufferedReader br = new BufferedReader(new InputStreamReader(j.getResults(jobresultargs), "UTF-8"))
        def line = null
        def raw = ""
        while (true){
            line = br.readLine()
            if(line == null)
                break
            if (line != "" && line != null) {
                raw += line + "\n"
            }
        }
        br.close()
        return raw
    }

    def query_internal(def query_string, def late_time) {
        JobArgs jobargs = new JobArgs()
        jobargs.setExecutionMode(JobArgs.ExecutionMode.NORMAL)
        // late_time is the search's earliest bound, such as a relative time like -24h, and the
        // window always ends at now.
        jobargs.setEarliestTime(late_time)
        jobargs.setLatestTime("now")
        Job job = splunkconnection.jobs.create(query_string, jobargs)
        println(query_string)
        // poll until the search job has finished
        while (!job.isDone()) {
            try {
                println("Splunking....")
                Thread.sleep(3000)
            } catch (InterruptedException e) {
                e.printStackTrace()
            }
        }
        return job
    }

    def queryToFile(def query_string, def late_time, def output_format, def results_file) {
        File write_results_to = new File(results_file)
        // The file is recreated only if it existed and was deleted, and append creates it anyway,
        // so the file ends up holding only this result.
        if (write_results_to.delete()) {
            write_results_to.createNewFile()
        }
        def result = ""
        // An unrecognised format leaves result empty, so an empty file is written and true is
        // still returned.
        if (output_format == "json") {
            def j = query_json(query_string, late_time)
            // Turns the parsed JSON back into one compact JSON string.
            result = JsonOutput.toJson(j)
        } else if (output_format == "raw") {
            result = query_raw(query_string, late_time)
        } else if (output_format == "csv") {
            result = query_csv(query_string, late_time)
        } else if (output_format == "xml") {
            result = query_xml(query_string, late_time)
        }
        write_results_to.append(result)
        println("SUCCESS: wrote results to: " + results_file)
        return true
    }
}
