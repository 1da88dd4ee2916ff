/*
 * Converts the tab-separated simulation.log in the processor's result_dir into result.csv, writing
 * one timeStamp, label, success, elapsed row per REQUEST record. Run with arguments, it builds a
 * processor from them and passes it to template.
 */
package processors.gatling

import processors.Processor

static def template(processor) {
    processor.with {

        def result = new File(result_dir + "/result.csv")
        // Later writes append, so emptying the file first keeps an earlier run's rows out.
        result.text = ""
        def headers = "timeStamp,label,success,elapsed".split(",")
        result << headers.join(",") << "\n"

        new File(result_dir, "simulation.log").each { line ->
            def logLine = line.split("\t")
            if (logLine.length > 7) {
                Map tx = [:]
                // Record type in the third column
                if (logLine[2] == "REQUEST") {
                    tx.timeStamp = Long.parseLong(logLine[5])
                    tx.label = logLine[4].trim()
                    tx.success = logLine[9].trim() == "OK"
                    // Elapsed is end time minus start time; for example, 1500 minus 1000 gives
                    // 500.
                    tx.elapsed = Long.parseLong(logLine[8]) - tx.timeStamp
                    result << headers.collect { tx[it] }.join(",") << "\n"
                    return
                }
                // Record type in the first column
                if (logLine[0] == "REQUEST") {
                    tx.timeStamp = Long.parseLong(logLine[5])
                    tx.label = logLine[4].trim()
                    // In this layout, status sits in column 7 and end time in column 6.
                    tx.success = logLine[7].trim() == "OK"
                    tx.elapsed = Long.parseLong(logLine[6]) - tx.timeStamp
                    result << headers.collect { tx[it] }.join(",") << "\n"
                }
            }
        }
    }
}

if (args.length > 0) {
    p = Processor.createFromCli(args)
    template(p)
}
