package processors.common

class hits {

    // Lays vals out on step-aligned timestamps from start_time to end_time, using _default where no value exists
    static def fill(ts, vals, _default, start_time, end_time, step) {
        // Both bounds are floored to a multiple of step, so step 1000 with start_time 1500 and
        // end_time 3200 gives slots 1000, 2000 and 3000.
        def start = (step * Math.floor(start_time / step)) as long
        def end = (step * Math.floor(end_time / step)) as long
        def tsgrouped = [:]
        // If a timestamp repeats, the later value overwrites the earlier one.
        ts.eachWithIndex { t, idx -> tsgrouped[t as long] = vals[idx] }
        def results = []
        for (long v = start; v <= end; v = v + step) {
            // The Elvis operator also swaps a stored 0 or null for _default.
            results << ((tsgrouped[v] ?: _default) as long)
        }
        return results
    }
    static def grouped_tps(dv, by = 'label', time_field = 'timeStamp', step = 1000) {
        def start_time = dv.min(time_field) as long
        def end_time = dv.max(time_field) as long

        List results = []
        dv.groupBy(by).groups.each { g ->
            def ts = g.dv.groupAndAggregate("${time_field}.span${step}ms", "count")
            Map r = ["${by}": g.vals[0]]
            'min,avg,tp50,tp90,tp99,max'.split(',').each { r["tps.$it"] = ts."$it"("count") }
            results << r
        }
        return results
    }
}
