/*
 * Post-processes a finished Gatling run for a Jenkins job. main takes eleven or twelve positional
 * arguments and finds the simulation folder whose name contains the run id. It enriches that
 * folder's results/payload.json with job, environment, timing and Splunk data and saves the result
 * as a new JSON file. It then renders results/kpi.csv as an HTML report, saves it, and mails it
 * with the CSV and any compare, AWR and Splunk files attached. If the dashboard flag is true, it
 * finally posts the payload to the events endpoint. State passes through static fields, so main
 * must fill the payload, mail URLs, recipients and attachment lists before csvToHtml and
 * sendmailCC read them.
 */
import groovy.json.JsonBuilder
import groovy.json.JsonSlurper
import groovy.xml.MarkupBuilder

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

/**
 * All state is static and shared across methods; nothing is reset between calls, so running main
 * twice in one JVM reuses the previous run's values until they are overwritten.
 */
public class genericJenkinsHandler {

    //payload.json vars
    static def TEST_ID = ""
    static String TYPE="GATLING"
    static def PERFCUBE_SERVER = System.getProperty("perfcube.server") ?: System.getenv("PERFCUBE_SERVER") ?: "http://perfcube.example:443"
    /**
     * Derived once at class load, so changing PERFCUBE_SERVER later does not change where
     * emitPayload posts.
     */
    static def POST_ENDPOINT_SIMULATION = PERFCUBE_SERVER + "/perfevents"
    static def DO_HTTP_EMIT = true
    /**
     * Holds the parsed server reply after emitPayload; stays an empty map when the emit is
     * skipped.
     */
    static def DASHBOARD_RESPONSE = [:]

    /**
     * These mail fields start empty and are set by main; csvToHtml renders whatever they hold, so
     * an unset link gets an empty href.
     */
    static def MAIL_JENCON_URL = ""
    static def MAIL_JENGAT_HTML = ""
    static def MAIL_ENV = ""
    static def MAIL_EMAIL_RECP = ""
    static def MAIL_DASHBOARD_URL = ""
    
    /**
     * Filled by main from payload.json; csvToHtml, sendmailCC and emitPayload all read it.
     */
    static def mPayloadJson = [:]
    static def mKpiCsvPath = ""
    /**
     * Although declared as lists, main replaces each of these with the File objects matched in the
     * results directory.
     */
    static def mComparePaths = []
    static def mSplunkPaths = []
    static def mAwrPaths = []

    /**
     * File.write replaces any existing contents with the pretty-printed JSON.
     */
    static def saveJson(def content, String filePath) {
        return new File(filePath).write(new JsonBuilder(content).toPrettyString())
    }

    static def loadJson(String filePath) {
        return new JsonSlurper().parseText(new File(filePath).text)
    }

    static def saveContent(String content, String filePath) {
        return new File(filePath).write(content)
    }

    /**
     * Expects epoch milliseconds and formats them in GMT, so 0 becomes "01/01/1970T00:00:00.000Z";
     * the trailing Z is a literal, which matches because the zone is fixed to GMT.
     */
    static def getTimeStampStr(def mytime){
        def zeroEpoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        zeroEpoch.setTimeInMillis(mytime)

        return zeroEpoch.format("MM/dd/yyyy'T'HH:mm:ss.SSS'Z'")

    }

    /**
     * Posts the whole current payload. A reply that is not JSON makes parseText throw before
     * DASHBOARD_RESPONSE is assigned.
     */
    static def emitPayload() {

        String strresponse = postCube(POST_ENDPOINT_SIMULATION, mPayloadJson)
        def o = new JsonSlurper().parseText(strresponse)
        DASHBOARD_RESPONSE = o
        return o

    }

