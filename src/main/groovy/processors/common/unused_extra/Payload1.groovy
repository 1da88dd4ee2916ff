/*
 * Turns a result.jtl sample CSV into per-label response-time statistics. It writes kpi.csv from
 * grouped aggregates, builds a JSON document of response-time buckets, percentiles and per-minute
 * time series for passed and failed samples, then rewrites results/kpi.csv under result_dir from
 * those stats. template runs inside processor.with, so calls such as parseCsvSelect, write,
 * writeJson and result_dir resolve against the processor built from the command-line arguments.
 * prepareMetaDataJson parses a key=value string, and printResultsCsv writes template's CSV layout
 * to a given path.
 */
package processors.common.unused_extra

import processors.Processor

// With no arguments the script returns null and processes nothing.
if(args.length>0){
   println(args)
return template(Processor.createFromCli(args))
}
return null

def static template(def processor) {

	// the name of exported json file
	def result_name='payload.json'

	println(processor.args)

	processor.with {

		// Each helper filters dv on the elapsed column and returns the matching row count; the
		// stats closure uses them to bucket response times.
		def lt={dv,v-> dv.lt('elapsed',v).count()}
		def gt={dv,v-> dv.gt('elapsed',v).count()}
		def bt={dv,l,h-> dv.between('elapsed',l,h).count()}

		// Each call builds a fresh map of buckets, percentiles and avg/max/min for the given rows.
		def stats={dv-> [
			count_lt_300: lt(dv,300),
			count_gt_300_lt_500: bt(dv,300,500),
			count_gt_500_lt_800: bt(dv,500,800),
			count_lt_800: lt(dv,800),
			count_lt_500: lt(dv,500),
			count_gt_800_lt_2000: bt(dv,800,2000),
			count_gt_2000_lt_3000: bt(dv,2000,3000),
			count_gt_3000_lt_5000: bt(dv,3000,5000),
			count_gt_5000: gt(dv,5000),
			percentile_50: dv.tp50('elapsed'),
			percentile_75: dv.tp75('elapsed'),
			percentile_90: dv.tp90('elapsed'),
			percentile_95: dv.tp95('elapsed'),
			percentile_99: dv.tp99('elapsed'),
			avg_response_time: dv.avg('elapsed'),
			max_response_time: dv.max('elapsed'),
			min_response_time: dv.min('elapsed')
		]}

		// return one value per step between start_time and end_time, _default where no sample exists
		def fill = {ts,vals,_default,start_time,end_time,step->

			def start=(step*Math.floor(start_time/step)) as long
			def end=(step*Math.floor(end_time/step)) as long

			def tsgrouped=[:]
			ts.eachWithIndex{t,idx->
				// Keys are cast to long, so a bucket matches a slot only if its timestamp equals a
				// multiple of step exactly; a repeated timestamp keeps the last value.
				tsgrouped[t as long]=vals[idx]
			}

			def results=[]

			for(long v=start;v<=end;v+=step){
				// Elvis treats a stored 0 like a missing bucket, so both yield _default. Example
				// with step 60000, start_time 125000 and end_time 250000: start is 120000, end is
				// 240000, and the loop emits three slots for 120000, 180000 and 240000.
				results<<((tsgrouped[v]?:_default) as long)
			}
			return results
		}

		// create label
		def make_label={runInfo,label->(runInfo.scenario?"${runInfo.scenario}--":"")+label.replace(" ", "_")}

		// run info
		def runInfo=[metadata:"dummy"]

		// we need group by label, and generate more stats
		def dvall=parseCsvSelect('result.jtl','timeStamp,label,success,elapsed')

		// global stats for kpi.csv
		def aggs='success.CountTrue:ascountOK,success.CountFalse:ascountKO,success.PercentFalse:aserrorRate,elapsed.Avg,elapsed.Max,elapsed.Min,elapsed.TP50,elapsed.TP75,elapsed.TP90,elapsed.TP95,elapsed.TP99'

		// kpi.csv holds one aggregated row per label, computed over all samples before any
		// per-label processing.
		write('kpi.csv', dvall.groupAndAggregate('label',aggs).asCsv())

		def start_time = dvall.min('timeStamp') as long
		def end_time = dvall.max('timeStamp') as long
		// duration is in the same units as timeStamp.
		def duration = end_time - start_time

		// group samples by label
		def groups=dvall.groupBy('label').groups

		// results starts with runInfo's metadata entry; the loop below fills the empty stats and
		// timeseries maps.
		def results=runInfo+[
			stats: [:],
			timeseries: [:],
		]
		groups.each {g->

			def label=make_label(runInfo,g.vals[0])
			def ok=g.dv.isTrue('success')
			def ko=g.dv.isFalse('success')

			results.stats[label]=[
					// FIXME countOK could be 0
					countOK:ok.count(),
					RT_OK: stats(ok),
					// FIXME countKO could be 0
					countKO:ko.count(),
					RT_KO: stats(ko),

					countAll:g.dv.count(),
					errorRate: g.dv.percentFalse('success'),
			]

			// define aggregation step in ms for timeseries of event per group
			def step = 60000 // 1 minute

			// TPS for label (group)
			def okts=ok.groupAndAggregate("timeStamp.span${step}ms",'count,elapsed.Avg,elapsed.Max')
			// Failed samples get only a count per step, so the avg_rt and max_rt series come from
			// passed samples alone.
			def kots=ko.groupAndAggregate("timeStamp.span${step}ms",'count')
			def tps_ok = fill(okts.doublesList("timeStamp.span${step}ms"),
					okts.doublesList('count'), 0,
					start_time,end_time,step)
			def tps_ko = fill(kots.doublesList("timeStamp.span${step}ms"),
					kots.doublesList('count'), 0,
					start_time,end_time,step)
			def avg_rt = fill(okts.doublesList("timeStamp.span${step}ms"),
					okts.doublesList('elapsed.Avg'), 0,
					start_time,end_time,step)
			def max_rt = fill(okts.doublesList("timeStamp.span${step}ms"),
					okts.doublesList('elapsed.Max'), 0,
					start_time,end_time,step)

			// All four series share start_time, end_time and step, so they have equal length and
			// count_samples matches each of them.
			results.timeseries[label]=[
				start_time: start_time,
				end_time: end_time,
				duration: duration,
				polling_interval: 10,

				//FIXME samples should be calculated for the period
				count_samples: tps_ok.size(),
				tps_ok: [ scale_factor: step, samples: tps_ok],
				tps_ko: [ scale_factor: step, samples: tps_ko],
				avg_rt: [ scale_factor: step, samples: avg_rt],
				max_rt: [ scale_factor: step, samples: max_rt],
			]
		}
// meta arg
		results.metadata = prepareMetaDataJson(processor.args[2])
		// convert data to json and save it
		def pretty = true
		writeJson(result_name, results, pretty)
//aggregate
		println("***")
		println()
		// The file is deleted first because every later write appends.
		def file1 = new File(result_dir,"results/kpi.csv")

		println("file1 ${file1}")
		if (file1.exists()) {
			file1.delete()
		}
		println("=================================aggregate stats csv===================")
		def  header = "transaction,countOK,countKO,errorRate,avg_response_time,max_response_time,min_response_time,percentile_50,percentile_75,percentile_90,percentile_95,percentile_99\n"
		println(header)
		file1.append(header)

		// Columns follow the header order, and only RT_OK timings are written.
		results.stats.each{ k,v ->
			def row = []
			row << k
			row << v['countOK']
			row << v['countKO']
			row << v['errorRate']
			row << v['RT_OK']['avg_response_time']
			row << v['RT_OK']['max_response_time']
			row << v['RT_OK']['min_response_time']
			row << v['RT_OK']['percentile_50']
			row << v['RT_OK']['percentile_75']
			row << v['RT_OK']['percentile_90']
			row << v['RT_OK']['percentile_95']
			row << v['RT_OK']['percentile_99']
			file1.append(row.join(',')+'\n')
		}
		println("=================================")
		println('*** ')

	}
}

