/*
 * Tests Datavore, the column table CsvReader builds from CSV text or files. It covers type
 * detection per column, counts and percentages over a boolean column, range filters,
 * group-and-aggregate with renames and time buckets, and JSON output.
 */
package com.intuit.tools

import org.junit.Test

class DatavoreTest {

    static final String CSV = 'timeStamp,label,success,elapsed\n' +
            '1000,404,true,100\n1500,home,false,300\n2100,home,true,200\n2999,login,false,50\n3000,home,true,400\n'

    @Test
    void readsTypesCountsErrorsAndRanges() {
        def dv = CsvReader.parseString(CSV)
        // a label column that starts with a number turns into text
        assert dv.objects('label') == ['404', 'home', 'home', 'login', 'home']
        assert dv.objects('success') == [true, false, true, false, true]
        // Counts come back as doubles; 2 false out of 5 is 40 percent.
        assert [dv.count(), dv.countTrue('success'), dv.countFalse('success'), dv.percentFalse('success')] == [5d, 3d, 2d, 40d]
        // The true rows have elapsed 100, 200 and 400, and 700/3 rounds to 233.33.
        assert dv.isTrue('success').avg('elapsed') == 233.33d
        // Both bounds are inclusive: 100, 300 and 200 are kept, while 50 and 400 are not.
        assert dv.between('elapsed', 100d, 300d).count() == 3d
        assert dv.lt('elapsed', 100d).count() == 1d
        // An unknown column gives 0 rather than an exception.
        assert dv.percentFalse('nope') == 0d
    }

    @Test
    void groupsInFirstSeenOrderAfterTheStarGroup() {
        def dv = CsvReader.parseString(CSV)
        // '*' groups every row and comes first, and :aserr renames that calc's column to err.
        def agg = dv.groupBy('*', 'label').aggregate('count', 'success.PercentFalse:aserr', 'elapsed.TP50')
        // home's elapsed values sorted are 200, 300, 400; rank ceil(3×0.5) = 2 gives a TP50 of
        // 300, and one false in three is 33.33 percent.
        assert agg.asList() == [['label', 'count', 'err', 'elapsed.TP50'],
                                ['*', 5d, 40d, 200d], ['404', 1d, 0d, 100d], ['home', 3d, 33.33d, 300d], ['login', 1d, 100d, 50d]]
        def ts = dv.groupAndAggregate('timeStamp.span1000ms', 'count')
        // span1000ms puts each timeStamp in its 1000 ms bucket: 1000 and 1500 go to 1000, 2100 and
        // 2999 to 2000, and 3000 to 3000.
        assert [ts.objects('timeStamp.span1000ms'), ts.objects('count')] == [[1000d, 2000d, 3000d], [2d, 2d, 1d]]
        // the same span again after a row is added, and on a copy that has the bucket column
        dv.add(['timeStamp', 'label', 'success', 'elapsed'] as String[], [5000L, 'home', true, 10L] as Comparable[])
        assert dv.groupAndAggregate('timeStamp.span1000ms', 'count').asList() == ts.asList() + [[5000d, 1d]]
        assert dv.copy().groupAndAggregate('timeStamp.span1000ms', 'count').asList() == ts.asList() + [[5000d, 1d]]
    }

    @Test
    void aggregatesWithAnEmptyRenameAnyCaseADottedColumnAndAnUnknownCalc() {
        def dv = CsvReader.parseString(CSV)
        // An empty name after :as keeps the default header, and 100+300+200+50+400 = 1050.
        assert dv.groupAndAggregate('*', 'elapsed.Sum:as').asList() == [['elapsed.Sum'], [1050d]]
        dv.rename('elapsed', 'rt.ms')
        // The calc name is capitalised in the header, rt.ms.Min splits at its last dot, the median
        // calc gives no column, and elapsed still answers after the rename.
        assert dv.groupAndAggregate('*', 'elapsed.max,rt.ms.Min,elapsed.median,count').asList() == [['elapsed.Max', 'rt.ms.Min', 'count'], [400d, 50d, 5d]]
    }

    @Test
    void numberColumnsTakeDatesAndEmptyCellsAndKeepTheirNumbersAsText() {
        def dv = new Datavore()
        [new Date(1000), new Date(2000)].each { dv.add(['t'] as String[], [it] as Comparable[]) }
        // Dates are stored as their epoch milliseconds.
        assert dv.objects('t') == [1000d, 2000d]
        // The empty cell in the number column reads as 0.
        assert CsvReader.parseString('n,l\n1,a\n,b\n2,c\n').objects('n') == [1d, 0d, 2d]
        // This column is kept as text, so 1.5 and 3000000000 come back as the strings they were
        // written as.
        assert CsvReader.parseString('v\n1.5\n3000000000\nabc\n').objects('v') == ['1.5', '3000000000', 'abc']
    }

    @Test
    void readsNoonDatesSelectsOnlyHeaderColumnsAndWritesValidJson() {
        def f = File.createTempFile('dvtest', '.csv')
        try {
            // The second label is quoted, with doubled quotes, a comma and a backslash inside,
            // which exercises both CSV unquoting and JSON escaping.
            f.text = 'time,label,elapsed\n2016/07/12 11:30:00,home,100\n2016/07/12 12:30:00,"say ""hi"", C:\\tmp",200\n'
            def dv = CsvReader.parse(f)
            // An exact hour between 11:30 and 12:30 shows that the 12 o'clock hour is read on a
            // 24-hour clock.
            assert dv.objects('time')[1] - dv.objects('time')[0] == 3600000d
            assert new groovy.json.JsonSlurper().parseText(dv.asJson())*.label == ['home', 'say "hi", C:\\tmp']
            // nope is not in the header, so only elapsed is read.
            assert CsvReader.parseSelect(f, 'elapsed,nope').asList() == [['elapsed'], [100d], [200d]]
        } finally {
            f.delete()
        }
    }
}
