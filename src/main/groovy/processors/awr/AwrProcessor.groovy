/*
 * Parses an AWR-style HTML report once, at construction, and pulls tables out of it by summary
 * attribute, by preceding title text, by first header text or by position. Each table can be
 * turned into a list of CSV lines. genericData drives the main path: for each table_titles entry
 * it finds the matching table, converts it with tableToCsv and writes it with writeToFile beside
 * the report. Every lookup reads the shared doc parsed in the constructor.
 */
package processors.awr

import org.jsoup.Jsoup

class AwrProcessor {
    def result_report_path, doc
    def cluster_id

    /**
     * Keys become part of output file names, with spaces turned into hyphens; values are
     * substrings matched against each table's summary attribute.
     */
    def table_titles = ['Load Profile': 'This table displays load profile',
                        'Top 10 Foreground Events by Total Wait Time': 'This table displays top 10 wait events by total wait time']

    AwrProcessor(cluster, result_file) {
        this.result_report_path = result_file
        this.cluster_id = cluster
        if (this.doc == null) {
            this.doc = Jsoup.parse(new File(result_file).text)
        }
    }

    def genericData() {
        // Output goes to the report's own directory, so the path must contain "/", e.g.
        // "/tmp/r/awr.html" gives "/tmp/r".
        def results_folder = result_report_path.substring(0, result_report_path.lastIndexOf("/"))
        table_titles.each { table_title, table_summary ->
            def table_data = getTableBySummary(table_summary)
            // E.g. cluster "c1" and "Load Profile" write "/tmp/r/c1_awr_results_Load-Profile.csv".
            if (table_data != null) writeToFile(tableToCsv(table_data), "${results_folder}/${cluster_id}_awr_results_${table_title.replace(" ", "-")}.csv")
        }
    }

    /**
     * Get an HTML table representation by its summary attribute value
     *
     * @param summary    Attribute value string for attribute=summary
     * @return           org.jsoup.nodes.Element object with <Table attribute="summary">
     */
    def getTableBySummary(summary) {
        // Returns the first table whose summary contains the text, or null when none does.
        return doc.select("table").find { it.attr('summary').contains(summary) }
    }

    /**
     * Get an HTML table representation by its table title
     *
     * @param title        Table title as string not HTML <title>
     * @return             org.jsoup.nodes.Element object for HTML <table>
     */
    def getTableByTitle(title) {
        def table, t
        t = doc.select("p").find { it.text().contains(title) }
        // If neither tag matches, t stays null and no table is returned.
        if(t == null) { t = doc.select("h3").find { it.text().contains(title) } } //AWR title is usually in <p> tag but sometimes <h3>

        table = doc.getAllElements().dropWhile { !it.is(t) }.find { it.tagName() == "table" }
        return table
    }

    def writeToFile(table_data, results_path) {
        File file = new File(results_path)
        // Deleting first makes the appends below replace old content instead of adding to it;
        // append creates the file when it is absent.
        if (file.delete()) { //delete the old file if it exists
            file.createNewFile()
        }
        table_data.each { line ->
            file.append(line + "\n")
        }
        println("SUCCESS: wrote results to: " + results_path)
        return true
    }

    /**
     * Convert HTML table with headers to CSV format
     *
     * @param table  org.jsoup.nodes.Element object for HTML <table>
     * @return       List<String>
     */
    def tableToCsv(table) {
        def rows = [], headers = ""

        // Headers come only from th cells of the first tr; a blank header becomes "col" plus its
        // index, e.g. "col0".
        table.select("tr").first().select("th").eachWithIndex { header, i  ->
            headers = !header.text() ? headers.concat("col$i,") : headers.concat(header.text() + ",")
        }
        // Drops the trailing comma; this throws if the first row has no th cells.
        rows.add(headers.substring(0, headers.length() - 1))

        table.select("tr").each { row ->
            def row_text = ""
            row.select("td").each { cell -> //data grid and metadata rows
                row_text = (cell.text() != "\u00A0") ? row_text.concat(cell.text().replace(",","") + ",") : row_text.concat("NA" + ",")
            }

            // Rows without td cells, such as the header row, give empty text and are skipped.
            if (row_text != "") {
                rows.add(row_text.substring(0, row_text.length() - 1))
            }
        }
        return rows
    }

    def sqlByElapsedAsHtml() {
        return doc.select("table").find {
            // Only the first th of each table is checked.
            def th = it.select("th")[0]
            return (th?.text()?.contains("Elapsed Time (s)"))
        }
    }

    def sqlByElapsedAsCsv() {
        return tableToCsv(this.sqlByElapsedAsHtml())
    }

    def snapshotSummaryAsHtml() {
        return doc.select("table").find { it.attr('summary').contains('This table displays snapshot information') }
    }

    def snapshotSummaryAsCsv() {
        return tableToCsv(this.snapshotSummaryAsHtml())
    }

    def top10WaitEventsAsHtml() {
        return doc.select("table").find { it.attr('summary').contains("This table displays top 10 wait events by total wait time") }
    }

    def top10WaitEventsAsCsv() {
        return tableToCsv(this.top10WaitEventsAsHtml())
    }

    def getTableByIndexAsHtml(idx) {
        return doc.select("table")[idx]
    }

    def getTableByIndexAsCsv(idx) {
        return tableToCsv(doc.select("table")[idx])
    }
}
