/*
 * Post-processes one load-test run's results folder, then reports and publishes it. It reads
 * results/payload.json, adds job and run metadata, and folds in the assertions, splunk_results and
 * awr_results files before saving updated_payload_with_metadata.json. It then builds an HTML
 * report from kpi.csv and emails it with the result files attached. Depending on flags, it also
 * POSTs the payload to the dashboard endpoint (-d) and streams plain-text metric lines to a socket
 * (-w). The methods read script-binding variables that the top-level code sets with `this.` or
 * without `def` (awrPaths, dashboardURL_forWavefront), so they only work when called after those
 * assignments.
 */
import com.intuit.tools.CsvReader
import com.intuit.tools.Datavore
import groovy.json.JsonBuilder
import groovy.json.JsonSlurper
import groovy.xml.MarkupBuilder
import helpers.CliParser
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils

// Every Jenkins link in the payload and the email is this base followed by the job name.
def JENKINS_BASE = System.getProperty("jenkins.base") ?: System.getenv("JENKINS_BASE") ?: "http://perfhost.example:8080/job/"

def opts = null

// `with` returns its closure's last value, so the trailing `it` makes parser the configured
// CliParser rather than the result of the last flag call.
def parser = new CliParser(description: "email and emit").with {
    required "j", "job_name", [description: "job name"]
    required "b", "build_number", [description: "build number"]
    required "t", "test_group", [description: "test_group"]
    required "i", "run_id", [description: "run_id"]
    required "o", "results_dir", [
            description: "path to job results (with results/ in it), (can use \$RESULT_FOLDER in the build.properties generated during the metadata script)"]
    required "e", "email_list", [description: "comma separated list of emails"]

    optional "r", "release_tag", [description: "release tag", "default": "NA"]
    optional "p", "performance_budget", [description: "performance budget", "default": "2000"]
    optional "n", "env", [description: "env", "default": "NA"]
    optional "c", "previous_compare", [
            description: "tell the performance dashboard to automatically compare with previous run in same testgroup, generate report and email it, set to true", "default": false]
    optional "h", "previous_threshold", [
            description: "percentage threshold between two transactions to issue warning", "default": 20]

    flag "d", "dashboard", [description: "emit these results to dashboard"]
    flag "w", "wavefront", [description: "emit these results to wavefront"]
    it
}

try {
    // On a parse error the script prints the usage text and returns, before any file is read or
    // anything is sent.
    opts = parser.parse(this.args)
} catch (Exception e) {
    println e
    println parser.usage
    return false
}
// Parameters for email and emitting
def jobName = opts.job_name
def buildNumber = opts.build_number
def testGroup = opts.test_group
def runID = opts.run_id
def resultsDir = opts.results_dir
def emails = opts.email_list
def releaseTag = opts.release_tag
def performanceBudget = opts.performance_budget
def env = opts.env
def runPreviousGatlingCompare = opts.previous_compare
def runPreviousGatlingCompareThreshold = opts.previous_threshold

// All inputs are read from resultsDir/results, and every output file is written there too.
def finalResultsDir = resultsDir + File.separator + "results"
def payloadPath = finalResultsDir + File.separator + "payload.json"
def payload = loadJson(payloadPath)
// Keeps the part of resultsDir after the last occurrence of the job name, for workspace URLs; e.g.
// "/ws/myjob/runs/42" with job "myjob" gives "/runs/42". This assumes the job name appears in the
// path.
def workspaceURLPath = resultsDir.substring(resultsDir.lastIndexOf(jobName) + jobName.length(), resultsDir.length())

