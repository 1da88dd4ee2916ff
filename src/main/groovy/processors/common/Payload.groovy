/*
 * When given command-line arguments, this script builds a processor and makes sure result.csv
 * exists, converting the Gatling simulation output if needed. It then turns that CSV into a JSON
 * payload of overall and per-label statistics plus one-second time series. The template method
 * merges optional run metadata, splits rows into success and failure sets, and computes
 * elapsed-time buckets, percentiles and TPS figures for each set. Every series shares the run-wide
 * start and end times so charts line up. Without arguments the script returns null.
 */
package processors.common

import processors.Processor
import processors.common.hits

if (args.length > 0) {
    p = Processor.createFromCli(args)

    // An existing result.csv is reused rather than regenerated; template parses this file, so it
    // has to exist before template is called.
    if (!p.resultFileExists('result.csv')) {
        p.processTemplateByClass('gatling.simulation_to_result')
    }

    return template(p)
}
else {
    return null
}

/**
 * Loads the raw gatling results and processes them to build a payload used to save the results into database.
 * Run info is added at the beginning of the method, informations about the test (transactions, response time
 * per second, ...) are added afterwards.
 *
 * @param processor - processor holding the result dir and the parsing/writing helpers
 * @return the result of writing the payload file
 */
def static template(def processor){
    def result_name = 'payload.json'
    return processor.with {

		// Counting helpers over the elapsed column; bucket bounds are passed low then high, e.g.
		// bt(dv, 300, 500) fills count_gt_300_lt_500. count_lt_800 and count_lt_500 are
		// cumulative, so they overlap the narrower buckets.
		def lt = {dv, v -> dv.lt('elapsed', v).count()}
		def gt = {dv, v -> dv.gt('elapsed', v).count()}
		def bt = {dv, l, h -> dv.between('elapsed', l, h).count()}
		def stats = { dv ->
			def tp25 = dv.tp25('elapsed')
			def tp50 = dv.tp50('elapsed')
			def tp75 = dv.tp75('elapsed')
			def tp90 = dv.tp90('elapsed')
			def tp95 = dv.tp95('elapsed')
			def tp99 = dv.tp99('elapsed')
			def max = dv.max('elapsed')

			//Compute TPS stats
			def tps = hits.grouped_tps(dv, '*')[0]
			[
					'count_lt_300':lt(dv, 300),
					'count_gt_300_lt_500':bt(dv, 300, 500),
					'count_gt_500_lt_800':bt(dv, 500, 800),
					'count_lt_800':lt(dv, 800),
					'count_lt_500':lt(dv, 500),
					'count_gt_800_lt_2000':bt(dv, 800, 2000),
					'count_gt_2000_lt_3000':bt(dv, 2000, 3000),
					'count_gt_3000_lt_5000':bt(dv, 3000, 5000),
					'count_gt_5000':gt(dv, 5000),

					'count_lt_tp25': lt.call(dv, tp25),
					'count_gt_tp25_lt_tp50': bt(dv, tp25, tp50),
					'count_gt_tp50_lt_tp75': bt(dv, tp50, tp75),
					'count_gt_tp75_lt_tp90': bt(dv, tp75, tp90),
					'count_gt_tp90_lt_tp95': bt(dv, tp90, tp95),
					'count_gt_tp95_lt_tp99': bt(dv, tp95, tp99),
					'count_gt_tp99_lt_max': bt(dv, tp99, max),
					//Compute response time stats
					'percentile_25' : (dv.tp25('elapsed')),
					'percentile_50' : (dv.tp50('elapsed')),
					'percentile_75' : (dv.tp75('elapsed')),
					'percentile_90' : (dv.tp90('elapsed')),
					'percentile_95' : (dv.tp95('elapsed')),
					'percentile_99' : (dv.tp99('elapsed')),
					'avg_response_time' : (dv.avg('elapsed')),
					'max_response_time' : (dv.max('elapsed')),
					'min_response_time' : (dv.min('elapsed')),
					'tps_min' : (tps['tps.min']),
					'tps_avg' : (tps['tps.avg']),
					'tps_max' : (tps['tps.max']),
					'tps_percentile_50' : (tps['tps.tp50']),
					'tps_percentile_90' : (tps['tps.tp90']),
					'tps_percentile_99' : (tps['tps.tp99']),
			]
		}
		// Example: scenario "checkout" and label "Get home.page" give "checkout--Get_home-page";
		// with no scenario the result is "Get_home-page".
		def make_label = {runInfo, label -> (runInfo.scenario ? "${runInfo.scenario}--":"") + label.replace(' ', '_').replace('.', '-')}

		//Run metadata, if present
		def runInfo = new File(result_dir, 'results/metadata.json').exists()? parseJson('results/metadata.json') : [:]

		//----------------------------- Now let's generate data for charts -----------------------------

		def dvall = parseCsvSelect('result.csv', 'timeStamp,label,success,elapsed')
		// The window is taken over all rows, failures included, and is reused for every label, so
		// each per-label series covers the same time range.
		def start_time = dvall.min('timeStamp') as long
		def end_time = dvall.max('timeStamp') as long
		def duration = end_time-start_time
		// Each group holds one label's rows; g.vals[0] is that label's value.
		def groups = dvall.groupBy('label').groups

		//main json object
		def results = runInfo + [
				'stats':[:],
				'timeseries':[:],
				'transactionList':[]
		]
		// The ok and ko subsets are each passed to stats, so RT_OK and RT_KO describe successful
		// and failed requests separately.
		def all_ok = dvall.isTrue('success')
		def all_ko = dvall.isFalse('success')
		def summary = ['countOK': all_ok.count(),
					   'RT_OK': stats(all_ok),
					   'countKO': all_ko.count(),
					   'RT_KO': stats(all_ko),
					   'countAll': dvall.count(),
					   'errorRate': dvall.percentFalse('success')]
		results.stats['All'] = summary

		//iterate on each request to generate charts
		groups.each {g ->
			def label = make_label(runInfo, g.vals[0])
			// transactionList follows the order in which the groups are iterated.
			results.transactionList << label
			//create different datasets based on query
			def ok = g.dv.isTrue('success')
			def ko = g.dv.isFalse('success')
			//generate stats
			def stat = ['countOK': ok.count(),
						'RT_OK': stats(ok),
						'countKO': ko.count(),
						'RT_KO': stats(ko),
						'countAll': g.dv.count(),
						'errorRate': g.dv.percentFalse('success')]
			results.stats[label] = stat
			//generate data for timeseries
			def step = 1000 // 1 sec
			// Rows are bucketed into 1000 ms spans; only the ok buckets also carry average and
			// maximum elapsed time.
			def allts = g.dv.groupAndAggregate("timeStamp.span${step}ms", 'count')
			def okts = ok.groupAndAggregate("timeStamp.span${step}ms", 'count,elapsed.Avg,elapsed.Max')
			def kots = ko.groupAndAggregate("timeStamp.span${step}ms", 'count')

			// Each fill call gets the bucket keys, their values, a default of 0, the shared window
			// and the step, so all five series use the same range and spacing.
			def tps_all = hits.fill(allts.doublesList("timeStamp.span${step}ms"), allts.doublesList('count'), 0, start_time, end_time , step)
			def tps_ok = hits.fill(okts.doublesList("timeStamp.span${step}ms"), okts.doublesList('count'), 0, start_time, end_time , step)
			def tps_ko = hits.fill(kots.doublesList("timeStamp.span${step}ms"), kots.doublesList('count'), 0, start_time, end_time , step)
			// Response-time series come from successful rows only, so failed requests never affect
			// avg_rt or max_rt.
			def avg_rt = hits.fill(okts.doublesList("timeStamp.span${step}ms"), okts.doublesList('elapsed.Avg'), 0, start_time, end_time , step)
			def max_rt = hits.fill(okts.doublesList("timeStamp.span${step}ms"), okts.doublesList('elapsed.Max'), 0, start_time, end_time , step)
			// generate timeseries for this query
			def series = ['start_time': start_time,
						  'end_time': end_time,
						  'duration': duration ,
						  'polling_interval': 10,
						  'count_samples': tps_ok.size(),
						  'tps_all': ['scale_factor': step,
									  'samples': tps_all
						  ],
						  'tps_ok': ['scale_factor': step,
									 'samples': tps_ok
						  ],
						  'tps_ko': ['scale_factor': step,
									 'samples': tps_ko
						  ],
						  'avg_rt': ['scale_factor': step,
									 'samples': avg_rt
						  ],
						  'max_rt': ['scale_factor': step,
									 'samples': max_rt
						  ]
			]
			// count_samples is taken from the size of tps_ok.
			results.timeseries[label] = series
		}

		// The result of writeJson becomes the value of the with block, which template returns and
		// the script returns in turn.
		writeJson(result_name, results, true)
	}
}
