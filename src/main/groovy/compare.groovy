/*
 * When run with arguments, builds a Processor from the command line and passes it to template,
 * which declares the options, checks both CSV paths, works out the headers, report file name,
 * title and threshold, and then hands them to compareCSVtoReport.template. Each failed check
 * prints an error and returns null before any comparison runs.
 */
import processors.Processor
import processors.common.compareCSVtoReport
import java.text.SimpleDateFormat

// The safe navigation keeps a missing args array from throwing, so without arguments nothing runs.
if(args?.length > 0) {
    def p = Processor.createFromCli(args)
    return template(p)
}

static template(processor) {
    processor.with {
        // Options parsed here are read below as bare names such as current_path, resolved through
        // the with block.
        processor.parseCli {
            required "c", "current_path", [description: "Path to current .csv"]
            required "b", "base_path", [description: "Path to baseline .csv"]
            // The key names the column whose value matches a row in the current file to a row in
            // the baseline.
            required "k", "key_value", [description: "key of values to compare. Each row of the two .csv files could have a \"label\", so rows with identical labels will be compared"]
            optional "o", "output_dir",   [description: "output directory - where to place output files. Defaults to directory of the current .csv file"]
            optional "e", "headers",   [description: "comma separated list to csv column headers to compare. Defaults to comparing all column headers in current .csv"]
            optional "t", "title",   [description: "Title of report, defaults to \"Comparison Report\""]
            // The default is the string '5', which is checked as an integer further down.
            optional "d", "diff_threshold", [description: "Difference threshold percent. If current value < baseline value by given percent, green. Otherwise, red.", 'default': '5']
        }
        def current_result_path = current_path
        def current_result_file = new File(current_result_path)
        if(!current_result_file.exists()) {
            println "ERROR: Current file does not exist at path: $current_result_path".toString()
            return null
        }
        // The extension check runs only after the file is known to exist.
        if(!current_result_path.endsWith(".csv")) {
            println "ERROR: Current file is not a .csv: $current_result_path".toString()
            return null
        }

        def base_result_path = base_path
        def base_result_file = new File(base_result_path)
        if(!base_result_file.exists()) {
            println "ERROR: Base file does not exist at path: $base_result_path".toString()
            return null
        }
        if(!base_result_path.endsWith(".csv")) {
            println "ERROR: Base file is not a .csv: $base_result_path".toString()
            return null
        }

        // output directory
        if(output_dir != null) out_dir = output_dir
        else {
            // Take directory path from current .csv  path
            out_dir = new File(current_result_path).absoluteFile.parent
        }
        def key = key_value

        // Optional: Collect all or specific headers in .csv
        def final_headers = null
        // A null or empty headers option skips this block.
        if(headers) {
            // For example, "id,latency" gives ["id","latency"], and key "id" passes the check
            // below.
            final_headers = headers.split(",")
            if(!(key in final_headers)) {
                println "ERROR: Given key $key not in given headers $final_headers".toString()
                return null
            }
        }
        else {
            // false, not null, is what goes to the comparison when no header list is given.
            final_headers = false
        }


        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date())
        // Groovy's String minus drops the first ".csv", so "/data/run2.csv" gives "run2".
        def currentReportTitle = current_result_path.split(File.separator).last() - ".csv"
        def baseReportTitle = base_result_path.split(File.separator).last() - ".csv"
        // With base "run1" this gives comparison_report_run2_to_run1_<timestamp>.html.
        def file_name = "comparison_report_" + currentReportTitle + "_to_" + baseReportTitle + "_" + timeStamp + ".html"
        def report_title = "Comparison Report"
        if(title) report_title = title
        if (output_dir) out_dir = output_dir

        def parsed_diff_threshold = 5
        // "5" becomes 5, while "2.5" fails isInteger and stops the script.
        if(diff_threshold.isInteger()) parsed_diff_threshold = diff_threshold as Integer
        else {
            println "ERROR: Given difference threshold $diff_threshold is not a number."
            return null
        }
        println "CSV Comparision: "
        def genericCSVComparison = new compareCSVtoReport()
        // The order of the arguments must match what compareCSVtoReport.template expects.
        genericCSVComparison.template(processor,
                parsed_diff_threshold,
                current_result_path,
                base_result_path,
                key,
                final_headers,
                file_name,
                report_title)
    }
}
