/*
 * Stand-in for the Oracle JDBC driver (ojdbc8) and the database behind it, answering only the SQL
 * collectors/awr/AwrCollector sends (queryToFile; create_snapshot, dbid, html). Snapshots are taken
 * every 10 minutes (snap_id = minutes since the epoch / 10); awr_report_html returns, line by line,
 * an AWR-shaped HTML report for the snapshot range asked for, with the tables AwrProcessor extracts.
 * Start: nothing to start; run awr.groovy with
 *   -Dawr.jdbc.url=jdbc:awrstub:<any name> -Dawr.jdbc.driver=awrstub.AwrStubDriver
 */
package awrstub

import groovy.transform.AutoImplement

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement

@AutoImplement
class AwrStubDriver implements Driver {
    static final long SNAP_MS = 10 * 60 * 1000L

    static { DriverManager.registerDriver(new AwrStubDriver()) }

    Connection connect(String url, Properties info) {
        if (!url.startsWith('jdbc:awrstub:')) return null
        def db = url.substring('jdbc:awrstub:'.length())
        // setMaxRows is accepted and ignored here, so every row comes back, unlike a JDBC
        // Statement, which drops rows past the limit.
        [createStatement : { Object[] a -> [executeQuery: { String q -> answer(db, q, []) }, setMaxRows: { int n -> }, close: {}] as Statement },
         prepareStatement: { String q, Object[] a ->
             def params = []
             // getParameterMetaData gives null in this stub, where a real driver returns metadata.
             [setObject: { int i, v -> params[i - 1] = v }, setString: { int i, v -> params[i - 1] = v },
              setLong: { int i, v -> params[i - 1] = v }, setInt: { int i, v -> params[i - 1] = v },
              getParameterMetaData: { -> null }, executeQuery: { -> answer(db, q, params) }, close: {}] as PreparedStatement
         },
         close: {}] as Connection
    }

    static ResultSet answer(String db, String q, List params) {
        def s = q.toLowerCase()
        def rows
        if (s.contains('max(snap_id)')) {
            rows = [[SNAP_ID: System.currentTimeMillis().intdiv(SNAP_MS)]]
        } else if (s.contains('min(snap_id)')) {
            // the first snapshot whose interval ends after the given time, none after the newest
            long t = Date.parse('yyyy-MM-dd HH:mm:ss', params[0] as String).time
            long first = t.intdiv(SNAP_MS) + 1
            rows = [[SNAP_ID: first <= System.currentTimeMillis().intdiv(SNAP_MS) ? first : null]]
        } else if (s.contains('create_snapshot')) {
            rows = [[CREATE_SNAPSHOT: System.currentTimeMillis().intdiv(SNAP_MS)]]
        } else if (s.startsWith('select dbid from v$database')) {
            // The database id is a fixed value here, not one read from any database.
            rows = [[DBID: 1234567890L]]
        } else if (s.contains('awr_report_html')) {
            // as Oracle, no report for a null database id
            if (s.contains('awr_report_html(null')) throw new java.sql.SQLException('awrstub: ORA-20200: Database/Instance null/1 does not exist')
            rows = report(db, params[-2] as long, params[-1] as long).readLines().collect { [OUTPUT: it] }
        } else {
            // Any other SQL throws here, where a real database would run it.
            throw new java.sql.SQLException("awrstub: unsupported SQL: $q")
        }
        int i = -1
        // A column label that is not in the row gives null in this stub, where JDBC throws
        // SQLException.
        [next: { -> ++i < rows.size() }, getObject: { c -> c instanceof String ? rows[i][c.toUpperCase()] : rows[i].values()[c - 1] }, close: {},
         getType: { -> ResultSet.TYPE_FORWARD_ONLY },
         getMetaData: { -> [getColumnCount: { -> rows[0].size() }, getColumnLabel: { int c -> rows[0].keySet()[c - 1] }] as java.sql.ResultSetMetaData }] as ResultSet
    }

    static String report(String db, long begin, long end) {
        def fmt = { long id -> new Date(id * SNAP_MS).format('dd-MMM-yy HH:mm:ss') }
        long snaps = end - begin
        double elapsed = snaps * 10.0, dbTime = elapsed * 2.5
        def cell = { it instanceof Double || it instanceof BigDecimal ? String.format('%,.2f', it as double) : it }
        def tr = { List cells -> '<tr>' + cells.collect { "<td class=\"awrc\">${cell(it)}</td>" }.join('') + '</tr>' }
        def load = [['DB Time(s):', dbTime * 60 / (elapsed * 60), 0.05, 0.01, 0.02],
                    ['DB CPU(s):', dbTime * 0.6 / elapsed, 0.03, 0.01, 0.01],
                    ['Redo size (bytes):', 1000.0 * snaps, 500.0, '&#160;', '&#160;'],
                    ['Logical read (blocks):', 2500.0 * snaps, 80.0, 3.0, 4.0],
                    ['Executes (SQL):', 120.0 * snaps, 6.0, '&#160;', '&#160;'],
                    ['Transactions:', 20.0 * snaps, '&#160;', '&#160;', '&#160;']]
        def waits = [['DB CPU', '&#160;', dbTime * 36, '&#160;', 60.0, '&#160;'],
                     ['db file sequential read', 3000 * snaps, dbTime * 12, '0.40ms', 20.0, 'User I/O'],
                     ['log file sync', 900 * snaps, dbTime * 6, '0.70ms', 10.0, 'Commit']]
        """<html><head><title>AWR Report for DB: ${db.toUpperCase()}, Snap: ${begin} - ${end}</title></head><body>
<h1>WORKLOAD REPOSITORY report for</h1>
<table border="1" summary="This table displays snapshot information">
<tr><th class="awrbg">&#160;</th><th class="awrbg">Snap Id</th><th class="awrbg">Snap Time</th><th class="awrbg">Sessions</th></tr>
${tr(['Begin Snap:', begin, fmt(begin), 40])}
${tr(['End Snap:', end, fmt(end), 42])}
${tr(['Elapsed:', '&#160;', String.format('%.2f (mins)', elapsed), '&#160;'])}
${tr(['DB Time:', '&#160;', String.format('%.2f (mins)', dbTime), '&#160;'])}
</table>
<h2>Report Summary</h2>
<h3>Load Profile</h3>
<table border="1" summary="This table displays load profile">
<tr><th class="awrbg">&#160;</th><th class="awrbg">Per Second</th><th class="awrbg">Per Transaction</th><th class="awrbg">Per Exec</th><th class="awrbg">Per Call</th></tr>
${load.collect(tr).join('\n')}
</table>
<h3>Top 10 Foreground Events by Total Wait Time</h3>
<table border="1" summary="This table displays top 10 wait events by total wait time">
<tr><th class="awrbg">Event</th><th class="awrbg">Waits</th><th class="awrbg">Total Wait Time (sec)</th><th class="awrbg">Wait Avg(ms)</th><th class="awrbg">% DB time</th><th class="awrbg">Wait Class</th></tr>
${waits.collect(tr).join('\n')}
</table>
</body></html>"""
    }
}