//update the payload with metadata
payload["timestamp"] = 'll'
payload["run_id"] = runID
payload["engine"] = "GATLING"
payload["environment"] = env
payload["jenkins_job_name"] = jobName
payload["jenkins_job_build_no"] = buildNumber
payload["jenkins_job_url"] = JENKINS_BASE + jobName
payload["jenkins_build_console_url"] = JENKINS_BASE + jobName + "/" + buildNumber + "/console"
payload["gatling_results_repo"] = JENKINS_BASE + jobName + "/ws/" + workspaceURLPath + File.separator
payload["gatling_results_html"] = JENKINS_BASE + jobName + "/ws/" + workspaceURLPath + File.separator + "index.html"
payload["scrumTeam"] = "e2e-perf"
payload["project"] = "perf-farms"
payload["test_group"] = testGroup
payload["test_case_desc"] = testGroup + "-" + runID
payload["user"] = "jenkins"
payload["tags"] = [env, releaseTag, payload["test_group"]]
payload["release"] = releaseTag
payload["job_description"] = "Perf Job"
payload["tags"] = [payload["project"], payload["test_group"], runID, payload["environment"]]
// Run start and end come from the first entry of transactionList, so that list must be non-empty
// and name a key of timeseries.
payload["start_time"] = payload.timeseries[payload.transactionList[0]].start_time
payload["end_time"] = payload.timeseries[payload.transactionList[0]].end_time
// Overwrites the earlier timestamp with the start time formatted as a GMT string.
payload["timestamp"] = getTimeStampStr(payload["start_time"])
payload["performance_budget"] = performanceBudget
payload["run_previous_gatling_compare"] = runPreviousGatlingCompare
payload["run_previous_gatling_compare_threshold"] = runPreviousGatlingCompareThreshold
payload["email_list"] = emails

// Assigned without `def`, so this lives in the script binding; an empty string is falsy, and the
// HTML report then omits the dashboard link.
wavefrontURL = ""
if (opts.wavefront) {
    wavefrontURL = emitWavefrontURL(jobName, testGroup, runID, payload['timeseries'][payload.transactionList[0]]['duration'], payload['timeseries'][payload.transactionList[0]]['start_time'])
}
// Cleared only after start/end times and the link have been read from it, so the saved and posted
// payload carries no series data; emitWavefront rereads the series from the original payload.json.
payload.timeseries = [:]
payload["wavefront_url"] = wavefrontURL

// Defaults to an empty map and is replaced only when an assertions.json file exists under
// resultsDir/js.
payload["scoring"] = [:]

def jsResults = resultsDir + File.separator + "js"
// Takes the first file whose path contains assertions.json; `this.` stores it in the binding
// rather than as a local.
this.assertionsPath = new File(jsResults).listFiles().find({ it.toString().contains("assertions.json") })
if (assertionsPath != null) {
    payload["scoring"] = loadJson(assertionsPath.toString())
}

// The same File list is passed to sendmailCC below, so every splunk_results file is also attached
// to the email.
def splunkPaths = new File(finalResultsDir).listFiles().findAll {
    it.toString().contains("splunk_results")
}
def splunk_data = [:]
def slurper = new groovy.json.JsonSlurper()
splunkPaths.each { f ->
    def file_name = f.name.split(File.separator)
    file_name = file_name[file_name.length - 1]
    // The key is the file-name prefix; e.g. "login_splunk_results_1.csv" gives "login". Files with
    // the same prefix overwrite each other's entry.
    def splunk_key = file_name.substring(0, file_name.indexOf("_splunk_results_"))
    if (file_name.endsWith(".csv")) {
        Datavore dv = CsvReader.parse(f)
        def splunkJson = slurper.parseText(dv.asJson())

        def root = [:]
        root["results"] = splunkJson
        def fields = []
        root["fields"] = fields
        // Adds one {name: column} entry per CSV column, first column first, as Splunk's JSON
        // results list their fields.
        dv.columns().each { field ->
            def field_entry = [:]
            field_entry["name"] = field

            root["fields"] << field_entry
        }

        splunk_data[splunk_key] = root
    } else if (file_name.endsWith(".json")) {
        // JSON files are stored as parsed, with no fields list, so emitWavefront sends no splunk
        // points for them.
        def results = loadJson(f.toString())
        splunk_data[splunk_key] = results
    }
}
payload["splunk"] = splunk_data

