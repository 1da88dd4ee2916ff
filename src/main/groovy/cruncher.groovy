/*
 * Command-line entry point that post-processes a performance test run's results. It finds the
 * result directory, either from a root path plus test ID or from a given result folder, and picks
 * an output directory. It then runs the kpi, Summary and Payload processors on the shared
 * processor object, in an order that depends on whether the run is JMeter or Gatling. For Gatling
 * it can first convert simulation.log and trim result.csv to a requested time window. If asked, it
 * then builds an HTML comparison against the newest matching run in another test group.
 */
import java.text.ParseException

import processors.Processor
import processors.common.Payload
import processors.common.Summary
import processors.common.compareAsHtml
import processors.common.kpi
import processors.gatling.simulation_to_result

// The pipeline only runs when arguments are given, so loading the script without arguments just
// defines template.
if ( args?.length > 0) {
    def p = Processor.createFromCli(args)
    template(p)

}

// Returning false from inside the with block stops processing at the first argument error.
static template(processor){
    processor.with{

        // Options with an empty-string default read as false in the checks below, the same as
        // options that were never given.
        processor.parseCli {
            required "v", "value", [ description: "JMeter or Gatling"]
            optional "p", "root_path", [ description: "Root Path", default : "" ]
            optional "t", "test_ID", [ description: "Test ID (JM or GA)", default : "" ]
            optional "r", "result_folder", [ description: "plug \$RESULT_FOLDER from perf_runner metadata script here", default : "" ]
            optional "c", "compare", [ description: "true/false generate comparison report", default : "false" ]
            optional "g", "compare_group", [ description: "Path to test group to compare too"]
            optional "i", "compare_run", [ description: "Run ID of test to compare too"]
            optional "s", "start_time", [ description: "When to start processing subset of result, in format MMMddyyyy-HHmmss. Defaults to beginning of test." ]
            optional "e", "end_time", [ description: "When to stop processing subset of result, in format MMMddyyyy-HHmmss. Defaults to end of test." ]
            optional "o", "output_dir", [description: "output directory", default : "" ]
            flag "x", "skip_sim_to_result", [ description: "Include flag to skip simulation.log to result.csv processing." ]
        }

        if (root_path)
        {
            if (!test_ID){
                println("ERROR: --root_path given, but --test_ID not provided!")
                return false
            }
            else {
                def baseDir = new File(root_path)
                def files = baseDir.listFiles()
                // The result directory is the first entry under root_path whose path contains the
                // test ID as a substring. listFiles gives no fixed order, so with several matches
                // the file system decides which one is picked.
                result_dir = files.find{ it.toString().contains(test_ID as String)}?.toString()
                if (!result_dir){
                    println("ERROR: nothing under ${root_path} matches --test_ID ${test_ID}!")
                    return false
                }
            }
        }
        else {
          if(!result_folder){
            println("ERROR: --root_path with --test_ID or --result_folder not provided!")
              return false
          }
            else{
                result_dir = result_folder
            }
        }

        // An explicit output_dir wins. Otherwise output goes to the results subfolder of the
        // result directory.
        if (output_dir!=null && output_dir!=''){
            out_dir = output_dir
        }
        else{
            out_dir = result_dir + "/results"
        }

        // A payload.json in the output directory marks the run as already processed. JMeter
        // processing is then skipped, while Gatling processing still runs after the warning.
        def checkForPayload = (new File(out_dir)).listFiles().findAll{ it.toString().contains('payload.json')}
        if (checkForPayload)
        {
            println("WARNING: these results have already been crunched! Check: ${out_dir}".toString())
        }

        if (value.equalsIgnoreCase("jmeter") && !checkForPayload){

            def payload = new Payload()
            def summary = new Summary()
            def jmeterKpi = new kpi()

            // JMeter runs kpi, then Summary, then Payload; the Gatling branch below runs the same
            // three processors in a different order.
            jmeterKpi.template(processor)
            summary.template(processor)
            payload.template(processor)

        }

        if (value.equalsIgnoreCase("gatling")){

            // The x flag skips rebuilding result.csv from simulation.log.
            if (!skip_sim_to_result) {
                def gatlingSimToRes = new simulation_to_result()
                gatlingSimToRes.template(processor)
            }


            // Once either bound is given, result.csv is filtered. A missing bound defaults to 0 or
            // to a very large millisecond value, which leaves that side open.
            if (start_time || end_time)
            {
                def start_time_milli = 0
                def end_time_milli = 100000000000000000
                if (start_time)
                {
                    try
                    {
                        // MMM expects a month abbreviation in the default locale, and the time is
                        // read in the default time zone.
                        start_time_milli = Date.parse("MMMddyyyy-HHmmss", start_time)
                    }
                    catch (ParseException p)
                    {
                        println("ERROR: given late_time ${start_time} has the incorrect format, should be MMMddyyyy-HHmmss")
                        return false
                    }
                    // The variable changes here from a Date to epoch milliseconds, the unit
                    // compared against the first column of result.csv.
                    start_time_milli = start_time_milli.getTime() 
                }

                if (end_time)
                {
                    try
                    {
                        end_time_milli = Date.parse("MMMddyyyy-HHmmss", end_time)
                    }
                    catch (ParseException p)
                    {
                        println("ERROR: given late_time ${end_time} has the incorrect format, should be MMMddyyyy-HHmmss")
                        return false
                    }
                    end_time_milli = end_time_milli.getTime() 
                }

                def resultCSVPath = new File(result_dir + File.separator + "result.csv")

                if (!resultCSVPath.exists())
                {
                    println("ERROR: given result directory ${result_dir} does not contain a result.csv. Is it gzipped?")
                    return false
                }

                def result_file = new File(resultCSVPath.toString())
                def new_result_file = new File(result_dir + File.separator + "new_result.csv")
                // new_result.csv is only appended to, and it is given its own header first.
                new_result_file.append("timeStamp,label,success,elapsed\n")
                def lineCounter = 0
                def line_split = []
                def bg = 0L

                // copy only the lines whose timestamp lies within the requested time window, skipping the header
                result_file.each { line ->
                    println(line)
                    if (lineCounter != 0) {
                        line_split = line.split(",")
                        bg = Long.parseLong(line_split[0])
                        if (bg >= start_time_milli && bg <= end_time_milli)
                        {
                            new_result_file.append(line + "\n")  
                        }
                    }
                    lineCounter++
                }
                // The unfiltered file is kept as old_result.csv, and the filtered copy takes the
                // name result.csv, so the processors below see only the window. Each rename's
                // boolean result is printed.
                println(result_file.renameTo(result_dir + File.separator + "old_result.csv"))
                println(new_result_file.renameTo(result_dir + File.separator + "result.csv"))
            }

            def gatlingPayload = new Payload()
            def gatlingKpi = new kpi()
            def gatlingSummary = new Summary()

            gatlingPayload.template(processor)
            gatlingKpi.template(processor)
            gatlingSummary.template(processor)

        }

        if (compare=="true")
        {
            // A comparison needs both the group and the run ID.
            if (compare_group && compare_run){

                def compare_dir = new File(compare_group).listFiles()
                def comparisons_files = compare_dir.findAll{it.toString().contains(compare_run as String)}

                if (comparisons_files){

                    // Among the entries whose path contains compare_run, sorting by negated
                    // lastModified puts the most recently modified first.
                    comparison_dir = comparisons_files?.sort{ -it.lastModified() }?.head()
                    def comparator = new compareAsHtml()
                    // The last path segment serves as the group name; for example, /perf/groupA
                    // gives groupA.
                    def base_group = root_path.split(File.separator)
                    base_group = base_group[base_group.size()-1]
                    println(compare_group)
                    def c = compare_group.split(File.separator)
                    c = c[c.size()-1]
                    comparator.template(processor, 5, result_dir, base_group, test_ID, comparison_dir, c, compare_run)
                }

                else{
                    // Having no match only prints a message, and the template carries on.
                    println("TEST NOT FOUND: " + compare_group + File.separator + compare_run)
                }
            }
            else{
                println("WARNING: --compare true, but --compare_group and/or --compare_run not provided!")
            }
        }
    }

}
