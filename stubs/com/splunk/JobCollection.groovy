/*
 * Stand-in for the Splunk Java SDK: creates a search job on the search stand-in
 * (POST /services/search/jobs) and returns it by its sid.
 */
package com.splunk

class JobCollection {
    Service service

    Job create(String query, Map<String, Object> args) {
        def created = service.post('/services/search/jobs', [search: query] + args)
        new Job(service: service, sid: created.sid)
    }
}
