/*
 * Reads command-line options, looks up an API key for the given app id in a properties file, and
 * turns late_time into a timestamp string. It then hands both to a Newrelic collector that writes
 * instance data under the results directory. The script returns the collector's result, or false
 * or null when option parsing, the key lookup or time parsing fails.
 */
import groovy.time.TimeCategory

import helpers.CliParser

import collectors.newrelic.Newrelic

import java.text.ParseException
import java.text.SimpleDateFormat

def opts = null
def parser = new CliParser(description: "email and emit").with{
	required 'l', 'late_time', description: 'latest time to start searching. In format MMMddyyyy-HHmmss or MMM-dd-yyyy_HH-mm-ss'
	required 'a', 'app_id', description: 'app id'
	required 'r', 'results_dir', description: 'output results to this path, files be : newrelic_results_[timestamp].csv'
	optional 'f', 'query_file', description: 'path to .properties file containing queries, defaults to collectors.properties'
	return it
}

try {
	opts = parser.parse(args)
} catch(Exception e) {
	println(e)
	println(parser.usage)
	return false
}

//Get the installation path.
File file_prop = new File(System.getProperty("java.class.path"))
// The default properties file sits in the directory of the class path entry, which assumes the
// class path is a single path.
File dir_prop = file_prop.getAbsoluteFile().getParentFile()
def running_dir = dir_prop.toString()

def q_file_path = running_dir + "/collectors.properties"
if (opts.query_file) {
	q_file_path = opts.query_file
}
Properties properties = new Properties()
File propertiesFile = new File(q_file_path)
propertiesFile.withInputStream {
	properties.load(it)
}
if (properties[opts.app_id] == null ) {
	def err = "ERROR: Query key ${opts.app_id} not found in ${q_file_path}.".toString()
	println err
	return null
}
def API_key = properties[opts.app_id]

//figure out what time this script should start looking for results from
def unparsedTime = ""
try {
	unparsedTime = Date.parse("MMMddyyyy-HHmmss", opts.late_time)
} catch (ParseException p){}
// An empty string means the first format failed, so the second is tried.
if (unparsedTime == "") {
	try {
		unparsedTime = Date.parse("MMM-dd-yyyy_HH-mm-ss", opts.late_time)
	} catch (ParseException p) {
		println "ERROR: given late_time ${opts.late_time} has the incorrect format, should be MMMddyyyy-HHmmss or MMM-dd-yyyy_HH-mm-ss"
		return false
	}
}
// When present, start_up_time pushes the start later in minutes; for example, 5 turns 10:00:00
// into 10:05:00.
if (opts.start_up_time) {
	use(TimeCategory) {
		unparsedTime = unparsedTime + opts.start_up_time.toInteger().minutes
	}
}
//Format the date as ISO-8601
def formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
def parsedLateTime = formatter.format(unparsedTime)
def nr = new Newrelic(apikey:API_key, app_id: opts.app_id)
return nr.writeInstanceDataToCSV(opts.results_dir,parsedLateTime)