    /**
     * Serialises the payload as pretty JSON in UTF-8 with chunked transfer and returns the
     * response body as text, whatever the HTTP status; connection errors propagate to the caller.
     */
    static def postCube(httpEndpoint, jsonPayload) {

        def httpclient = new DefaultHttpClient()
        def httppost = new HttpPost( httpEndpoint )
        println("*** doing POST@ " + httpEndpoint)
        def stringentity = new StringEntity( new JsonBuilder( jsonPayload ).toPrettyString(), "UTF-8" )
        stringentity.setChunked( true )

        httppost.setEntity( stringentity )
        httppost.addHeader( "Content-Type", " text/json; charset=UTF-8" )

        def response = httpclient.execute( httppost )
        def entity = response.getEntity()
        String strresponse = EntityUtils.toString(entity)
        httpclient.getConnectionManager().shutdown()

        println("*** perfcube server response:")
        println(strresponse)

        return strresponse

    }

    /**
     * Builds a standalone HTML page from the CSV plus run metadata. It must run after main has
     * loaded mPayloadJson and set the mail URLs.
     */
    static def csvToHtml(String csvPath) {

        def fileContents = new File(csvPath).text
        println(fileContents)

        Boolean header = true
        // The same job name and build number appear in the email subject built in sendmailCC.
        def subject = "Performance Report for Job- "+mPayloadJson["jenkins_job_name"]+", Build# "+mPayloadJson["jenkins_job_build_no"]
        // mkp.yield escapes each cell's text, so markup characters in the CSV appear literally
        // rather than being interpreted as HTML.
        def formatRow = {doc, row ->
            doc.tr {row.each{cell -> td {mkp.yield(cell)}}}
        }
        //create the writer and markup builder
        def writer = new StringWriter()
        def doc = new MarkupBuilder(writer)

        //create a row for each line item from the input file
        def rows = fileContents.split('\n').collect{it.split(',')}

        //generate the HTML doc
        doc.html {
            head {
                title 'PerformanceReport'
                style(type: 'text/css') {
                    mkp.yield("""
                    td {background-color:#ddddff; }
                    thead td {background-color:#ddffdd; text-align:center; }
                """)
                }
            }
            body {
                h2(id:"book-mark", subject)
                p() {
                    strong ("Time\r\n")
                    // Holds the GMT start time that main formatted with getTimeStampStr.
                    mkp.yield(mPayloadJson["timestamp"])
                }
                p() {
                    strong ("Jenkins Job \r\n")
                    a(href:MAIL_JENCON_URL, "Console URL Here")
                }
                p() {
                    strong ("Gatling Performance Report\r\n")
                    a(href:MAIL_JENGAT_HTML, "See Here")
                }
                p() {
                    strong ("Performance Dashboard Link\r\n")
                    a(href:MAIL_DASHBOARD_URL, "See Here")
                }
                p() {
                    strong ("Run ID\r\n")
                    mkp.yield(mPayloadJson['run_id'])
                }
                
                p() {
                    strong ("Test Group\r\n")
                    mkp.yield(mPayloadJson['test_group'])
                }
                table() {
                    // Because header is always true, the first CSV row goes into thead and all
                    // remaining rows into tbody; the if statements only serve to evaluate the
                    // builder calls.
                    if (header && thead {formatRow(doc, rows[0])}) {}
                    if (header && tbody {rows[1..-1].each{formatRow(doc,it)}}) {}
                    // Short-circuits while header is true, so this flat, header-less layout is
                    // used only if header is set to false.
                    header || rows.each{formatRow(doc,it)}
                }
                p() {
                    small ("This is an auto-generated message. Please do not reply to this. For any queries contact perf-team@company.example. ")
                    small ("   C. Example Corp 2016")
                }

            }
        }
        //return the HTML as a String
        return writer.toString()
    }

