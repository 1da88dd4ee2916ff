/*
 * Stand-in for the Splunk Java SDK: the arguments of a new search job, sent as form fields.
 */
package com.splunk

class JobArgs extends HashMap<String, Object> {
    enum ExecutionMode { NORMAL }

    void setExecutionMode(ExecutionMode mode) { put('exec_mode', mode.name().toLowerCase()) }
    void setEarliestTime(String time) { put('earliest_time', time) }
    void setLatestTime(String time) { put('latest_time', time) }
}