// Kept in the binding because emitWavefront reads awrPaths directly instead of receiving it as an
// argument.
this.awrPaths = new File(finalResultsDir).listFiles().findAll {
    it.toString().contains("awr_results")
}
def awr_data = [:]
awrPaths.each { f ->
    def file_name = f.name.split(File.separator)
    file_name = file_name[file_name.length - 1]
    if (file_name.endsWith(".csv")) {
        // For "db1_awr_results_waits.csv" the cluster is "db1" and the table is "waits"; only .csv
        // files are read.
        def cluster = file_name.substring(0, file_name.indexOf("_awr_results_"))
        def table_name = file_name.substring(file_name.indexOf("_awr_results_") + "_awr_results_".length(), file_name.indexOf(".csv"))
        Datavore dv = CsvReader.parse(f)
        def awrJson = slurper.parseText(dv.asJson())

        def root = [:]
        root["results"] = awrJson
        root["key"] = dv.columns[0]
        root["cluster"] = cluster
        // The entry is keyed by table name alone, so a later file with the same table name from
        // another cluster replaces the earlier one.
        awr_data[table_name] = awrJson
    }
}
payload["awr"] = awr_data
// This must be written before emitWavefront runs, because that method reloads this file for the
// splunk data and the link fields.
saveJson(payload, finalResultsDir + File.separator + "updated_payload_with_metadata.json")

//locations for reports
def consoleURL = JENKINS_BASE + jobName + "/" + buildNumber + "/console"
def gatlingReportURL = JENKINS_BASE + jobName + "/ws/" + workspaceURLPath + File.separator + "index.html"

// Both URLs go into the binding; the second is read inside emitWavefront for its dashboard_url
// metadata line.
def DASHBOARD_BASE = System.getProperty("dashboard.base") ?: System.getenv("DASHBOARD_BASE") ?: "http://perfhost.example:443"
this.dashboardURL = "$DASHBOARD_BASE/#/trends?testGroups=$testGroup&showReleaseInfo=true"
this.dashboardURL_forWavefront = "$DASHBOARD_BASE/fromwavefront?testGroup=$testGroup"

def kpiPath = finalResultsDir + File.separator + "kpi.csv"
// Any file in results whose name contains either compare marker is attached to the email.
def compareReportPaths = new File(finalResultsDir).listFiles().findAll {
    it.toString().contains("compare_asHTML_with") || it.toString().contains("compare_asCSV_with")
}
//forming email content
def emailReport = makeHTMLReport(kpiPath, payload, consoleURL, gatlingReportURL, dashboardURL)
def emailReportPath = finalResultsDir + File.separator + "emailReport.html"
saveContent(emailReport, emailReportPath)
//send the email
sendmailCC(emails, payload, emailReport, kpiPath, compareReportPaths, splunkPaths, awrPaths)
//emit the payload to dashboard
def PERFCUBE_ENDPOINT = System.getProperty("perfcube.endpoint") ?: System.getenv("PERFCUBE_ENDPOINT") ?: "http://perfhost.example:443/perfevents"

// The dashboard POST happens after the email, so a mail failure (caught inside sendmailCC) does
// not stop it.
if (opts.dashboard) {
    emitPayload(PERFCUBE_ENDPOINT, payload)
}
if (opts.wavefront) {
    // The socket emit runs last and relies on files and binding variables prepared above.
    emitWavefront(jobName, buildNumber, testGroup, runID, resultsDir)
}
/******************** Method definitions ***************/

def saveJson(content, String filePath) {
    // Overwrites the file each time with indented JSON.
    new File(filePath).write(new groovy.json.JsonBuilder(content).toPrettyString())
}

def loadJson(String filePath) {
    // Reads the whole file into memory and returns the parsed JSON maps and lists.
    return new groovy.json.JsonSlurper().parseText(new File(filePath).text)
}

def saveContent(String content, String filePath) {
    new File(filePath).write(content)
}

// mytime is epoch milliseconds, formatted in GMT; e.g. 0 gives "01/01/1970T00:00:00.000Z".
def getTimeStampStr(mytime) {
    def zeroEpoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
    zeroEpoch.setTimeInMillis(mytime)
    return zeroEpoch.format("MM/dd/yyyy'T'HH:mm:ss.SSS'Z'")
}

