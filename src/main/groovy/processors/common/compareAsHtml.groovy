/*
 * Builds an HTML page that compares two runs, each read from a results/payload.json file under its
 * own directory. loadJson parses one file. template turns each file's per-label stats into rows of
 * the column set in headers. It then writes a summary table for each run and a per-label table,
 * where each cell shows both values and their rounded difference, tinted by the percentage change
 * against diff_threshold, next to bars for the average elapsed time. When run with arguments, the
 * script builds a Processor from them and calls template, whose directories, groups and runs all
 * default to that processor's properties.
 */
package processors.common

import com.intuit.tools.Datavore
import groovy.json.JsonSlurper
import processors.Processor
import processors.charts.Charts

// Only a command-line call with arguments produces a report; the processor supplies every default
// parameter of template.
if (args.length > 0) {
    def processor = Processor.createFromCli(args)
    template(processor)
} else {
    // With no arguments the script body stops here and returns null without touching any file.
    return null
}

// Reads the whole file as text and parses it, so a missing file or invalid JSON fails here rather
// than returning an empty result.
static loadJson(String filePath) {
    def compareToFile = new File(filePath)
    def slurper = new JsonSlurper()
    return slurper.parseText(compareToFile.text)
}

// Defaults may refer to processor because Groovy evaluates them left to right, after the earlier
// parameter is bound; diff_threshold is a percentage, so 0 marks any drop as red.
static template(processor,
             diff_threshold=0, base_dir=processor.base_dir,
             base_group=processor.group, base_run=processor.run,
             compare_dir=processor.compare_dir,
             compare_group=processor.compareGroup, compare_run=processor.compareRun) {

    // The column order used by every table; each name is also a key in the row maps built below.
    def headers = 'label,count,error%,elapsed.Avg,elapsed.TP50,elapsed.TP90,elapsed.TP99'.split(',')
    // Maps the JSON field names under RT_OK to the column names in headers.
    def keyToHeader = [
            avg_response_time: 'elapsed.Avg',
            percentile_50: 'elapsed.TP50',
            percentile_90: 'elapsed.TP90',
            percentile_99: 'elapsed.TP99',]
    // Expects a payload of the form stats -> label -> {RT_OK: {...}, countAll, errorRate} and
    // builds one row per label; it returns false when the parsed JSON is null or empty.
    def payloadToDatavore = { payloadFile ->
        def payloadJson = loadJson(payloadFile)
        if (payloadJson) {
            def dv = new Datavore()
            payloadJson.stats.each { k, v ->
                def res = [label: k]
                'avg_response_time,percentile_50,percentile_90,percentile_99'.split(',').each {
                    // Copies each timing field into its column, for example RT_OK.percentile_90
                    // becomes elapsed.TP90.
                    res[keyToHeader[it]] = v.RT_OK[it]
                }
                // count and error% are taken from the label's top level, not from RT_OK.
                res << [count: v.countAll, 'error%': v.errorRate,]
                dv.add(res)
            }
            return dv
        } else {
            // Callers below call asMap() on the result straight away, so a false return does not
            // reach the HTML.
            return false
        }
    }


    // Inside with, unqualified names such as out_dir, println and writeHtml resolve against
    // processor first, so the assignment below sets the processor's output directory.
    processor.with {
        println 'Comparison reporting:'
        def dv_map, dv_map_grouped, dv_baseline, baseline_map
        // Both payloads sit at <dir>/results/payload.json; the report is written under the base
        // directory's results folder.
        def baseFile = base_dir + File.separator + 'results' + File.separator + 'payload.json'
        def regFile = compare_dir + File.separator + 'results' + File.separator + 'payload.json'
        out_dir = base_dir + File.separator + 'results'
        // The file name depends on the compare run, so reports against different runs are kept
        // apart.
        def compareHtml = 'compare_asHTML_with_' + compare_group + '_' + compare_run + '.html'

        // baseline_map holds the rows from base_dir and dv_map the rows from compare_dir; both are
        // used as lists of row maps keyed by header name.
        dv_baseline = payloadToDatavore(baseFile)
        baseline_map = dv_baseline.asMap()
        def dv = payloadToDatavore(regFile)
        dv_map = dv.asMap()
        // Joins the average elapsed times of both runs, so the bar scale below spans the values of
        // both runs and their bars stay comparable.
        def elapsed = (dv_map.collect { it.'elapsed.Avg' }) + (baseline_map.collect { it.'elapsed.Avg' })
        // Indexes the compare rows by label, so each base row can find its counterpart.
        dv_map_grouped = dv_map.groupBy { it.label }

        // The result, escale, is called with an elapsed average, and its value becomes a bar width
        // in pixels, matching the 400px column header below.
        def escale = Charts.linear(elapsed.min(), elapsed.max(), 0, 400)

        // The closure nests HTML elements as builder calls; getMkp().yield writes text content.
        writeHtml(compareHtml) {
            div(style: "width: 1920px") {
                h2(style: "margin-bottom: 0px;") {
                    getMkp().yield('Summaries')
                }
                div(style: "float:left; width:100%; margin-bottom: 25px;") {
                    div {
                        div {
                            div {
                                h3(style: "display: inline-block;") {
                                    getMkp().yield("Current: ")
                                }
                                h3(style: "color: rgb(165, 77, 0); display: inline-block;") {
                                    getMkp().yield(base_group + "/" + base_run)
                                }
                            }
                            // The summary table shows only the first row of each run, not every
                            // label.
                            table(style: 'border-collapse: collapse;') {
                                thead {
                                    tr {
                                        headers.each { h ->
                                            th(style: "border: 1px solid black; padding: 5px;") {
                                                getMkp().yield(h)
                                            }
                                        }
                                    }
                                }
                                tbody {
                                    tr() {
                                        headers.each { h ->
                                            td(style: "border: 1px solid black; padding: 5px;") {
                                                // The summary labelled Current draws its numbers
                                                // from baseline_map, the rows read from base_dir.
                                                getMkp().yield(baseline_map[0][h])
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        div {
                            div {
                                h3(style: "display: inline-block;") {
                                    getMkp().yield("Baseline: ")
                                }
                                h3(style: "color: steelblue; display: inline-block;") {
                                    getMkp().yield(compare_group + "/" + compare_run)
                                }
                            }
                            table(style: 'border-collapse: collapse;') {
                                thead {
                                    tr {
                                        headers.each { h ->
                                            th(style: "border: 1px solid black; padding: 5px;") {
                                                getMkp().yield(h)
                                            }
                                        }
                                    }
                                }
                                tbody {
                                    tr() {
                                        headers.each { h ->
                                            td(style: "border: 1px solid black; padding: 5px;") {
                                                // The summary labelled Baseline draws its numbers
                                                // from dv_map, the rows read from compare_dir.
                                                getMkp().yield(dv_map[0][h])
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                h2("Comparison Report")
                div {
                    span("Table values represent: ")
                    span(style: "color: rgb(165, 77, 0);") {
                        getMkp().yield("Current")
                    }
                    span("/")
                    span(style: "color: steelblue;") {
                        getMkp().yield("Base")
                    }
                    span("/")
                    span(style: "color: grey;") {
                        getMkp().yield("Delta")
                    }
                }
                div {
                    span("If ")
                    span(style: "color: rgb(165, 77, 0);") {
                        getMkp().yield("Current")
                    }
                    span(" < ")
                    span(style: "color: steelblue;") {
                        getMkp().yield("Base")
                    }
                    // The legend text includes the threshold as a percentage, so it matches the
                    // test applied to each cell.
                    span("by at least ${diff_threshold}% : ")
                    span(style: "color: rgba(0, 255, 50, .5)") {
                        getMkp().yield("green")
                    }
                    span(", else")
                    span(style: "color: rgba(255, 0, 0, .5)") {
                        getMkp().yield("red")
                    }
                }
                // An outer single-cell table holds the fixed-width comparison table.
                table() {
                    tr {
                        td {
                            table(style: 'border-collapse: collapse; width: 1200px', cellpadding: 2) {
                                //header
                                tr(style: "border-bottom: 1px solid grey") {
                                    headers.each { h ->
                                        th {
                                            getMkp().yield(h.toString())
                                        }
                                    }
                                    th(style: "width: 400px; height: 70px; ") {
                                        span("Elapsed Average")
                                    }
                                }
                                //body
                                baseline_map.eachWithIndex { br, i ->
                                    def r = dv_map_grouped[br.label] ? dv_map_grouped[br.label][0] : null
                                    // Rows follow the order of baseline_map, so labels that appear
                                    // only in the compare run get no row; r is the first compare
                                    // row with the same label, or null. Even rows get a light grey
                                    // background.
                                    tr(style: "border-bottom: 1px solid grey; background-color: ${i % 2 == 0 ? '#f8f8f8' : ''}") {
                                        headers.each { h ->
                                            td(style: "font-size:12px") {
                                                // label
                                                if (h == 'label') {
                                                    div(br[h])
                                                } else {
                                                    if (r) {
                                                        // The change is relative to the base value, with 1
                                                        // as the smallest divisor so a zero base does not
                                                        // divide by zero; for example base 200 and compare
                                                        // 150 give 100 * -50 / 200 = -25.
                                                        def pdiff = 100 * (r[h] - br[h]) / Math.max(br[h], 1)
                                                        def rcolor = ""
                                                        def message = ""
                                                        // Cells stay uncolored when the two values round to
                                                        // the same number, and the count column is never
                                                        // colored.
                                                        if (Math.abs(Math.round(r[h] - br[h])) != 0 && h != 'count') {
                                                            // With diff_threshold 0, a pdiff of -25 fails this
                                                            // test and is shaded red at alpha 0.25; a pdiff of
                                                            // +10 is shaded green at alpha 0.1.
                                                            if (pdiff >= -diff_threshold) {
                                                                // The alpha grows with the size of the change but is
                                                                // capped at 0.5, so any change of 50% or more gets
                                                                // the same shade.
                                                                rcolor = "rgba(0, 255, 50, " + Math.min(0.5, Math.abs(pdiff / 100)) + ")"
                                                            } else {
                                                                if (pdiff < -diff_threshold) {
                                                                    rcolor = "rgba(225, 0, 0, " + Math.min(0.5, Math.abs(pdiff / 100)) + ")"
                                                                }
                                                            }
                                                        }
                                                        // When rcolor is empty, the style gets an empty
                                                        // background-color and the cell keeps the row's
                                                        // background.
                                                        div(style: "min-width: 100px; background-color: ${rcolor};",
                                                                align: 'center') {
                                                            // Each span's tooltip keeps the unrounded value,
                                                            // while the visible text is rounded.
                                                            span('data-tooltip': "${br[h]}", style: "color: rgb(165, 77, 0)") {
                                                                getMkp().yield(Math.round(br[h]))
                                                            }
                                                            span("/")
                                                            span('data-tooltip': "${r[h]}", style: "color: steelblue") {
                                                                getMkp().yield(Math.round(r[h]))
                                                            }
                                                            span("/")
                                                            // The delta is an absolute difference of the rounded
                                                            // values, so it never shows direction; only the cell
                                                            // color does.
                                                            span('data-tooltip': "${Math.abs(Math.round(r[h]) - Math.round(br[h]))}", style: "color: grey") {
                                                                getMkp().yield(Math.abs(Math.round(r[h]) - Math.round(br[h])))
                                                            }
                                                        }
                                                    } else {
                                                        // no alternative run result to compare with
                                                        span('data-tooltip': "${br[h]}", style: 'color: rgb(165, 77, 0);') {
                                                            // Without a matching compare row, the cell shows the
                                                            // base value and N/A, with no delta or color.
                                                            getMkp().yield(Math.round(br[h]))
                                                        }
                                                        span("/")
                                                        span(style: 'color: steelblue') {
                                                            getMkp().yield("N/A")
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                        // An extra column after all headers draws one bar per run,
                                        // sized by the shared elapsed scale.
                                        td(style: "") {
                                            // base run elapsed average bar
                                            div(style: "height: 5px; width: ${escale(br.'elapsed.Avg')}px; background-color: rgb(165, 77, 0);") {
                                                getMkp().yield('')
                                            }
                                            // The second bar appears only when the compare run has
                                            // the same label.
                                            if (r) {
                                                // compare run elapsed average bar
                                                div(style: "height: 5px; width: ${escale(r.'elapsed.Avg')}px; background-color: steelblue") {
                                                    getMkp().yield('')
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
