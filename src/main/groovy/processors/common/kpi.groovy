/*
 * Groups result.csv rows by transaction and writes pass and fail counts, error rate and
 * elapsed-time statistics to kpi.csv; a command-line run builds the processor from args.
 */
package processors.common

import processors.Processor

// called as top-level script from cli
if (args.length > 0)
    return template(Processor.createFromCli(args))

// builds kpi.csv from result.csv with the given processor
static def template(processor) {
return processor.with {
    def dv = parseCsvSelect('result.csv','timeStamp,label,success,elapsed')
    // The rename makes transaction both the grouping key and the output column name.
    dv.rename('label', 'transaction')
    def aggs = 'success.CountTrue:ascountOK,success.CountFalse:ascountKO,success.PercentFalse:aserrorRate,elapsed.Avg,elapsed.Max,elapsed.Min,elapsed.TP50,elapsed.TP75,elapsed.TP90,elapsed.TP95,elapsed.TP99'

    write 'kpi.csv', dv.groupAndAggregate('transaction', aggs).asCsv()
}
}