// The response body must be JSON, or parsing it throws here after the POST has already gone out.
def emitPayload(PERFCUBE_ENDPOINT, payload) {
    String strresponse = postCube(PERFCUBE_ENDPOINT, payload)
    def response = new groovy.json.JsonSlurper().parseText(strresponse)
    return response
}

// The JSON body is sent chunked as UTF-8, and the raw response body is printed and returned
// without checking the status code.
def postCube(httpEndpoint, jsonPayload) {
    def httpclient = new DefaultHttpClient()
    def httppost = new HttpPost(httpEndpoint)
    println("*** doing POST@ " + httpEndpoint)

    //Request body and headers.
    def stringentity = new StringEntity((new JsonBuilder(jsonPayload)).toPrettyString(), "UTF-8")
    stringentity.setChunked(true)
    httppost.setEntity(stringentity)
    httppost.addHeader("Content-Type", " text/json; charset=UTF-8")

    //Execute and get the response.
    def response = httpclient.execute(httppost)
    def entity = response.getEntity()
    String strresponse = EntityUtils.toString(entity)
    println("*** perfcube server response:")
    println(strresponse)

    return strresponse
}

// The first kpi.csv line becomes the table header and each later line becomes a body row, one td
// per comma-separated cell.
def makeHTMLReport(kpiPath, payload, consoleURL, gatlingReportURL, dashboardURL) {
    //Build the HTML report for the email from kpi.csv
    def kpiContents = new File(kpiPath).text
    Boolean header = true
    def subject = "Performance Report for Job- " + payload["jenkins_job_name"] + ", Build# " + payload["jenkins_job_build_no"]

    def formatRow = { doc, row ->
        doc.tr {
            row.each { cell ->
                td { mkp.yield(cell) }
            }
        }
    }

    def writer = new StringWriter()
    def doc = new MarkupBuilder(writer)

    // Each line is split on commas into a String array, which formatRow turns into one table row.
    def rows = kpiContents.split('\n').collect { row ->
        row.split(',')
    }

    doc.html {
        head {
            title('PerformanceReport')
            style(type: 'text/css') {
                mkp.yield('''
                td {background-color:#ddddff; }
                thead td {background-color:#ddffdd; text-align:center; }
                ''')
            }
        }

        body {
            h2(id: "book-mark", subject)
            p { strong("Time\r\n"); mkp.yield(payload["timestamp"]) }
            p { strong("Jenkins Job \r\n"); a(href: consoleURL, "Console URL Here") }
            p { strong("Test Group\r\n"); mkp.yield(payload["test_group"]) }
            p { strong("Run ID\r\n"); mkp.yield(payload["run_id"]) }
            p { strong("Gatling Performance Report\r\n"); a(href: gatlingReportURL, "See Here") }
            p { strong("Performance Dashboard Link\r\n"); a(href: dashboardURL, "See Here") }
            if (payload["wavefront_url"]) { p { strong("Wavefront Dashboard Link\r\n"); a(href: payload["wavefront_url"], "See Here") } }

            // header is always true here, so thead and tbody are emitted, and `header ||
            // rows.each` short-circuits, so the plain all-rows branch never runs.
            table {
                // if header row flag was set, make that the thead
                header && thead { formatRow(doc, rows[0]) }
                //now format the rest of the rows into tbody
                header && tbody {
                    // rows[1..-1] is every row after the header row.
                    rows[1..-1].each {
                        formatRow(doc, it)
                    }
                }
                //otherwise just format all the rows
                header || rows.each {
                    formatRow(doc, it)
                }
            }

            p { small("This is an auto-generated message. Please do not reply to this. For any queries contact team@mailer.example. "); small("   C. Example Corp 2016") }
        }
    }

    return (writer.toString())
}