    /**
     * Mails the given HTML, with optional attachments, to the comma-separated MAIL_EMAIL_RECP list
     * through the SMTP host set here. Attachment and send errors are printed rather than thrown,
     * so the caller continues either way.
     */
    static def sendmailCC(String content) {
        def host = System.getProperty("mail.host") ?: System.getenv("MAIL_HOST") ?: "smtp.company.example"

        // These are the JVM-wide system properties, so the SMTP settings stay set for anything
        // else in the process.
        Properties props = System.getProperties()

        props.setProperty("mail.smtp.ssl.trust", host)
        props.put("mail.smtp.host", host)
        props.put("mail.smtp.port", System.getProperty("mail.port") ?: System.getenv("MAIL_PORT") ?: "25")

        // getDefaultInstance returns a process-wide session, so properties given on later calls
        // may not replace those of the first call.
        Session session = Session.getDefaultInstance(props, null)
        MimeMessage message = new MimeMessage(session)
        message.setFrom(new InternetAddress("perf-reports@company.example"))
        String recipient = MAIL_EMAIL_RECP
        String[] recipientList = recipient.split(',')
        InternetAddress[] recipientAddress = new InternetAddress[recipientList.length]
        int counter = 0
        for (String recip in recipientList) {
            recipientAddress[counter] = new InternetAddress(recip.trim())
            counter++
        }

        message.setRecipients(Message.RecipientType.TO, recipientAddress)
        def subject = "Performance Report for Job- "+mPayloadJson["jenkins_job_name"]+",  Build# "+mPayloadJson["jenkins_job_build_no"]
        message.setSubject(subject)
        message.setSentDate(new Date())

        // Create the message part
        Multipart multipart = new MimeMultipart()
        // The HTML body must be the first part so mail clients show it inline, ahead of the
        // attachments.
        MimeBodyPart messageBodyPartOne = new MimeBodyPart()

        // Now set the actual message
        messageBodyPartOne.setContent(content,"text/html")

        multipart.addBodyPart(messageBodyPartOne)

        // Part two is attachment
        MimeBodyPart attachPart = new MimeBodyPart()
        // On an IOException the KPI attachment is skipped and the mail is still built.
        try {
            attachPart.attachFile(mKpiCsvPath)
            multipart.addBodyPart(attachPart)
        }
        catch (IOException e) {
            System.out.println("Could not attach the kpi.csv file")
        }
        
        //attach compare as html file
        for (p in mComparePaths) {
            try {
                MimeBodyPart attachCompare = new MimeBodyPart()
                attachCompare.attachFile(p)
                multipart.addBodyPart(attachCompare)
            }
            catch (IOException e) {
                println("Could not attach ${p}")
            }    
        }

        for (p in mAwrPaths) {
            try {
                MimeBodyPart attachCompare = new MimeBodyPart()
                attachCompare.attachFile(p)
                multipart.addBodyPart(attachCompare)
            }
            catch (IOException e) {
                println("Could not attach ${p}")
            }    
        }


        for (p in mSplunkPaths) {
            try {
                MimeBodyPart attachCompare = new MimeBodyPart()
                attachCompare.attachFile(p)
                multipart.addBodyPart(attachCompare)
            }
            catch (IOException e) {
                println("Could not attach ${p}")
            }    
        }

        // put everything together
        message.setContent(multipart)
        // Send message
        Transport transport = session.getTransport("smtp")

        try {
            // connect() takes its host from the mail.smtp.host property set above.
            transport.connect()
            transport.sendMessage(message, message.getAllRecipients())
            transport.close()
            println("Sent Email successfully")
        } 
        catch (Exception e) {
            println("Could not send email")
            println(e.toString())
        }

    }

