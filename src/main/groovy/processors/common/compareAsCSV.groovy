/*
 * Compares two performance runs by reading each run's results/payload.json, turning the per-label
 * stats into Datavore rows, and pairing rows that share a label. For each label present in both
 * runs it records the two values of every numeric header, their absolute difference and a
 * symmetric percent difference. The result is written as a CSV into the base run's results
 * directory, and labels found in only one run are dropped.
 */
package processors.common

import com.intuit.tools.Datavore
import groovy.json.JsonSlurper
import processors.Processor

if (args.length > 0) {
    def p = Processor.createFromCli(args)
    return template(p)
}
return null

def static loadJson(String filePath) {
    def compareToFile = new File(filePath)
    def jsonSlurper = new JsonSlurper()
    return jsonSlurper.parseText(compareToFile.text)
}

// From the command line the runs come from the processor's options, as in compareAsHtml.
def static template(processor, base_dir=processor.base_dir, base_group=processor.group, base_run=processor.run,
                    compare_dir=processor.compare_dir, compare_group=processor.compareGroup, compare_run=processor.compareRun) {

    def headers = "label,count,error%,elapsed.Avg,elapsed.TP50,elapsed.TP90".split(',')
    def comparableHeaders = "label,count.delta,count.percentDiff,error%.delta,error%.percentDiff,average.delta,average.percentDiff,TP50.delta,TP50.percentDiff,TP90.delta,TP90.percentDiff".split(',')
    Map keyToHeader = [
            'avg_response_time': 'elapsed.Avg',
            'percentile_50'    : 'elapsed.TP50',
            'percentile_90'    : 'elapsed.TP90'
    ]

    // loads a payload.json into a Datavore, one row per label; false when the payload is empty
    def payloadToDatavore = { payloadFile ->
        def payloadJson = loadJson(payloadFile)

        if (payloadJson) {
            def dv = new Datavore()

            // Each stats entry is keyed by label, and its response-time figures come from its
            // RT_OK block, renamed through keyToHeader so they match the headers list.
            payloadJson.stats.each { k, v ->
                Map res = [label: k]
                "avg_response_time,percentile_50,percentile_90".split(',').each { res[keyToHeader[it]] = v.RT_OK[it] }
                res << [count: v.countAll, 'error%': v.errorRate]
                dv.add(res)
            }

            return dv
        } else {
            return false
        }
    }

    def dvRowToList = { datavore, row_index ->
        List row = []
        headers.each { header ->
            row.push(datavore.get(header, row_index))
        }
        return row
    }

    // Divides the absolute difference by the mean of the two values, so the result is the same
    // whichever order they come in; for 120 and 80 that is 40 / 100 * 100 = 40.
    def percentDiff = { value_one, value_two ->
        def statDiff = Math.abs(value_one - value_two) / ((value_one + value_two) / 2) * 100
        return Math.round(statDiff)
    }

    processor.with {
        println("Comparison reporting:")

        def baseFile = (base_dir + File.separator + "results" + File.separator + "payload.json")
        def regFile = (compare_dir + File.separator + "results" + File.separator + "payload.json")
        // Sets the processor's output directory, so the CSV lands next to the base run's payload.
        out_dir = base_dir + File.separator + "results"

        def compareCSV = "compare_asCSV_with_" + compare_group + "_" + compare_run + ".csv"

        // read payload.json into datavore and group by label
        def dv_base = payloadToDatavore(baseFile).asMap().groupBy { it.label }
        def dv_compare = payloadToDatavore(regFile).asMap().groupBy { it.label }

        // datavore to hold computed deltas/percentDiffs
        def dv_output = new Datavore()

        // Only the first row per label is used; a label absent from either run leaves one side
        // null and is skipped.
        dv_base.keySet().each { row_key ->
            def base_row = dv_base[row_key] ? dv_base[row_key][0] : null
            def compare_row = dv_compare[row_key] ? dv_compare[row_key][0] : null

            if (base_row && compare_row) {
                Map output_row = [:]

                // The label column is copied as is; every other header gets four columns, with
                // ".current" taken from the base run and ".base" taken from the compare run.
                headers.eachWithIndex { header, i ->
                    if (header == headers[0]) {
                        output_row.put(headers[0], base_row[header])
                    } else {
                        output_row.put(header + ".current", base_row[header] as Double)
                        output_row.put(header + ".base", compare_row[header] as Double)

                        // The delta is unsigned and rounded, so 120 versus 80 gives 40 whichever
                        // run is higher.
                        def delta = Math.round(Math.abs((base_row[header] as Double) - (compare_row[header] as Double)))
                        output_row.put(header + ".delta", delta)

                        def diff = percentDiff((base_row[header] as Double), (compare_row[header] as Double))
                        output_row.put(header + ".percentDiff", diff)
                    }
                }

                dv_output.add(output_row)
            }
        }

        write(compareCSV, dv_output.asCsv())
    }
}