// Sends one HTML mail to the comma-separated list with kpi.csv, compare, splunk and awr files
// attached; attach and send failures are printed, not thrown.
def sendmailCC(emails, payload, content, kpiPath, comparePaths, splunkPaths, awrPaths) {
    def host = System.getProperty("mail.host") ?: System.getenv("MAIL_HOST") ?: "mail.mailer.example"

    // Use the system properties
    Properties props = System.getProperties()
    // Setup mail server
    props.setProperty("mail.smtp.ssl.trust", host)

    // These settings go into the JVM-wide system properties, and getDefaultInstance reuses the
    // first default Session created in the process.
    props.put("mail.smtp.host", host)
    props.put("mail.smtp.port", System.getProperty("mail.port") ?: System.getenv("MAIL_PORT") ?: "25")

    //Get the session object
    Session session = Session.getDefaultInstance(props, null)

    // Create a default MimeMessage object.
    MimeMessage message = new MimeMessage(session)

    //Set From
    message.setFrom(new InternetAddress("noreply@mailer.example"))

    //set the recipient
    String recipient = emails
    // Each comma-separated address is trimmed before parsing; a malformed address throws here,
    // before any mail is sent.
    String[] recipientList = recipient.split(',')
    InternetAddress[] recipientAddress = new InternetAddress[recipientList.length]
    int counter = 0
    for (String recip in recipientList) {
        recipientAddress[counter] = new InternetAddress(recip.trim())
        counter++
    }
    // All recipients go on the To line.
    message.setRecipients(Message.RecipientType.TO, recipientAddress)

    def subject = "Performance Report for Job- " + payload["jenkins_job_name"] + ",  Build# " + payload["jenkins_job_build_no"]
    //Add subject
    message.setSubject(subject)
    message.setSentDate(new Date())

    Multipart multipart = new MimeMultipart()

    MimeBodyPart messageBodyPartOne = new MimeBodyPart()
    messageBodyPartOne.setContent(content, "text/html")
    multipart.addBodyPart(messageBodyPartOne)

    //Attach the kpi file
    MimeBodyPart attachPart = new MimeBodyPart()
    // A missing kpi.csv only skips that attachment; the mail is still sent with the HTML body and
    // any other files.
    try {
        attachPart.attachFile(kpiPath)
        multipart.addBodyPart(attachPart)
    }
    catch (IOException e) {
        System.out.println("Could not attach the kpi.csv file")
    }

    // Each file is attached on its own, so one unreadable file skips only that attachment.
    if (comparePaths.size() > 0) {
        comparePaths.each { p ->
            try {
                MimeBodyPart attachCompare = new MimeBodyPart()
                attachCompare.attachFile(p)
                multipart.addBodyPart(attachCompare)
            }
            catch (IOException i) {
                println "Could not attach " + p
            }
        }
    }

    if (splunkPaths.size() > 0) {
        splunkPaths.each { p ->
            try {
                MimeBodyPart attachCompare = new MimeBodyPart()
                attachCompare.attachFile(p)
                multipart.addBodyPart(attachCompare)
            }
            catch (IOException i) {
                println "Could not attach " + p
            }
        }
    }

    if (awrPaths.size() > 0) {
        awrPaths.each { p ->
            try {
                MimeBodyPart attachCompare = new MimeBodyPart()
                attachCompare.attachFile(p)
                multipart.addBodyPart(attachCompare)
            }
            catch (IOException i) {
                println "Could not attach " + p
            }
        }
    }
    // The HTML part comes first, followed by the attachments in the order they were added.
    message.setContent(multipart)

    // Send message
    Transport transport = session.getTransport("smtp")
    // Any send error is caught and printed, so the script goes on to the dashboard and metric
    // emits.
    try {
        transport.connect()
        transport.sendMessage(message, message.getAllRecipients())
        transport.close()
        println("Sent Email successfully")
    } catch (Exception e) {
        println("Could not send email")
        println(e.toString())
    }
}

