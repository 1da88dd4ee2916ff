/*
 * Stand-in for the Splunk Java SDK: a search job's state and results on the search stand-in.
 */
package com.splunk

import groovy.json.JsonSlurper

class Job {
    Service service
    String sid

    boolean isDone() {
        new JsonSlurper().parse(service.get("/services/search/jobs/${sid}")).isDone
    }

    InputStream getResults(Map<String, Object> args) {
        service.get("/services/search/jobs/${sid}/results", args)
    }
}