def static prepareMetaDataJson(def metaarg){
	def tempmap=[:]
	// Input without '=' yields an empty map; otherwise 'a=1;b=2' gives [a:'1', b:'2'].
	if(metaarg?.contains("=")){
		def b= metaarg.split(";")
		b.each(){v->
			def r=v.split("=")
			tempmap[r[0]]=r.size()>1?r[1]:""

		}
	}
	return tempmap
}
// Writes the same columns as template's final CSV, echoing each row to the console as it is
// appended.
def printResultsCsv(def STATS, def aggcsv) {
	def file1 = new File(aggcsv)
	if (file1.exists()) {
		file1.delete()
	}
	println("=================================aggregate stats csv===================")
	def  header = "transaction,countOK,countKO,errorRate,avg_response_time,max_response_time,min_response_time,percentile_50,percentile_75,percentile_90,percentile_95,percentile_99\n"
	println(header)
	file1.append(header)

	STATS.each{ k,v ->
		def row = ""
		row += k
		row += ","
		row += v['countOK']
		row += ","
		row += v['countKO']
		row += ","
		row += v['errorRate']
		row += ","
		row += v['RT_OK']['avg_response_time']
		row += ","
		row += v['RT_OK']['max_response_time']
		row += ","
		row += v['RT_OK']['min_response_time']
		row += ","
		row += v['RT_OK']['percentile_50']
		row += ","
		row += v['RT_OK']['percentile_75']
		row += ","
		row += v['RT_OK']['percentile_90']
		row += ","
		row += v['RT_OK']['percentile_95']
		row += ","
		row += v['RT_OK']['percentile_99']
		println(row)
		file1.append(row +'\n')
	}
	println("=================================")
}
