/*
 * Collects Group objects and turns them into a summary table. add numbers each group by its
 * position. aggregate evaluates specs such as "Price.Sum", "count" or "Price.Avg:asMean" against
 * each group's own Datavore, appends the results to that group's cols and vals, and adds the
 * extended row to a new Datavore. Specs are resolved through a static table of calculations keyed
 * by name, and sort reorders groups by hashkey. Because aggregate appends to the groups in place,
 * calling it twice adds the aggregate columns again.
 */
package com.intuit.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class Grouped {
    /** interface for implementing aggregate functionality */
    interface AggregateFunc  {
        AggregateResult execute(Datavore dv,  String col);
    }
    /** the only return type from aggregate functions */
    static class AggregateResult {
        /**
         * name becomes the output column name unless a ":as" rename replaces it.
         */
        String name;
        Double value;

        public AggregateResult(String name, Double value) {
            this.name = name;
            this.value = value;
        }
    }
    /** Grouped contains a list of Group(s), which itself contains a Datavore */
    public ArrayList<Group> groups = new ArrayList<Group>();

    /** the map containing all aggregate implementations, populated statically */
    private static final Map<String, AggregateFunc> aggMap;
    static {
        // The case-insensitive comparator makes mixed-case keys such as "TP50" reachable from any
        // casing of the input, and lets the count branch below find "count" after lowercasing.
        Map<String, AggregateFunc> map = new TreeMap<String, AggregateFunc>(String.CASE_INSENSITIVE_ORDER);
        // count ignores col and names its result plain "count", so "Price.count" yields a column
        // called "count", not "Price.count".
        map.put("count",         new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult("count", dv.count()); }});
        map.put("Avg",           new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".Avg", dv.avg(col)); }});
        map.put("Sum",           new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".Sum", dv.sum(col)); }});
        map.put("Min",           new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".Min", dv.min(col)); }});
        map.put("Max",           new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".Max", dv.max(col)); }});
        map.put("TP25",          new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".TP25", dv.tp25(col)); }});
        map.put("TP50",          new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".TP50", dv.tp50(col)); }});
        map.put("TP75",          new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".TP75", dv.tp75(col)); }});
        map.put("TP90",          new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".TP90", dv.tp90(col)); }});
        map.put("TP95",          new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".TP95", dv.tp95(col)); }});
        map.put("TP98",          new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".TP98", dv.tp98(col)); }});
        map.put("TP99",          new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".TP99", dv.tp99(col)); }});
        map.put("PercentFalse",  new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".PercentFalse", dv.percentFalse(col)); }});
        map.put("PercentTrue",   new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".PercentTrue", dv.percentTrue(col)); }});
        map.put("CountFalse",    new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".CountFalse", dv.countFalse(col)); }});
        map.put("CountTrue",     new AggregateFunc() { public AggregateResult execute(Datavore dv,  String col){ return new AggregateResult(col+".CountTrue", dv.countTrue(col)); }});

        aggMap = Collections.unmodifiableMap(map);
    }

    /** adds a group, assigning it the next index */
    public void add(Group g) {
        // idx is the position at the time of adding, and sort later reorders the list without
        // renumbering idx.
        g.idx = groups.size();
        groups.add(g);
    }

    public Datavore aggregate(String... aggs) {
        if (groups.isEmpty()) return new Datavore();
        Datavore dv = new Datavore();
        for(Group g : groups) {
            for(String agg : aggs) {
                // allows for aggregate-renaming, via agg + ":as" + newName
                String as = null;
                // "Price.Sum:asTotal" gives agg "Price.Sum" and output name "Total"; "Price.Sum:as" an empty name.
                if(agg.contains(":as")) {
                    // The limit of -1 keeps a trailing empty part, so "Price.Sum:as" gives two
                    // elements and index 1 exists. With the default limit it would give one
                    // element and the next line would throw. Any text after a second ":as" is
                    // dropped.
                    String[] splitOnAs = agg.split(":as", -1);
                    agg = splitOnAs[0];
                    as = splitOnAs[1];
                }
                // Split on the last '.', so a column name containing '.' keeps it.
                String[] splitOnDot = agg.split("\\.(?=[^.]*$)");
                AggregateResult ar = null;
                // "a.b.Sum" splits into col "a.b" and calc "Sum", and a calc name missing from
                // aggMap leaves ar null.
                if(splitOnDot.length == 2) {
                    String col = splitOnDot[0];
                    String calc = splitOnDot[1];
                    // The calc names match in any case: "Sum" and "sum" both do.
                    if (aggMap.containsKey(calc)) ar = aggMap.get(calc).execute(g.dv, col);
                } else if(
                     splitOnDot.length == 1 && splitOnDot[0].toLowerCase().equals("count")
                ) {
                    // A bare spec names no column, so only "count" is accepted here, and the
                    // column argument goes unused.
                    ar = aggMap.get(splitOnDot[0].toLowerCase()).execute(g.dv, "dontcare");
                }
                // An unrecognised spec adds no column.
                if(ar == null) continue;
                // An empty name after ":as" falls back to the calculation's own name, such as
                // "Price.Sum".
                if(as != null && !as.isEmpty()) {
                    g.cols.add(as);
                } else {
                    g.cols.add(ar.name);
                }
                g.vals.add(ar.value);
            }
            // Each output row carries the group's existing columns followed by its aggregates, in
            // spec order.
            dv.add(g.cols, g.vals);
        }
        return dv;
    }
    
    /**
     * Returns this so the call can be chained, as in grouped.sort().aggregate("count").
     */
    public Grouped sort() {
        Collections.sort(groups);
        return this;
    }
}
