package com.intuit.tools;

import com.carrotsearch.hppc.DoubleArrayList;
import com.carrotsearch.hppc.cursors.DoubleCursor;

import java.util.Arrays;

public class Stats {

    /* verify that calculations are valid to perform */
    private static boolean notValid(DoubleArrayList vals) {
        // Null or empty input makes every statistic return 0.0, the same as a real zero.
        if (vals != null && !vals.isEmpty()) {
            return false;
        }
        return true;
    }

    /* rounded (two digit) representation of the performed calculation */
    private static Double truncate(Double v) {
        // Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, and gives 3.14.
        return (double)Math.round(v * 100)/100;
    }

    // sum of all values
    static Double sum(DoubleArrayList vals) {
        if (notValid(vals))
            return 0.0;
        double sum = 0.0;
        for(DoubleCursor c : vals)
            sum += c.value;
        // Unlike avg, min and max, the sum is not rounded.
        return sum;
    }

    // average of all values
    static Double avg(DoubleArrayList vals) {
        if (notValid(vals))
            return 0.0;
        return truncate(sum(vals)
                / vals.size());
    }

    // minimum value
    static Double min(DoubleArrayList vals) {
        if (notValid(vals))
            return 0.0;
        double min = Double.MAX_VALUE;
        for(DoubleCursor c : vals)
            if (c.value < min)
                min = c.value;
        return truncate(min);
    }

    // maximum value
    static Double max(DoubleArrayList vals) {
        if (notValid(vals))
            return 0.0;
        double max = -Double.MAX_VALUE;
        for(DoubleCursor c : vals)
            if (c.value > max)
                max = c.value;
        return truncate(max);
    }

    // nearest-rank style percentile over the sorted values
    static Double percentile(DoubleArrayList vals, Double p) {
        if (notValid(vals))
            return 0.0;
        double[] sortme = vals.toArray();
        if (sortme.length == 1)
            return sortme[0];
        Arrays.sort(sortme);
        // The index is ceil(n*p) - 1. With n=10 and p=0.9 it is 8, the 9th smallest. With n=3 and
        // p=0.5, 1.5 rounds up to 2 and gives the middle value.
        if ((int)Math.ceil(sortme.length * p) - 1 < 0)
            return sortme[0];
        // Percentiles are returned unrounded.
        return sortme[(int)Math.ceil(sortme.length * p) - 1];
    }

    // twenty-five percentile
    static Double tp25(DoubleArrayList vals) {
        return percentile(vals, .25d);
    }

    // fifty percentile
    static Double tp50(DoubleArrayList vals) {
        return percentile(vals, .5d);
    }

    // seventy-five percentile
    static Double tp75(DoubleArrayList vals) {
        return percentile(vals, .75d);
    }

    // ninety percentile
    static Double tp90(DoubleArrayList vals) {
        return percentile(vals, .90d);
    }

    // ninety-five percentile
    static Double tp95(DoubleArrayList vals) {
        return percentile(vals, .95d);
    }

    // ninety-eight percentile
    static Double tp98(DoubleArrayList vals) {
        return percentile(vals, .98d);
    }

    // ninety-nine percentile
    static Double tp99(DoubleArrayList vals) {
        return percentile(vals, .99d);
    }
}
