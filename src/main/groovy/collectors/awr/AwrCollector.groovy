/*
 * Produces Oracle AWR reports over a thin JDBC connection that the constructor opens and every
 * method shares. In one path, startSnapshot and doneSnapshot each take a snapshot and store its
 * id, and text or html then write the report between those ids to a file. In the other path,
 * queryToFile finds a snapshot range from the history by time and passes it to generateHTML.
 */
package collectors.awr

import groovy.sql.Sql

class AwrCollector {
    def sql
    def start_id
    def end_id
    def dbid

    AwrCollector (host, service, username, password) {
        sql = Sql.newInstance(System.getProperty('awr.jdbc.url') ?: System.getenv('AWR_JDBC_URL') ?: "jdbc:oracle:thin:@//$host/$service",
            System.getProperty('awr.jdbc.user') ?: System.getenv('AWR_JDBC_USER') ?: username,
            System.getProperty('awr.jdbc.password') ?: System.getenv('AWR_JDBC_PASSWORD') ?: password,
            System.getProperty('awr.jdbc.driver') ?: System.getenv('AWR_JDBC_DRIVER') ?: "oracle.jdbc.driver.OracleDriver")
    }

    //take a new AWR snapshot and return its id
    def create_snapshot() {
        return sql.firstRow("select dbms_workload_repository.create_snapshot from dual").CREATE_SNAPSHOT
    }

    //record beginning
    def startSnapshot() {
        // Call this before doneSnapshot so the range runs forward.
        start_id = create_snapshot()
        dbid = sql.firstRow("select dbid from v\$database").DBID
    }

    //record end
    def doneSnapshot() {
        end_id = create_snapshot()
    }

    //output some text
    boolean text(File file) {
        //start_id and end_id should be defined but just in case
        if ((start_id == null) || (end_id == null))
            // Nothing is written when either snapshot is missing.
            return false
        //loop through each row
        sql.eachRow("select output from table (dbms_workload_repository.AWR_REPORT_TEXT($dbid,1,$start_id,$end_id))") {
            // Appends, so any earlier content of the file stays.
            file.append(it.output + "\n")
        }
        return true
    }

    //output html
    boolean html(File file) {
        //start_id and end_id should be defined but just in case
        if ((start_id == null) || (end_id == null))
            return false
        //loop through each row
        sql.eachRow("select output from table (dbms_workload_repository.AWR_REPORT_HTML($dbid,1,$start_id,$end_id))") {
            file.append(it.output + "\n")
        }
        return true
    }

    def generateHTML(result, start_snap, end_snap) {
        // Reads the dbid from v$database instead of using the field.
        sql.eachRow("SELECT output FROM TABLE (dbms_workload_repository.awr_report_html ((select dbid from v\$database),1,${start_snap},${end_snap}))") { out ->
            result.append(out['OUTPUT'] + "\n")
        }

        println "SUCCESS: Wrote result to ${result}"
    }

    def queryToFile(late_time, results_file) {
        File write_results_to = new File(results_file)

        // Recreate the file if an existing one was deleted
        if(write_results_to.delete()) {
            write_results_to.createNewFile()
        }

        def start_snap
        def end_snap

        sql.eachRow("SELECT max(snap_id) snap_id FROM dba_hist_snapshot") { out ->
            end_snap = out['SNAP_ID']
        }

        // late_time is passed as a string and must match this timestamp format.
        sql.eachRow("SELECT min(snap_id) snap_id FROM dba_hist_snapshot WHERE end_interval_time>to_timestamp(?, 'YYYY-MM-DD HH24:MI:SS.FF')", [late_time.toString()]) { out ->
            start_snap = out['SNAP_ID']
        }

        // a report needs at least two distinct snapshots
        if (start_snap == end_snap || start_snap == null) start_snap = end_snap - 1

        // With a newest id of 120 and a start of null or 120, the report covers 119 to 120.
        generateHTML(write_results_to, start_snap, end_snap)
    }
}