// Writes one text line per data point to the metrics socket, one metric per line with a value, a
// timestamp and key=value tags. It covers transaction series, splunk tables, the newrelic_results
// CSV, AWR CSVs and run metadata links.
def emitWavefront(jobName, buildNumber, testGroup, runID, results_dir) {
    println "Sending metrics to Wavefront"
    def payload = results_dir + File.separator + "results" + File.separator + "payload.json"
    payload = loadJson(payload)

    def updated_payload = results_dir + File.separator + "results" + File.separator + "updated_payload_with_metadata.json"
    updated_payload = loadJson(updated_payload)

    def newrelicPath = new File(results_dir + File.separator + "results").listFiles().find({ it.toString().contains("newrelic_results") })

    // One socket connection carries every line and is flushed after each write.
    Socket sock = new Socket(System.getProperty("metrics.host") ?: System.getenv("METRICS_HOST") ?: "metrics-proxy.example", (System.getProperty("metrics.port") ?: System.getenv("METRICS_PORT") ?: 2878) as int)
    DataOutputStream out = new DataOutputStream(sock.getOutputStream())
    this.timeseries = payload["timeseries"]
    // Times are taken from the first timeseries key. Start is rounded to whole seconds in
    // milliseconds; e.g. 1500000000499 gives 1500000000000. End gets one extra second after the
    // same rounding.
    this.start_time = Math.round(timeseries[timeseries.keySet()[0]]["start_time"] / 1000) * 1000
    this.end_time = Math.round(timeseries[timeseries.keySet()[0]]["end_time"] / 1000) * 1000 + 1000
    this.duration = timeseries[timeseries.keySet()[0]]["duration"]
    // The scale factor is added to the timestamp once per sample, so samples [5,7] starting at T
    // are stamped T and T+scale_factor.
    this.sample_interval = timeseries[timeseries.keySet()[0]]["tps_all"]["scale_factor"]

    // The four series (tps_all, tps_ok, tps_ko, avg_rt) each restart the timer at start_time, so
    // their samples share the same timestamps.
    timeseries.keySet().each { transaction ->
        def transaction_data = timeseries[transaction]

        def timer = start_time
        transaction_data["tps_all"]["samples"].each { data ->
            out.writeBytes("custom.sbg.perf.gatling.transaction.tps_all $data $timer source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf transaction=\"$transaction\"\n")
            out.flush()
            timer = timer + sample_interval
        }

        timer = start_time
        transaction_data["tps_ok"]["samples"].each { data ->
            out.writeBytes("custom.sbg.perf.gatling.transaction.tps_ok $data $timer source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf transaction=\"$transaction\"\n")
            out.flush()
            timer = timer + sample_interval
        }

        timer = start_time
        transaction_data["tps_ko"]["samples"].each { data ->
            out.writeBytes("custom.sbg.perf.gatling.transaction.tps_ko $data $timer source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf transaction=\"$transaction\"\n")
            out.flush()
            timer = timer + sample_interval
        }

        timer = start_time
        transaction_data["avg_rt"]["samples"].each { data ->
            out.writeBytes("custom.sbg.perf.gatling.transaction.avg_rt $data $timer source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf transaction=\"$transaction\"\n")
            out.flush()
            timer = timer + sample_interval
        }
    }

    // Splunk data comes from the updated payload file written earlier, since the original
    // payload.json has no splunk section.
    def splunk = updated_payload["splunk"]
    splunk.keySet().each { splunk_query_key ->
        def splunk_data = splunk[splunk_query_key]
        // Only entries with a non-empty fields list are sent, and that list is built only for CSV
        // inputs. Every result column other than the one named by the first fields entry becomes a
        // point at end_time.
        if (splunk_data["fields"]) {
            def row_key = splunk_data["fields"][0]["name"]
            splunk_data["results"].each { result ->
                result.keySet().each { header ->
                    if (header != row_key) {
                        out.writeBytes("custom.sbg.perf.splunk ${result[header]} $end_time source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf splunk_query_key=$splunk_query_key row_key=\"${result[row_key]}\" header=\"$header\"\n")
                        out.flush()
                    }
                }
            }
        }
    }

    // Rows are sent only when column 4 parses as a number, which skips a text header line. Column
    // 0 is used as the timestamp, and columns 1 to 3 become tags.
    if (newrelicPath) {
        new File(newrelicPath.toString()).splitEachLine(",") { row ->
            if (row[4].isInteger() || row[4].isDouble()) {
                out.writeBytes("custom.sbg.perf.newrelic ${row[4]} ${row[0]} source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf newrelic_host=\"${row[1]}\" metric=\"${row[2]}\" header=\"${row[3]}\"\n")
                out.flush()
            }
        }
    }

    // awrPaths is read from the binding; only .csv files are sent.
    if (awrPaths) {
        awrPaths.each { awrPath ->
            if (awrPath.toString().endsWith(".csv")) {
                def awr_file = new File(awrPath.toString())
                def table_name = awrPath.toString()
                // The table tag is the text between the last "awr_results_" and ".csv"; e.g.
                // "db1_awr_results_waits.csv" gives "waits".
                table_name = table_name.substring(table_name.lastIndexOf("awr_results_") + "awr_results_".length(), table_name.lastIndexOf(".csv"))
                def headers = ""
                // The first line is read separately so each cell can be tagged with its column
                // header.
                awr_file.withReader { headers = it.readLine() }
                headers = headers.split(',')
                awr_file.eachLine { line, lineNo ->
                    line = line.split(',')
                    // eachLine numbers lines from 1, so the header line (1) and column 0 (the row
                    // key) are never sent; the remaining numeric cells are sent as doubles at
                    // end_time.
                    line.eachWithIndex { cell, i ->
                        if (i != 0 && lineNo != 1 && (cell.isInteger() || cell.isDouble())) {
                            out.writeBytes("custom.sbg.perf.awr ${cell.toDouble()} $end_time source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf table=\"$table_name\" row_key=\"${line[0]}\" header=\"${headers[i]}\"\n")
                            out.flush()
                        }
                    }
                }
            }
        }
    }

    // The first ten characters of the millisecond start time are its whole seconds for 13-digit
    // values; e.g. "1500000000000" gives "1500000000".
    out.writeBytes("custom.sbg.perf.metadata 1 $end_time source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf link=\"${start_time.toString().substring(0, 10)}\" type=start_time\n")
    out.flush()
    // Duration is sent in whole seconds; e.g. 65400 gives "65".
    out.writeBytes("custom.sbg.perf.metadata 1 $end_time source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf link=\"${(Math.round(duration / 1000)).toString()}\" type=duration\n")
    out.flush()
    out.writeBytes("custom.sbg.perf.metadata 1 $end_time source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf link=\"${updated_payload["jenkins_build_console_url"]}\" type=jenkins_build_console_url\n")
    out.flush()
    out.writeBytes("custom.sbg.perf.metadata 1 $end_time source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf link=\"${updated_payload["gatling_results_html"]}\" type=gatling_results_html\n")
    out.flush()
    out.writeBytes("custom.sbg.perf.metadata 1 $end_time source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf link=\"${updated_payload["gatling_results_repo"]}\" type=gatling_results_repo\n")
    out.flush()
    out.writeBytes("custom.sbg.perf.metadata 1 $end_time source=$jobName-$buildNumber jenkins_job=$jobName test_group=$testGroup run_id=$runID app=qbo bu=sbg location=qcy env=prf link=\"$dashboardURL_forWavefront\" type=dashboard_url\n")
    out.flush()

    this.WF_APIKEY = "<WAVEFRONT_API_KEY>"

    println "Finished sending metrics to Wavefront"
    out.close()
}

