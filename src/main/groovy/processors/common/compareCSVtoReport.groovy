/*
 * Compares a current CSV of results against a baseline CSV, row by row on a key column, and writes
 * the comparison as an HTML table through the processor. Both files are parsed and their numeric
 * cells are cut down to long. Current rows are grouped by key, and each baseline row then looks up
 * its current counterpart. The baseline order drives the table. Numeric cell pairs are shaded
 * green or red by their percentage difference against diff_threshold. The script runs template
 * only when command-line arguments are present.
 */
package processors.common

import processors.Processor

// From the command line the files and key come from the processor's options, with compare.groovy's long names.
def template(processor, diff_threshold=(processor.diff_threshold ?: 5) as int, current_result_csv=processor.current_path, base_result_csv=processor.base_path,
             compare_key=processor.key_value, final_headers=processor.headers?.split(","), file_name="comparison_report.html", report_title=processor.title ?: "Comparison Report") {

  processor.with {

    def resultName = file_name
    def reportName = report_title
    def key = compare_key

    // numeric cells are normalised to long so that they can be compared
    def dv = parseCsv(new File(current_result_csv))
    // collect returns each map as changed by each, so dv_map is a list of row maps. The cast
    // truncates, for example 12.7 becomes 12.
    def dv_map = dv.asMap().collect { m ->
      m.each { k, v ->
        if (v instanceof Number) {
          m[k] = v as long
        }
      }
    }

    def dv_baseline = parseCsv(new File(base_result_csv))
    def baseline_map = dv_baseline.asMap().collect { m ->
      m.each { k, v ->
        if (v instanceof Number) {
          m[k] = v as long
        }
      }
    }

    // The key check only happens when headers are derived from the current file's columns.
    // Explicitly passed headers are used unchecked, and a missing key here stops the template
    // before any HTML is written.
    if (!final_headers) {
      final_headers = dv.columns()
      if (!(key in final_headers)) {
        println("ERROR: Given key ${key} not in given headers ${final_headers}".toString())
        return
      }
    }

    // Duplicate keys in the current file keep all their rows in the list, but only the first one
    // is ever compared.
    def dv_map_grouped = dv_map.groupBy { it[key] }

    writeHtml(resultName) {
      def mkp = getMkp()
      div(style:"width: 1000px") {
        div('class': 'markdown-body') {
          table {
            tr {
              td {
                h2 {
                  mkp.yield(reportName)
                }
                div {
                  strong("Current: ")
                  span(style: "color: rgb(165, 77, 0)") {
                    span("${current_result_csv}")
                  }
                  br()
                  strong("Baseline: ")
                  span(style: "color: steelblue") {
                    span("${base_result_csv}")
                  }
                  br()
                  div {
                    span("Table values represent:")
                    span(style: "color: rgb(165, 77, 0)") {
                      mkp.yield("Current")
                    }
                    span("/")
                    span(style: "color: steelblue") {
                      mkp.yield("Base")
                    }
                    span("/")
                    span(style: "color: grey") {
                      mkp.yield("Delta")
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
                    span("by at least ${diff_threshold}% : ")
                    span(style: "color: rgba(0, 255, 50, .5)") {
                      getMkp().yield("green")
                    }
                    span(", else")
                    span(style: "color: rgba(255, 0, 0, .5)") {
                      getMkp().yield("red")
                    }
                  }

                }

                table(style: "border-collapse: collapse", cellpadding: 3) {
                  tr(style: "border-bottom: 1px solid") {
                    final_headers.each { h ->
                      th() {
                        mkp.yield(h.toString())
                      }
                    }
                  }

                  // Only baseline rows produce table rows, so current rows whose key is absent
                  // from the baseline do not appear. The index i alternates the row shading.
                  baseline_map.eachWithIndex { br, i ->

                    def r = (dv_map_grouped[br[key]]) ? dv_map_grouped[br[key]][0] : null

                    tr(style: "border-bottom: 1px solid; background-color: ${i%2==0 ? '#f8f8f8' : '' }") {

                      final_headers.each { h ->

                        td(style: "font-size:12px") {

                          // The key column shows only the baseline value, and return leaves this
                          // cell's closure early.
                          if (h==key) {
                            return div(br[h])
                          }

                          if (r) {

                            // Cells whose pair is not both numeric keep this faint green.
                            def cell_background = "rgba(0, 255, 0, .1)"

                            if ((r[h] instanceof Long) && (br[h] instanceof Long)) {
                              // The difference is taken relative to the mean of both values, with
                              // the denominator floored at 1.0 so that zeros cannot divide by
                              // zero. For example, current 90 and base 110 give -20/100*100 = -20.
                              // With a threshold of 10 that is green at alpha 0.2, while current
                              // 110 and base 90 give +20, which is red at alpha 0.2.
                              def pdiff = ((r[h] - br[h]) / Math.max(((r[h] + br[h]) / 2).doubleValue(), 1.0)) * 100
                              if (pdiff <= -diff_threshold) {
                                // Opacity grows with the size of the difference but is capped at
                                // 0.5.
                                cell_background = "rgba(0, 255, 50, " + Math.min(0.5, Math.abs(pdiff/100)) + ")" //green
                              } else {
                                cell_background = "rgba(225, 0, 0, " + Math.min(0.5, Math.abs(pdiff/100)) + ")" //red
                              }
                            }

                            div(style: "min-width: 100px; background-color: ${cell_background}; align:'center'") {
                              // Longs are printed through Math.round, and other values are printed
                              // as parsed.
                              if (r[h] instanceof Long) {
                                span(style: "color: rgb(165, 77, 0)") {
                                  mkp.yield(Math.round(r[h]))
                                }
                              } else {
                                span(style: "color: rgb(165, 77, 0)") {
                                  mkp.yield(r[h])
                                }
                              }
                              span("/")
                              if (br[h] instanceof Long) {
                                span(style: "color: steelblue") {
                                  mkp.yield(Math.round(br[h]))
                                }
                              } else {
                                span(style: "color: steelblue") {
                                  mkp.yield(br[h])
                                }
                              }
                              // The grey delta is the absolute difference and appears only for
                              // numeric pairs, so its sign is lost; the colour carries the
                              // direction.
                              if ((r[h] instanceof Long) && (br[h] instanceof Long)) {
                                span("/")
                                span(style: "color: grey") {
                                  mkp.yield(Math.abs(Math.round(r[h]) - Math.round(br[h])))
                                }
                              }
                            }

                          } else { //baseline row has no matching current result
                            // When no current row matches, the current side reads N/A beside the
                            // baseline value, including in numeric columns.
                            div(style: "min-width: 100px", align: "center") {
                              span(style: "color: rgb(165, 77, 0)") {
                                mkp.yield("N/A")
                              }
                              span("/")
                              span(style: "color: steelblue") {
                                mkp.yield(br[h])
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
        } //div markdown
      }
    }

  }
}

// Without arguments the script only defines template, so another script can call it with its own
// processor.
if (args.length > 0) {
  p = Processor.createFromCli(args)
  return template(p)
}
