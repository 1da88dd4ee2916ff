/*
 * Runs configured search queries against Splunk from the command line and writes each result set
 * to a timestamped file. It parses options, loads query strings from a properties file, and builds
 * one Splunk client that every query shares. It turns the late-time argument into an ISO-style
 * timestamp. Then it handles each requested key in turn. Unknown keys and invalid setups are
 * skipped with a message. A query containing THREAD_ID_HERE first runs a lookup that uses the
 * company id, and the placeholder is replaced with the first thread id found.
 */
import collectors.splunk.Splunk
import helpers.CliParser
import groovy.json.JsonSlurper
import java.text.ParseException
import java.text.SimpleDateFormat

// Each option takes a short letter, a long name and a description map. The closure returns it so
// that the configured parser is assigned, not the result of the last declaration.
def parser = new CliParser(description: 'splunk querying').with {
    required 'q', 'query_keys', [description: 'comma separated list of query keys']
    required 'l', 'late_time', [description: 'latest time to start searching, in the format: MMMddyyyy-HHmmss or MMM-dd-yyyy_HH-mm-ss']
    required 'r', 'results_dir', [description: 'output results to this path, files be : [query_key]_splunk_results_[timestamp].[output_format]']
    optional 'f', 'query_file', [description: 'path to properties file containing queries, defaults to collectors.properties']
    optional 'c', 'company_id', [description: 'company ID, needed to dynamically generate thread ids in company create jobs']
    optional 'o', 'output_format', [description: 'csv, json, xml, or raw, defaults to csv']
    optional 'a', 'app', [description: 'specific splunk app to query, defaults to intu_sbg_qbo_search']
    flag 'p', 'prod', [description: 'Splunk queries issued by default to preprod, include this flag to instead query production.']
    return it
}

def opts

// Any parse failure prints the exception and the usage text, then ends the script by returning
// false from its body.
try {
    opts = parser.parse(args)
} catch (Exception e){
    println e
    println parser.usage
    return false
}

// The classpath value is treated as a single file, so collectors.properties is looked for in that
// file's parent directory unless -f overrides it.
File file_prop  = new File(System.getProperty("java.class.path"))
File dir_prop   = file_prop.getAbsoluteFile().getParentFile()
def running_dir = dir_prop.toString()
def q_file_path = running_dir + "/collectors.properties" //default queries file if not overidden
if (opts.query_file) q_file_path = opts.query_file
//load queries from file
Properties properties = new Properties()
File propertiesFile = new File(q_file_path)
propertiesFile.withInputStream {
    properties.load(it)
}

def queries = opts.query_keys.split(',')
def app = "intu_sbg_qbo_search"
if(opts.app){
    app = opts.app
}
def splunker = new Splunk(opts.prod, app)

//look for late time in the format: MMMddyyyy-HHmmss e.g. Jan012012-083000
//AND then look for late time in the format: MMM-dd-yyyy_HH-mm-ss e.g. Jan-01-2012_08-30-00
//we need to convert this into proper ISO time to pass to splunk
def unparsedLateTime = ""

// For example, Jan012012-083000 parses here. Jan-01-2012_08-30-00 throws, which leaves the empty
// string so that the second format is tried.
try {
    unparsedLateTime = Date.parse("MMMddyyyy-HHmmss", opts.late_time)
} catch(ParseException p){
    //do nothing here
}

if (unparsedLateTime == ""){
//parsing with the first format wasn't successful. Silent success however, as 2nd format could be correct.
    try {
        unparsedLateTime = Date.parse("MMM-dd-yyyy_HH-mm-ss", opts.late_time)
    } catch (ParseException p){
        println "ERROR: given late_time ${opts.late_time} has the incorrect format, should be MMMddyyyy-HHmmss or MMM-dd-yyyy_HH-mm-ss"

        return false
    }
}

// For example, 8:30 on 1 Jan 2012 becomes 2012-01-01_08:30:00 and then 2012-01-01T08:30:00. The
// underscore marks only the date-time separator, so the replace cannot touch any other character.
def parsedLateTime = unparsedLateTime.format("yyyy-MM-dd_HH:mm:ss").toString().replace("_", "T") // guaranteed to work now

// A return inside this closure skips only the current key; the remaining keys are still run.
queries.each{ query_key ->
    if (properties[query_key] == null) {
        def err = "WARNING: Query key ${query_key} not found in ${q_file_path}. Ignoring...".toString()
        println err
        return
    }

    def query_string = properties[query_key]

    //check and clean output format
    def outputFormat = "csv"
    if (opts.output_format) {
        // Matching ignores case, and the stored format is always lowercase.
        if (opts.output_format.toLowerCase() == "csv" || opts.output_format.toLowerCase() == "xml" || opts.output_format.toLowerCase() == "json" || opts.output_format.toLowerCase() == "raw") {
            outputFormat = opts.output_format.toLowerCase()
        }
        else println "WARNING: ${opts.output_format} is not a valid format, defaulting to csv".toString()
    }

    // set results dir with timestamp
    String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date())
    // With key foo and csv output this gives <results_dir>/foo_splunk_results_<timestamp>.csv. Raw
    // output also gets the .csv extension.
    def results_dir = opts.results_dir+"/"+query_key+"_splunk_results_"+timeStamp+'.'
    if (outputFormat == "raw") results_dir += "csv"
    else results_dir += outputFormat

    //dynamic creation of THREAD_ID code goes here
    if (query_string.contains("THREAD_ID_HERE") && opts.company_id == null) {
        println "ERROR: Your query contains THREAD_ID_HERE, which needs to be dynamically generated using a company id (add -c <company_id> to command line)"
        return
    }
    if (query_string.contains("THREAD_ID_HERE") && opts.company_id != null){
        def thread_id_json = splunker.query_json('search index=qbo  '+opts.company_id+' | transaction thread_id | table thread_id', parsedLateTime)
        // An empty results list means no thread id was found, so this key is skipped.
        if (thread_id_json['results'][0] == null) {
            println "ERROR: thread id for given company id not found. Try extending query time range."
            return
        }
        def thread_id = thread_id_json['results'][0]['thread_id']
        query_string = query_string.replace("THREAD_ID_HERE", thread_id)
    }
        // The query string, with any placeholder already replaced, runs with the parsed late time
        // and is written to the path built above.
        splunker.queryToFile(query_string, parsedLateTime, outputFormat, results_dir)

}
