/*
 * Builds an AWR report for one database cluster and returns the data the processor extracts from
 * it. It parses the command-line options, looks up the cluster's user/pass@host/service connection
 * string in a properties file, and checks that late_time matches one of two date formats. It can
 * shift that time forward by start_up_time minutes. The collector then queries the database and
 * writes a timestamped HTML file under results_dir, and AwrProcessor reads that same file back.
 */
import groovy.time.TimeCategory

import helpers.CliParser

import java.text.ParseException
import java.text.SimpleDateFormat

import processors.awr.AwrProcessor
import collectors.awr.AwrCollector

def opts
def parser = new CliParser(description: 'awr querying').with {
  required 'c', 'cluster', description: 'cluster (c4, c11, ...)'
  required 'l', 'late_time', description: 'latest time to start searching, in the format: MMMddyyyy-HHmmss or MMM-dd-yyyy_HH-mm-ss'
  required 'r', 'results_dir', description: 'output results to this path, files be : [cluster]_awr_results_[timestamp].html'
  optional 'f', 'query_file', description: 'path to properties file containing queries, defaults to collectors.properties'
  optional 's', 'start_up_time', description: 'add this many minutes to the late_time, useful for not including ramp up/set up time in report'
  // Returning it makes the with block yield the configured parser rather than the result of the
  // last option call.
  return it
}
try {
  opts = parser.parse(args)
} catch (Exception e) {
  println(e)
  println(parser.usage)
  return false
}

// parse collectors.properties file to get query
File file_prop = new File(System.getProperty("java.class.path"))
// The default properties file is looked up in the parent directory of whatever path
// java.class.path holds.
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
if(properties[opts.cluster]  == null){
  def err = "ERROR: Cluster ${opts.cluster} not found in ${q_file_path}.".toString()
  println err
  return
}
def cluster_string = properties[opts.cluster]

String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date())
def results_file = opts.results_dir + "/" + opts.cluster + "_awr_results_" + timeStamp + ".html"

// connection string has the form user/pass@host/service
def host = cluster_string.substring(cluster_string.lastIndexOf('@')+1,cluster_string.lastIndexOf('/'))
// For u/p@h:1521/svc, host is h:1521, service is svc, user is u and pass is p; host and service
// split at the last '/' and '@', user and pass at the first '/' and '@'.
def service = cluster_string.substring(cluster_string.lastIndexOf('/')+1,cluster_string.length())
def user = cluster_string.substring(0,cluster_string.indexOf('/'))
def pass = cluster_string.substring(cluster_string.indexOf('/')+1,cluster_string.indexOf('@'))

//validate the date if its not in the right format then bail
def unparsedTime = ""
try {
  unparsedTime = Date.parse("MMMddyyyy-HHmmss", opts.late_time)
} catch (ParseException p) {
  // not using this format
}

// An empty string still here means the first format failed, so the second format is tried, and
// failing it ends the script.
if (unparsedTime == "") {
  try {
    unparsedTime = Date.parse("MMM-dd-yyyy_HH-mm-ss", opts.late_time)
  } catch (ParseException p) {
    println("ERROR: given late_time ${opts.late_time} has the incorrect format, should be MMMddyyyy-HHmmss or MMM-dd-yyyy_HH-mm-ss")
    return false
  }
}

// add opt start up time if passed in to ignore inital part of awr report
if (opts.start_up_time) {
  use(TimeCategory) {
    // With start_up_time 15, a late_time of 10:00:00 becomes 10:15:00.
    unparsedTime = unparsedTime + ((opts.start_up_time).toInteger()).minutes
  }
}

def parsedTime=unparsedTime.format('yyyy-MM-dd HH:mm:ss')

def awr1 = new AwrCollector(host, service, user, pass)

//query db and write to file
awr1.queryToFile(parsedTime, results_file)

/**
 Parse the html and return the data section.
 */
def awr_proc = new AwrProcessor(opts.cluster, results_file)
// This must run after queryToFile, because the processor reads results_file, which that call
// writes.
return awr_proc.genericData()
