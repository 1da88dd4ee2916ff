/*
 * Pulls metrics for one New Relic application from the v2 REST API and collects them as rows in a
 * Datavore table. transactions turns formatted time strings into milliseconds and hands them to
 * transactionsMs, which makes one call through the Http helper for summarized WebTransaction
 * metrics. writeInstanceDataToCSV chains getInstanceData, getInstances and getMetricData, which
 * run curl once for the instance list and then once per instance per name in metrics. It flattens
 * the results into one row per value and saves them with writeToFile. apikey and app_id must be
 * set before any call.
 */
package collectors.newrelic

import collectors.Http

import com.intuit.tools.Datavore

import groovy.json.JsonSlurper

import java.text.SimpleDateFormat

class Newrelic {
	
	/**
	 * Shared by every method, so timestamps are expected with a numeric offset such as +0000.
	 */
	def formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
	def baseurl = System.getProperty('newrelic.url') ?: System.getenv('NEWRELIC_URL') ?: 'https://api.newrelic.com'
	def apikey
	def app_id
	/**
	 * getMetricData makes one request per name here, per instance.
	 */
	def metrics = [	'Memory/Heap/Committed', 'Memory/Heap/Used', 'Memory/Heap/Max', 
	 			'MemoryPool/Heap/G1 Eden Space/Max', 'MemoryPool/Heap/G1 Eden Space/Committed', 'MemoryPool/Heap/G1 Eden Space/Used', 
	 			'MemoryPool/Heap/G1 Survivor Space/Max', 'MemoryPool/Heap/G1 Survivor Space/Committed', 'MemoryPool/Heap/G1 Survivor Space/Used', 
	 			'MemoryPool/Non-Heap/Code Cache/Used', 
	 			'MemoryPool/Non-Heap/G1 Perm Gen/Used', 
	 			'Threads/all', 
	 			'Database/all'
	 ]
	
	def transactions(start, end) {
		def start_ms = formatter.parse(start).getTime()
		def end_ms = formatter.parse(end).getTime()
		transactionsMs(start_ms,end_ms)
	}
	
	def transactionsMs(start_ms, end_ms) {
		// Every transaction row gets each of these columns, with -1 when the response lacks the
		// value.
		def h = "average_call_time, average_response_time, call_count, max_call_time, min_call_time, requests_per_minute, standard_deviation, throughput, total_call_time".split(', ')
		def start = formatter.format(start_ms)
		def end = formatter.format(end_ms)
		def http = new Http(baseurl, ["X-Api-Key" : "${apikey}"])
		// The period is the whole window in seconds, so one hour gives period=3600; only the first
		// timeslice is read later.
		def resp = http.get("/v2/applications/${app_id}/metrics/data.json?names[]=WebTransaction%25&summarize=true&from=${start}&to=${end}&period=${((end_ms - start_ms)/1000) as int}")
		def dv = new Datavore()
		resp.json?.metric_data?.metrics.each{
			def r = [name:it.name.replace("WebTransaction","*")]
			def v = it.timeslices[0].values
			h.each{k-> r[k] = (v[k] != null ? v[k] : -1) }
			println (r)
			dv.add(r)
		}
		dv	
	}
	
	// Writes per-instance summary and metric data to a timestamped CSV file
	
	def writeInstanceDataToCSV(results_dir, late_time){
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date())
		def results_file = results_dir + "/newrelic_results_" + timeStamp + ".csv"

		// The current time becomes the "to" end of the window, and late_time its "from" start.
		def current_time = formatter.format(new Date())
		def late_time_ms = formatter.parse(late_time).getTime()
		def instance_data = getInstanceData(current_time, late_time)
		def dv = new Datavore()
		instance_data.each{instance ->
			def id = instance["id"]
			def host = instance["host"]
			def application_summary = instance["application_summary"]
			application_summary.each{key,value ->
				def summary_row = [timeStamp: late_time_ms, host: host, metric: 'summary', header: key, value: value != null ? value : -1]										
				dv.add(summary_row)
			}		
			def metrics = instance["metrics"]
			metrics.each{metric ->
				def metric_name = metric["metric_data"]["metrics"]["name"][0]
				metric["metric_data"]["metrics"]["timeslices"][0].each{timeslice ->
					def timestamp = new Date().parse("yyyy-MM-dd'T'HH:mm:ss'+00:00'", timeslice["to"]).getTime()
					timeslice["values"].each{key, value -> 
						def metric_row = [timeStamp: timestamp, host: host, metric: metric_name, header: key, value: value != null ? value: -1]
						dv.add(metric_row)
					}
				}
			}
		}
		
		writeToFile(dv, results_file)
	}
	
	def getInstances() {
		def resp = ["curl", "-X", "GET", "${baseurl}/v2/applications/${app_id}/instances.json", "-H", "X-Api-Key:${apikey}", "-i"].execute().text
		// skip the response headers printed by curl -i
		def bracket = resp.indexOf("{")
		// If the output holds no brace, indexOf gives -1 and substring throws.
		resp = resp.substring(bracket)
		resp = new groovy.json.JsonSlurper().parseText(resp)	
	}
	
	def getInstanceData(current_time, late_time) {
		def instances = getInstances()
		List instance_data = []
		instances.application_instances.each{instance ->
			def i = [:]
			i["id"] = instance["id"]			
			i["host"] = instance["host"]
			i["application_summary"] = instance["application_summary"]
			i["metrics"] = getMetricData(current_time, late_time, instance["id"])
			instance_data.push(i)
		}
		instance_data
	}
	
	def getMetricData(current_time, late_time, instance_id) {
		List metric_data = []
		def slurper = new JsonSlurper()
		metrics.each{metric -> 
			def metric_temp = metric.replace(" ", "+")
			def resp = ["curl", "-X", "GET", "${baseurl}/v2/applications/${app_id}/instances/${instance_id}/metrics/data.json", "-H", "X-Api-Key:${apikey}", "-i", "-G", "-d", "names[]=${metric_temp}&from=${late_time}&to=${current_time}"].execute().text
			def bracket = resp.indexOf("{")
			resp = resp.substring(bracket)
			resp = slurper.parseText(resp)
			metric_data.push(resp)
		} 	
		metric_data
	}

	def writeToFile(datavore, results_path){
	    File write_results_to = new File(results_path)
	    // delete returns true only when the file existed, and append creates the file otherwise,
	    // so the CSV never follows older content.
	    if(write_results_to.delete())
	        write_results_to.createNewFile()
	
	    write_results_to.append(datavore.asCsv())
	    println "SUCCESS: wrote results to: " + results_path

	    // Returns true after a write; a failing write throws instead.
	    true
	}
		
}
