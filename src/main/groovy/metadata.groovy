/*
 * Parses command-line options, then picks the most recently modified entry under
 * root_path/test_group whose path contains both the root path and the run id. If a
 * build.properties file sits directly under root_path, it appends a RESULT_FOLDER line naming that
 * entry. It then appends a comma-separated line to buildlog.properties with the build number,
 * start time, total time, status and result folder. A parse failure prints the error and usage,
 * then stops.
 */
import helpers.CliParser

//Argument parser setup
def parser = new CliParser(description:'metadata work')
parser.with{
    required 'p', 'root_path', [description: 'Root Path']
    required 'g', 'test_group', [description: 'path to Test Group from root path']
    required 'i', 'run_id', [description: 'Run ID']

    optional 't', 'start_time', [description: 'start time of the test']
    optional 'b', 'build_number', [description: 'build number']
    optional 's', 'status', [description: 'build status']
    optional 'o', 'total_time', [description: 'total time of test execution']
}

//Parser arguments
def opts
try {
    opts = parser.parse(args)
}
catch( Exception e ) {
    println e
    println parser.usage
    // Returning from the script body ends the run, so nothing is read or written.
    return false
}

def basePath = opts.root_path + File.separator + opts.test_group
def baseDir = new File(basePath)

//Get all files and folders under base path
def files = baseDir.listFiles()

def result_dir
def result_files

//Matching criteria
result_files = files.findAll { file ->
    file.toString().contains(opts.root_path as String) && file.toString().contains(opts.run_id as String)
}

//Grab latest folder based on date of last modification
if (result_files) {
    // Negating the timestamp sorts newest first, so head takes the latest match.
    result_dir = result_files?.sort{-it.lastModified()}?.head() // get most recent
}
else{
    println "TEST NOT FOUND: " + opts.root_path + File.separator + opts.run_id
    // The placeholder text keeps later lines writing a value instead of null.
    result_dir = "NOT FOUND"
}

def checkForPropertyFile = new File(opts.root_path).listFiles().findAll{it.toString().contains("build.properties")}

if(checkForPropertyFile) {
    //Adding result folder for easier retrieval and html report in later steps
    def str = 'RESULT_FOLDER='+result_dir.toString()

    // Appending keeps earlier entries, so repeated runs add more RESULT_FOLDER lines.
    new File(opts.root_path + File.separator + "build.properties").withWriterAppend("UTF-8") { writer ->
        writer.writeLine str
        println("Writing to build.properties" + str)
    }
}

//Generate buildlog.properties entry from current build
def data = opts.build_number +','+ opts.start_time +',' + opts.total_time + " mins," + opts.status + ","+ result_dir.toString()

// For example, build 12, start 10:00, total 5 and status PASS write "12,10:00,5 mins,PASS,<result
// folder>".
new File(opts.root_path + File.separator + "buildlog.properties").withWriterAppend("UTF-8") { writer ->
    writer.writeLine data
}
