/*
 * Parses command-line options that name a current and a base test group and run. In each group it
 * picks the newest directory whose path contains the run id, then cuts each group path down to its
 * last component. It checks the output format, falling back to html, and requires the diff
 * threshold to be an integer. It then builds a Processor on the current run directory and returns
 * the result of an HTML or CSV comparison template. Any failure prints a message and ends the
 * script early.
 */
import helpers.CliParser
import processors.Processor
import processors.common.compareAsCSV
import processors.common.compareAsHtml

import java.util.regex.Pattern

def opts = null
def parser = new CliParser(
    description: "payload compare"
).with {
    required 'c', 'current_group', description: "path to current test group"
    required 'r', 'current_run', description: "current run id, subdirectory in current test group"
    required 'b', 'base_group', description: "path to base test group"
    required 'i', 'base_run', description: "base run id, subdirectory in base test group"
    optional 'o', 'output_format', description: "html or csv, ", default: "html"
    optional 'd', 'diff_threshold', description: "Difference threshold percent. If current value < baseline value by given percent, green. Otherwise, red.", default: "5"
    return it
}

try {
    opts = parser.parse(args)
} catch (Exception e) {
    println(e)
    println(parser.usage)
    return false
}

def current_group = opts.current_group
def current_run = opts.current_run
def base_group = opts.base_group
def base_run = opts.base_run
def output_format = opts.output_format

def current_test_dir = new File(current_group).listFiles()
// Matching is by substring on the full path, so run id "1" also matches "10" or "21"; when several
// directories match, the newest one is chosen below.
def current_run_dir = current_test_dir.findAll({it.toString().contains(current_run as String)})
if (current_run_dir.size() == 0) {
    println "TEST NOT FOUND: ${current_group}/${current_run}"
    return false
}
// newest matching run directory first
def current_dir = current_run_dir?.sort{-(it.lastModified())}?.head().toString()
def base_test_dir = new File(base_group).listFiles()
def base_run_dir = base_test_dir.findAll({it.toString().contains(base_run as String)})
if (base_run_dir.size() == 0) {
    println "TEST NOT FOUND: ${base_group}/${base_run}"
    return false
}
def base_dir = base_run_dir?.sort{-(it.lastModified())}?.head().toString()

// keep only the last path component as the group name
current_group = current_group.split(Pattern.quote(File.separator))
// For example "tests/groupA" becomes "groupA"; Pattern.quote is needed because on Windows the
// separator "\" would otherwise be read as a regex escape.
current_group = current_group[current_group.size() - 1]
base_group = base_group.split(Pattern.quote(File.separator))
base_group = base_group[base_group.size() - 1]

// The Processor both reads results from and writes output into the current run directory.
def processor = new Processor(result_dir: current_dir, out_dir: current_dir, useStdout: false)

// format
if (output_format != "html" && output_format != "csv") {
    println "WARNING: Illegal output format ${output_format}, using HTML..."
    output_format = "html"
}

// diff threshold. baseline percent diff to compare
def diff_threshold = opts.diff_threshold
if (!diff_threshold.isInteger()) {
    // could not parse to number. error
    println "ERROR: Given difference threshold ${opts.diff_threshold} is not a number."
    return
} else {
    // isInteger accepts a leading sign, so "-5" passes this check.
    diff_threshold = diff_threshold as Integer
}

if (output_format == "html")  {
    def html = new compareAsHtml()
    return html.template(processor, diff_threshold, 
        current_dir, current_group, current_run, 
        base_dir, base_group, base_run)
} else { 
    def csv = new compareAsCSV()
    // The CSV template is not given the diff threshold, so the threshold only affects HTML output.
    return csv.template(processor,
        current_dir, current_group, current_run, 
        base_dir, base_group, base_run)
}
