/*
 * Writes summary.html, an HTML report of a performance run read from result.jtl. A processor built
 * from the command-line arguments is the delegate inside template, so parseCsv and writeHtml run
 * against it. The page shows the third argument's pairs as JSON, then four tables built from the
 * same parsed data.
 */
package processors.common.unused_extra

import groovy.json.JsonBuilder
import processors.Processor

try {
	def p = Processor.createFromCli(args)
	return template(p)
} catch(Exception e) {
	// Any failure only prints its message.
	println(e.message)
}

// Turns "key=value;key=value" into a map; anything without "=" gives an empty map
static def prepareMetaDataJson(metaarg)
{
	Map tempmap = [:]
	if(metaarg?.contains("=")){
		// For example "env=qa;users=50" gives [env:"qa", users:"50"], with every value kept as a
		// string.
		def b = metaarg.split(";")
		b.each { v ->
			def r = v.split("=")
			tempmap[r[0]] = r.size()>1?r[1]:""
		}
	}
	return tempmap
}

static def template(processor) { processor.with {

	def dv = parseCsv("result.jtl")

	// The three grouped tables share this spec, so their columns match.
	def jtlAggregates = "count,success.PercentFalse:as%Error,elapsed.Avg,elapsed.TP90,elapsed.TP95,elapsed.TP99"
	def content_width = 1500

	def mymap = prepareMetaDataJson(processor.args[2])
	def pretty = new JsonBuilder(mymap).toPrettyString()

	return writeHtml("summary.html") {
		// mkp lets the tables' ready-made HTML strings into the page without escaping.
		final mkp = getMkp()
		body(style: "width:1920px") {
			div(style:"float:left; width:${content_width}px", class:"markdown-body") {
				h2("Perf Test Information")
				div {
					h5("metainfo: " + pretty)
				}
				h2("E2E Performance")

				div {
					h3("All Requests")
					div {
						mkp.yieldUnescaped(dv.groupAndAggregate("*", jtlAggregates).asHtml())
					}
				}

				div {
					h3("Top10 (by label)")
					div {
						mkp.yieldUnescaped(dv.groupAndAggregate("label", jtlAggregates).top("elapsed.Avg",10).asHtml())
					}
				}

				div {
					h3("All Requests (by label)")
					div {
						mkp.yieldUnescaped(dv.groupAndAggregate("label,responseCode", jtlAggregates).sortDesc("elapsed.Avg").asHtml())
					}
				}

				div {
					h3("Top10 Requests")
					div {
						mkp.yieldUnescaped(dv.top("elapsed", 10).asHtml())
					}
				}
			}

			style("\n\t\t\t\t\ttable {\n\t\t\t\t\t\twidth: 100%\n\t\t\t\t\t}\n\t\t\t\t".stripIndent())
		}
	}
 }
}
