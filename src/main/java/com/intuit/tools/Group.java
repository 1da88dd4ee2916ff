/*
 * Holds one group's key, a single row kept as parallel lists cols and vals, and the Datavore of
 * the rows that belong to the group. asMap turns that row into a map, and compareTo orders groups
 * by hashkey text.
 */
package com.intuit.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Group implements Comparable<Group>
{
    /**
     *   the Group(ed) data - Group(idx, hashkey, cols, vals) with support for aggregates(cols, vals)
     */
    public Integer idx = 0;
    public String hashkey = "";
    public List<String> cols = new ArrayList<String>();
    public List<Comparable> vals = new ArrayList<Comparable>();
    public Datavore dv;
    
    public Group(String hashkey, List<String> cols, List<Comparable> vals) {
        this(0, hashkey, cols, vals, new Datavore());
    }
    public Group(Integer idx, String hashkey, List<String> cols, List<Comparable> vals) {
        this(idx, hashkey, cols, vals, new Datavore());
    }
    public Group(String hashkey, List<String> cols, List<Comparable> vals, Datavore dv) {
        this(0, hashkey, cols, vals, dv);
    }

    
    public Group(Integer idx, String hashkey, List<String> cols, List<Comparable> vals, Datavore dv) {
        this.idx = idx;
        this.hashkey = hashkey;
        // The lists are kept by reference, so aggregate columns that Grouped.aggregate appends
        // later also appear in the lists the caller passed in.
        this.cols = cols;
        this.vals = vals;
        this.dv = dv;
    }

    public Map<String, Object> asMap() {
        Map<String, Object> res = new HashMap<String, Object>();
        // Entries pair up by position, and a repeated column name keeps its last value.
        for(int i = 0; i < cols.size(); i++) res.put(cols.get(i), vals.get(i));
        return res;
    }

    @Override
    public int compareTo(Group g) {
        return hashkey.compareTo(g.hashkey);
    }
}