    /**
     * The default values are used only to build the usage example; the processing branch replaces
     * each of them from args.
     */
    public static void main(String... args) throws Throwable {

        def jenkinsBase = System.getProperty("jenkins.base") ?: System.getenv("JENKINS_BASE") ?: "http://perfcube.example:8080/job/"
        def runId = "Aug012016-122424myRunId"
        def jenkinsJobName = "CreateCompanyC56"
        def jenkinsBuildNo = "9"
        def env  = "C11"
        def workspace = "/Users/perfuser/gatlingTestRepo"
        def workspacePerf = "perfResults"
        def workspaceGatlingResultsRepo = "perfResults/myTestId"
        def email = "perf-user@company.example"
        def testGroup = "myTestId"
        def emitDashboard = "true"
        def releaseTag = "NA"
        def performance_budget = ""

        // At least eleven arguments are needed; fewer prints the usage text and does nothing else.
        if(args.size() > 10) {
            runId = args[0]
            jenkinsJobName = args[1] //jenkins job name
            jenkinsBuildNo = args[2] //jenkins build no
            env = args[3]
            workspace = args[4]
            workspacePerf = args[5] //not used
            workspaceGatlingResultsRepo = args[6] //perfResults/TEST_GROUP
            email = args[7] //send notification to these email ids
            testGroup = args[8]
            emitDashboard = args[9] //set this to true to emit data to dashboard
            releaseTag = args[10] //releasetag
          
            // Exactly twelve arguments supply the budget as a String; otherwise it defaults to the
            // Integer 2000.
            if(args.size()==12) {
                performance_budget = args[11]
            } else {
                performance_budget = 2000
            }

            // Case-insensitive, so "True" or "TRUE" also enables the dashboard emit.
            if ( emitDashboard.toLowerCase().equals("true") ) {
                DO_HTTP_EMIT = true
            } else {
                DO_HTTP_EMIT = false
            }

            MAIL_EMAIL_RECP = email
            MAIL_ENV = env

            def inputFileName = "companyCSVFile_" + runId

            String baseDirStr =  workspace + "/" + workspaceGatlingResultsRepo

            def baseDir = new File(baseDirStr)
            def files = baseDir.listFiles()

            def simulationOut = ""

            // locate the simulation folder using runID within perfResults/$TEST_GROUP dir
            for ( f in files ) {
                // Matches by substring; if several entries contain the run id, the last one in
                // listing order wins.
                if ( f.toString().contains(runId) ) {
                    simulationOut = f.toString()
                }
            }

              // Keeps the last path segment; for example, "/w/perfResults/g/run42-sim" gives
              // "run42-sim". The split assumes forward-slash separators.
              def b = simulationOut.split("/")
              def gatlingFolder = b[ b.size() - 1 ].trim()

              def mGatlingFolderPath = baseDirStr + File.separator + gatlingFolder

              def mPayloadJsonPath = mGatlingFolderPath + File.separator + "results/payload.json"
              mKpiCsvPath = mGatlingFolderPath + File.separator + "results/kpi.csv"

              // The filters test the full path string, not just the file name.
              mComparePaths = new File(mGatlingFolderPath + File.separator + "results").listFiles().findAll{
                  it.toString().contains("compare_asHTML_with")
              }
              mSplunkPaths = new File(mGatlingFolderPath + File.separator + "results").listFiles().findAll{
                  it.toString().contains("splunk_results")
              }
              mAwrPaths = new File(mGatlingFolderPath + File.separator + "results").listFiles().findAll{
                  it.toString().contains("awr_results")
              }

              mPayloadJson = loadJson(mPayloadJsonPath)
              // A placeholder that the formatted start time replaces further down.
              mPayloadJson.timestamp = "ll"
              mPayloadJson.run_id = runId

              mPayloadJson.engine = "GATLING"
              mPayloadJson.environment = env
              mPayloadJson.jenkins_job_name = jenkinsJobName
              mPayloadJson.jenkins_job_build_no = jenkinsBuildNo
              mPayloadJson.jenkins_job_url = jenkinsBase + jenkinsJobName
              mPayloadJson.jenkins_build_console_url = jenkinsBase + jenkinsJobName + "/" + jenkinsBuildNo + "/console"
              mPayloadJson.gatling_results_repo = jenkinsBase + jenkinsJobName + "/ws/" + workspaceGatlingResultsRepo + File.separator + gatlingFolder + "/"
              mPayloadJson.gatling_results_html = jenkinsBase + jenkinsJobName + "/ws/" + workspaceGatlingResultsRepo + File.separator + gatlingFolder + "/index.html"
              mPayloadJson.scrumTeam = "e2e-perf"
              mPayloadJson.project = "perf-farms"
              mPayloadJson.test_group = testGroup
              mPayloadJson.test_case_desc = testGroup + "-" + runId

              mPayloadJson.user = "jenkins"
              // Reassigned a few lines below; only the later list reaches the saved and posted
              // payload.
              mPayloadJson.tags = [env, releaseTag, mPayloadJson.test_group]
              
              mPayloadJson.release = releaseTag
              mPayloadJson.job_description = "Perf Job"
              mPayloadJson.tags = [mPayloadJson.project, mPayloadJson.test_group, runId, mPayloadJson.environment]

              // Needs transactionList to be non-empty and timeseries to be keyed by transaction
              // name; start_time must be epoch milliseconds for getTimeStampStr.
              mPayloadJson.start_time = mPayloadJson.timeseries[mPayloadJson.transactionList[0]].start_time 
              mPayloadJson.end_time = mPayloadJson.timeseries[mPayloadJson.transactionList[0]].end_time

              mPayloadJson.timestamp = getTimeStampStr(mPayloadJson.start_time)
              mPayloadJson.performance_budget = performance_budget

              // Clearing must follow the start and end time reads above. The saved and posted
              // payload carries an empty timeseries.
              mPayloadJson.timeseries = [:]

              // toString turns the GString into a plain String before storing it.
              MAIL_DASHBOARD_URL = "${PERFCUBE_SERVER}/#/trends?testGroups=${testGroup}&showReleaseInfo=true".toString()
              MAIL_JENCON_URL = mPayloadJson.jenkins_build_console_url 
              MAIL_JENGAT_HTML = mPayloadJson.gatling_results_html 

              TEST_ID = inputFileName

            def splunk_data = [:]
            for (f in mSplunkPaths) {
                // f.name is already a bare file name, so taking the last split element leaves it
                // unchanged.
                def file_name = f.name.split(File.separator)
                file_name = file_name[file_name.length - 1]
                if(file_name.endsWith(".json") == false) {
                    println("WARNING: Splunk file ${file_name} is not JSON, ignoring...")
                    continue
                }
                // "orders_splunk_results_1.json" gives the key "orders". A name without
                // "_splunk_results_" makes indexOf return -1, so substring throws. Files sharing a
                // prefix overwrite each other's entry.
                def splunk_key = file_name.substring(0, file_name.indexOf("_splunk_results_"))
                // Parse splunk results
                def o = new JsonSlurper().parse(f)
                splunk_data.put(splunk_key, o)
            }
            // Add all contents to a new key in the payload
            mPayloadJson.put("splunk", splunk_data)

              // Saved after the Splunk data is added, so this file matches what emitPayload posts.
              saveJson(mPayloadJson, mGatlingFolderPath + File.separator + "results/updated_payload_with_metadata.json" )


              // The report is rendered only after the payload and mail links are complete, because
              // csvToHtml reads both.
              def content = csvToHtml(mKpiCsvPath)

              def htmlOutPath = mGatlingFolderPath + File.separator + "results/emailReport.html"
              saveContent(content,htmlOutPath)

              // The mail goes out before the dashboard emit, so emit failures cannot block it.
              sendmailCC(content)


            // Runs last, and any exception from the POST or the JSON parse ends main here.
            if(DO_HTTP_EMIT) {
                emitPayload()
                println("*** Emit To Dashboard Complete")
            }

        
        }  else {
              // Printed when fewer than eleven arguments were given.
              println("Usage: java -cp [path]/perf_runner-[version]-all.jar genericJenkinsHandler [args]")
              println(" arguments in order:")
              println("0  runId")
              println("1  jenkinsJobName")
              println("2  jenkinsBuildNo")
              println("3  env")
              println("4  workspace")
              println("5  workspacePerf (not used, use NA here)")
              println("6  workspaceGatlingResultsRepo")
              println("7  comma separated list of emails")
              println("8  testGroup")
              println("9  emitToDashboard (true/false)")
              println("10 releaseTag")
              println("11 performance_budget")
              println("")
              println("Example usage:")
              println("java -cp [path]/perf_runner-[version]-all.jar genericJenkinsHandler " +
                      '$MY_RUN_ID $JOB_NAME $BUILD_NUMBER NA $WORKSPACE perfResults perfResults/$TEST_GROUP $EMAIL_LIST $TEST_GROUP true NA $PERFORMANCE_BUDGET')
              println("")
          }

    }
}