// Builds the dashboard link shown in the email, using duration in seconds and start in epoch
// seconds, with the same conversions emitWavefront uses for its metadata lines.
def emitWavefrontURL(jobName, testGroup, runID, duration, start) {
    duration = Math.round(duration / 1000).toString()
    start = start.toString().substring(0, 10)
    def url = "https://tenant.example/dashboard/sbgperf#(g:(c:off,d:$duration,ls:!f,s:$start),p:(" +
            "jenkins_job:(d:Label,f:TAG_KEY,k:jenkins_job,l:jenkins_job,m:(Label:$jobName),q:'ts(%22custom.sbg.perf.gatling.transaction.avg_rt%22)',s:Label)," +
            "test_group:(d:Label,f:TAG_KEY,k:test_group,l:test_group,m:(Label:$testGroup),q:'ts(%22custom.sbg.perf.gatling.transaction.avg_rt%22%20and%20jenkins_job=\$%7Bjenkins_job%7D)',s:Label)," +
            "run_id:(d:Label,f:TAG_KEY,k:run_id,l:run_id,m:(Label:$runID),q:'limit(10,%20topk(10,%20sum(ts(%22custom.sbg.perf.gatling.transaction.avg_rt%22%20and%20jenkins_job=\$%7Bjenkins_job%7D%20and%20test_group=\$%7Btest_group%7D),%20run_id)))',s:Label)," +
            "splunk_query_key:(d:defaultQuery,f:TAG_KEY,k:splunk_query_key,l:splunk_query_key,m:(defaultQuery:''),q:'ts(%22custom.sbg.perf.splunk%22,%20jenkins_job=\$%7Bjenkins_job%7D%20and%20test_group=\$%7Btest_group%7D%20and%20run_id=\$%7Brun_id%7D)')," +
            "newrelic_cluster:(d:'1',l:newrelic_cluster,m:('1':qbo-perf-cluster-1,'11':qbo-perf-cluster-11,'2':qbo-perf-cluster-2,'3':qbo-perf-cluster-3,'4':qbo-perf-cluster-4),s:'1')," +
            "newrelic_host:(d:Label,f:TAG_KEY,k:newrelic_host,l:newrelic_host,m:(Label:''),q:'ts(%22custom.sbg.perf.newrelic%22,%20jenkins_job=\$%7Bjenkins_job%7D%20and%20test_group=\$%7Btest_group%7D%20and%20run_id=\$%7Brun_id%7D)')," +
            "gatling_results_html:(d:defaultQuery,f:TAG_KEY,h:t,k:link,l:gatling_results_html,m:(defaultQuery:''),q:'ts(%22custom.sbg.perf.metadata%22,%20jenkins_job=\$%7Bjenkins_job%7D%20and%20test_group=\$%7Btest_group%7D%20and%20run_id=\$%7Brun_id%7D%20and%20type=gatling_results_html)')," +
            "gatling_results_repo:(d:defaultQuery,f:TAG_KEY,h:t,k:link,l:gatling_results_repo,m:(defaultQuery:''),q:'ts(%22custom.sbg.perf.metadata%22,%20jenkins_job=\$%7Bjenkins_job%7D%20and%20test_group=\$%7Btest_group%7D%20and%20run_id=\$%7Brun_id%7D%20and%20type=gatling_results_repo)')," +
            "jenkins_build_url:(d:defaultQuery,f:TAG_KEY,h:t,k:link,l:jenkins_build_url,m:(defaultQuery:''),q:'ts(%22custom.sbg.perf.metadata%22,%20jenkins_job=\$%7Bjenkins_job%7D%20and%20test_group=\$%7Btest_group%7D%20and%20run_id=\$%7Brun_id%7D%20and%20type=jenkins_build_console_url)')," +
            "dashboard_url:(d:defaultQuery,f:TAG_KEY,h:t,k:link,l:dashboard_url,m:(defaultQuery:''),q:'ts(%22custom.sbg.perf.metadata%22,%20jenkins_job=\$%7Bjenkins_job%7D%20and%20test_group=\$%7Btest_group%7D%20and%20run_id=\$%7Brun_id%7D%20and%20type=dashboard_url)')," +
            "duration:(d:defaultQuery,f:TAG_KEY,h:t,k:link,l:duration,m:(defaultQuery:''),q:'ts(%22custom.sbg.perf.metadata%22,%20jenkins_job=\$%7Bjenkins_job%7D%20and%20test_group=\$%7Btest_group%7D%20and%20run_id=\$%7Brun_id%7D%20and%20type=duration)')," +
            "start_time:(d:defaultQuery,f:TAG_KEY,h:t,k:link,l:start_time,m:(defaultQuery:''),q:'ts(%22custom.sbg.perf.metadata%22,%20jenkins_job=\$%7Bjenkins_job%7D%20and%20test_group=\$%7Btest_group%7D%20and%20run_id=\$%7Brun_id%7D%20and%20type=start_time)')" +
            "))"
    // Runs after interpolation, so quotes and parentheses in the job, group and run values are
    // percent-encoded along with those in the template.
    url = url.replace("'", "%27")
    url = url.replace("(", "%28")
    url = url.replace(")", "%29")
    return url
}
