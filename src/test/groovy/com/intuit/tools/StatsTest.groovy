/*
 * Checks Stats on DoubleArrayLists. Percentiles take the value at the rounded-up rank of the
 * sorted list, averages and min/max round to two decimals while sums do not, and empty or null
 * input gives 0.
 */
package com.intuit.tools

import com.carrotsearch.hppc.DoubleArrayList
import org.junit.Test

class StatsTest {

    static DoubleArrayList vals(double... d) { DoubleArrayList.from(d) }

    @Test
    void percentilesTakeTheRoundedUpRankOfTheSortedValues() {
        def ten = vals(100, 30, 90, 10, 70, 50, 20, 80, 60, 40)
        // With ten values, ranks 5, 9 and ceil(9.9) = 10 give 50, 90 and 100.
        assert [Stats.tp50(ten), Stats.tp90(ten), Stats.tp99(ten)] == [50d, 90d, 100d]
        // rank 3 * 0.25 rounds up to 1: the smallest value; 3 * 0.5 to 2: the median; one value is its own percentile
        assert [Stats.tp25(vals(9, 3, 6)), Stats.tp50(vals(9, 3, 6))] == [3d, 6d]
        assert Stats.tp99(vals(7.5)) == 7.5d
        assert Stats.percentile(vals(), 0.5d) == 0d
    }

    @Test
    void averagesRoundToTwoDecimalsSumsDoNot() {
        def v = vals(0.125, 0.5)
        // (0.125+0.5)/2 = 0.3125 rounds to 0.31, while the sum stays at 0.625.
        assert [Stats.avg(v), Stats.sum(v)] == [0.31d, 0.625d]
        assert Stats.avg(vals(1, 2, 2)) == 1.67d
        // 1.006 rounds to 1.01 both as a minimum and as a maximum.
        assert [Stats.min(vals(1.006, 2)), Stats.max(vals(1, 1.006)), Stats.avg(null)] == [1.01d, 1.01d, 0d]
    }
}
