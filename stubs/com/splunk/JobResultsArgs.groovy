/*
 * Stand-in for the Splunk Java SDK: how many results to fetch and in which output mode.
 */
package com.splunk

class JobResultsArgs extends HashMap<String, Object> {
    enum OutputMode { JSON, CSV, XML, RAW }

    void setCount(int count) { put('count', count) }
    void setOutputMode(OutputMode mode) { put('output_mode', mode.name().toLowerCase()) }
}
