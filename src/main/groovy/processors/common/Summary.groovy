/*
 * Builds an HTML performance summary from result.csv when run with command-line arguments,
 * otherwise yields null. template first defines an optional title option, then loads the CSV and
 * writes summary.html with two floated columns: aggregate tables for all requests and the ten
 * labels with the highest average elapsed, plus an overview table of times, latency and success
 * counts.
 */
package processors.common

import processors.Processor

if (args?.length > 0) {
    def p = Processor.createFromCli(args)
    return template(p)
} else {
    return null
}

static def template(def processor) {
    processor.with {
        parseCli {
            optional 't', 'title', [description:'title', default: 'Performance Summary']
        }

        // parseCli must run first so the title option exists with its default.
        def _title = title
        def dv = parseCsv("result.csv")
        // Both tables use this same aggregate spec, so their columns match.
        def jtlAggregates = 'count,success.PercentFalse:as%Error,elapsed.Avg,elapsed.TP90,elapsed.TP95,elapsed.TP99'
        // The right column gets 1920-1500-20 = 400px.
        def content_width = 1500

        writeHtml('summary.html') {
            def mkp = getMkp()

            body (style:'width:1920px') {

                div (style:"float:left; width:${content_width}px", class: 'markdown-body') {
                    h2 _title
                    div {
                        h3 'All Requests'
                        div {
                            // asHtml output is inserted as raw markup, not escaped text.
                            mkp.yieldUnescaped dv.groupAndAggregate('*', jtlAggregates).asHtml()
                        }
                    }

                    div {
                        h3 'Top10 (by label)'
                        div {
                            mkp.yieldUnescaped dv.groupAndAggregate('label', jtlAggregates).top('elapsed.Avg', 10).asHtml()
                        }
                    }
                }

                div (style:"float:right; width:${1920-content_width-20}px", class: 'markdown-body') {
                    h2 'Overview'
                    int i=1
                    // alternating row background
                    def trstyle = { [ style: "border-bottom: 1px solid #ccc; background-color: ${i++%2==0?'#f8f8f8':''}" ] }
                    table(style:'border-collapse: collapse;', cellpadding:'8') {
                        tr (trstyle()) {
                            // The timeStamp minimum is read as epoch milliseconds.
                            th('started');    td(new Date(dv.min('timeStamp') as long))
                        }
                        tr (trstyle()) {
                            th('completed');    td(new Date(dv.max('timeStamp') as long))
                        }
                        tr (trstyle()) {
                            th('latency.Avg');  td dv.avg('elapsed')
                        }
                        tr (trstyle()) {
                            th('#successful');  td dv.isTrue('success').count()
                        }
                        tr (trstyle()) {
                            th('#failed');      td dv.isFalse('success').count()
                        }
                    }
                }

                markdown_style(delegate)
            }
        }
    }
}
