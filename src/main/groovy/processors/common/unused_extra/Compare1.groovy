/*
 * Compares two load-test result payloads, a baseline run and a regression run, and writes a CSV of
 * per-transaction metric deltas. When the script gets arguments, it builds a Processor from the
 * command line and hands it to template. template reads each run's payload.json under result_dir,
 * takes the "stats" map from each, and appends a header and then one row per baseline transaction
 * key to a compare CSV in the regression run's results folder. getDeltaStr builds each four-column
 * metric group, and loadJson parses each file. With no arguments the script returns null.
 */
package processors.common.unused_extra

import groovy.json.JsonSlurper
import processors.Processor

if (args.length > 0) {
    def p = Processor.createFromCli(args)
    return template(p)
} else {
    return null
}

// Builds "base,reg,delta,percent" for one metric
static def getDeltaStr(def base , def reg, def tol) {
    // The delta is base minus reg, so a lower regression value gives a positive delta; for
    // example, base 200 and reg 180 give delta 20 and percent 10.
    def delta = base - reg
    def ret = ""
    if(base != 0) {
        def per = (delta / base )*100
        // Rounds the percent to two decimals: 12.3456 becomes 1234.56, rounds to 1235, then
        // divides back to 12.35.
        per = Math.round(per * 100) / 100
        per - tol
        ret =  base + "," +  reg + "," + delta + "," + per
    } else{
        // A zero baseline reports the percent as 0 instead of dividing by zero, even when reg is
        // non-zero.
        def per = 0
        ret =  base + "," +  reg + "," + delta + "," + per
    }
    return ret
}

static def loadJson(String filePath) {
    // Reads the whole file into memory before parsing, so a missing file throws here.
    return (new JsonSlurper().parseText(new File(filePath).text))
}

static   def template(def processor) {
    // Inside with, names such as result_dir, out_dir and args resolve against the processor.
    return processor.with {

        println "***"
        println processor.args
        println args[2] + File.separator + "results" + File.separator + "payload.json"

        out_dir = args[3] + File.separator + "results"
        Integer tolerance = 5

        // args[2] and args[3] name the baseline and regression run folders, and args[4] and
        // args[5] supply their labels, so at least six arguments are needed.
        def baseFile = result_dir + File.separator + args[2] + File.separator + "results" + File.separator + "payload.json"
        def regFile = result_dir + File.separator + args[3] + File.separator + "results" + File.separator + "payload.json"
        def compareCsv =result_dir + File.separator + args[3] + File.separator + "results" + File.separator + "compare_with_" + args[2] + "_.csv"

        def header = "transaction," +
                "countOK_BASELINE,countOK_REGRESSION,countOK_delta_Change,countOK_delta_Change_Percent," +
                "errorRate_BASELINE,errorRate_REGRESSION,errorRate_delta_Change,errorRate_delta_Change_Percent," +
                "percentile_50_BASELINE,percentile_50_REGRESSION,percentile_50_delta_Change,percentile_50_delta_Change_Percent," +
                "percentile_90_BASELINE,percentile_90_REGRESSION,percentile_90_delta_Change,percentile_90_delta_Change_Percent," +
                "avg_response_time_BASELINE,avg_response_time_REGRESSION,avg_response_time_delta_Change,avg_response_time_delta_Change_Percent," +
                "max_response_time_BASELINE,max_response_time_REGRESSION,max_response_time_delta_Change,max_response_time_delta_Change_Percent," +
                "percentile_99_BASELINE,percentile_99_REGRESSION,percentile_99_delta_Change,percentile_99_delta_Change_Percent," +
                "percentile_95_BASELINE,percentile_95_REGRESSION,percentile_95_delta_Change,percentile_95_delta_Change_Percent\n"
        // replaceAll treats the label as a regex replacement string, so a "$" or a backslash in a
        // label is interpreted rather than copied.
        header = header.replaceAll("BASELINE", args[4])
        header = header.replaceAll("REGRESSION", args[5])

        def baseJson = loadJson(baseFile)
        def regJson = loadJson(regFile)

        def baseStats = baseJson["stats"]
        def regStats = regJson["stats"]

        def file = new File(compareCsv)
        // Rows are added with append, so an old CSV must be removed first or a rerun would add to
        // its contents.
        if (file.exists()) {
            file.delete()
        }
        println "=================================aggregate stats csv==================="
        println header
        file.append(header)


        def row = ""
        // Iteration is over the baseline map, so transactions found only in the regression run
        // never get a row.
        baseStats.each { k, v ->
            if (regStats.containsKey(k)) {

                row = ""
                row = row + k + ","

                // Metric groups are appended in the same order as the header columns, so any
                // reordering must change both places.
                def r_val = regStats[k]["countOK"]
                def b_val = v["countOK"]
                def ret = getDeltaStr(b_val,r_val,tolerance)
                row += ret

                row += ","

                r_val = regStats[k]["errorRate"]
                b_val = v["errorRate"]
                ret = getDeltaStr(b_val,r_val,tolerance)
                row += ret

                row += ","

                r_val = regStats[k]["RT_OK"]["percentile_50"]
                b_val = v["RT_OK"]["percentile_50"]
                ret = getDeltaStr(b_val,r_val,tolerance)
                row += ret

                row += ","

                r_val = regStats[k]["RT_OK"]["percentile_90"]
                b_val = v["RT_OK"]["percentile_90"]
                ret = getDeltaStr(b_val,r_val,tolerance)
                row += ret

                row += ","

                r_val = regStats[k]["RT_OK"]["avg_response_time"]
                b_val = v["RT_OK"]["avg_response_time"]
                ret = getDeltaStr(b_val,r_val,tolerance)
                row += ret

                row += ","

                r_val = regStats[k]["RT_OK"]["max_response_time"]
                b_val = v["RT_OK"]["max_response_time"]
                ret = getDeltaStr(b_val,r_val,tolerance)
                row += ret

                row += ","

                r_val = regStats[k]["RT_OK"]["percentile_99"]
                b_val = v["RT_OK"]["percentile_99"]
                ret = getDeltaStr(b_val,r_val,tolerance)
                row += ret

                row += ","

                r_val = regStats[k]["RT_OK"]["percentile_95"]
                b_val = v["RT_OK"]["percentile_95"]
                ret = getDeltaStr(b_val,r_val,tolerance)
                row += ret

                println row
                file.append(row + "\n")
            }
        }

        println "================================="
        println "*** Find compare csv at:"
        println compareCsv
    }

}
