/*
 * An in-memory column table that stores every cell as a double code: numbers as they are, dates as
 * epoch milliseconds, booleans as 1.0 or 0.0, and text as its String hashCode. The lut and lutr
 * maps translate text to code and back, and types records how each column is decoded. Rows enter
 * through add or addAll, which call insert once per cell. Filters and sorts choose row indexes and
 * pass them to copyFromIndexes, which builds a new instance sharing lut, lutr, types and columns
 * with its source. groupBy splits rows into groups by their codes, and the as* methods decode
 * cells for output through get and getStr.
 */
package com.intuit.tools;

import com.carrotsearch.hppc.DoubleArrayList;
import com.carrotsearch.hppc.cursors.DoubleCursor;
import groovy.json.JsonOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Datavore {
    public static String VERSION = "1.1.2";
	/**
	 * Format applied to NUMBER cells by asCsv, asMarkdown, asHtml and asJson. Instances made
	 * through shallowCopy start again with "%.0f" and do not inherit a changed value.
	 */
	public String numberformat = "%.0f";

    /**
     * Rounds to two decimals by scaling: 33.3333 becomes 3333.33, rounds to 3333, and divides back
     * to 33.33.
     */
    private static Double truncate(Double v) {
		return Math.round(v * 100.0) / 100.0;
	}

	/**
	 * Chooses how get turns a stored code back into a value.
	 */
	public enum TYPE {
		STRING, NUMBER, BOOL
	}

	/**
	 * Pairs a decoded cell with its row index, so sorting these pairs yields a row permutation for
	 * copyFromIndexes.
	 */
	private class sorter implements Comparable<sorter> {
		Comparable value;
		int idx;
		boolean desc;

		public sorter(Comparable value, int idx, boolean desc) {
			this.value = value;
			this.idx = idx;
			this.desc = desc;
		}

		@Override
		public int compareTo(sorter o) {
			// Descending order is produced by swapping the operands rather than by reversing the
			// list afterwards.
			if (desc) {
				return o.value.compareTo(this.value);
			} else {
				return this.value.compareTo(o.value);
			}
		}
	}

	/**
	 * Collects, in ascending order, the positions whose raw code passes the test, so the rows of a
	 * filtered copy keep their original order.
	 */
	private ArrayList<Integer> doFilter(DoubleArrayList vals, filter f) {
		ArrayList<Integer> idxes = new ArrayList<>();
		for (DoubleCursor c : vals) {
			if (f.test(c.value)) {
				idxes.add(c.index);
			}
		}
		return idxes;
	}

	/**
	 * Column name to its codes, one entry per row; count() relies on every column having the same
	 * length.
	 */
	private Map<String, DoubleArrayList> table = new HashMap<>();
	/**
	 * Per STRING column, text to code.
	 */
	private Map<String, Map<String, Double>> lut = new HashMap<>();
	/**
	 * Per STRING column, code to text, read by get and objects.
	 */
	private Map<String, Map<Double, String>> lutr = new HashMap<>();
	private Map<String, TYPE> types = new TreeMap<>();
	/**
	 * Column order used by every output method; it may list names in a different order from
	 * table's keys.
	 */
	private ArrayList<String> columns = new ArrayList<>();

	private Double insertHelperString(String k, Comparable v) {
		// The code depends only on the text, so the same text always gets the same code in every
		// column and in every instance.
		Double value = new Double(v.toString().hashCode());
		if (!lut.containsKey(k))
			lut.put(k, new HashMap<>());
		if (!lutr.containsKey(k))
			lutr.put(k, new TreeMap<>());
		// An existing mapping is never overwritten, so the first text recorded for a code stays in
		// lutr.
		if (!lut.get(k).containsKey(v.toString())) {
			lut.get(k).put(v.toString(), value);
		}
		if (!lutr.get(k).containsKey(value)) {
			lutr.get(k).put(value, v.toString());
		}
		types.put(k, TYPE.STRING);
		return value;
	}

	private Double insertHelperBool(String k, Comparable v) {
		types.put(k, TYPE.BOOL);
		// The cast throws ClassCastException if a non-Boolean value reaches a BOOL column.
		return ((Boolean) v) ? 1.0 : 0.0;
	}

	private Double insertHelperNumber(String k, Comparable v) {
		// The type is set only for a new column, so a column promoted to STRING is never set back
		// to NUMBER here.
		if (!types.containsKey(k)) {
			types.put(k, TYPE.NUMBER);
		}
		return new Double(((Number) v).doubleValue());
	}

	/**
	 * Appends one cell to column k; the column's first value fixes its type. When a NUMBER column
	 * later gets a value that is not a number, a date or an empty string, the whole column is
	 * promoted to STRING: every stored number is rewritten as text and coded again.
	 */
	private void insert(String k, Comparable v) {
		// This check runs before any helper records the type, so a column seen for the first time
		// is put into the display order here.
		if (!types.containsKey(k)||!columns.contains(k))
			columns.add(k);
		TYPE type = types.get(k);
		Double value = 0.0;
		if (type != null) {
			if (type.equals(TYPE.NUMBER)) {
				if (v instanceof Number) {
					value = insertHelperNumber(k, v);
				} else if (v instanceof Date) {
					value = insertHelperNumber(k, ((Date) v).getTime());
				} else if (v instanceof String && ((String) v).isEmpty()) {
					// An empty string in a numeric column is stored as 0.
					value = insertHelperNumber(k, 0);
				} else {
					// convert back to string everything we added as number.
					DoubleArrayList vals = table.get(k);
					for (DoubleCursor c : vals) {
						// Whole numbers lose their fraction when turned into text, so 3.0 becomes
						// "3" and 2.5 stays "2.5".
						String _v = c.value == (long) c.value ? Long.toString((long) c.value) : Double.toString(c.value);
						Double _value = insertHelperString(k, _v);
						vals.set(c.index, _value);
					}
					value = insertHelperString(k, v);
				}
			} else if (type.equals(TYPE.STRING)) {
				value = insertHelperString(k, v);
			} else if (type.equals(TYPE.BOOL)) {
				value = insertHelperBool(k, v);
			}
		} else {
			if (v instanceof Number) {
				value = insertHelperNumber(k, v);
			} else if (v instanceof String && ((String) v).isEmpty()) {
				value = insertHelperNumber(k, 0);
			} else if (v instanceof String) {
				value = insertHelperString(k, v);
			} else if (v instanceof Boolean) {
				value = insertHelperBool(k, v);
			} else if (v instanceof Date) {
				value = insertHelperNumber(k, ((Date) v).getTime());
			} else {
				// Values of any other class are stored as their toString text, and their column
				// becomes STRING.
				System.out.println(
						"Warn: " + k + " is an unsupported type - " + v.getClass() + "; Treating as string");
				value = insertHelperString(k, v.toString());
			}
		}

		if (!table.containsKey(k)) {
			table.put(k, new DoubleArrayList());
		}
		table.get(k).add(value);
	}

	private boolean checkColumn(String col) {
		// Returns false quietly for an empty table and warns for a missing column; callers then
		// return 0.0 or an empty result.
		if (count() == 0)
			return false;
		if (!table.containsKey(col)) {
			System.out.println("Warn: " + col + " doesn't exist; Current columns: " + columns);
			return false;
		}
		return true;
	}

	public Datavore rename(String curCol, String newCol) {
		if (!table.containsKey(curCol)) {
			System.out.println("Warn: " + curCol + " doesn't exist; Current columns: " + columns);
			return this;
		}

		// The new name takes the old name's position, so output order is kept.
		for (int i = 0 ; i< columns.size(); i++) {
			if(columns.get(i).equals(curCol)) {
				columns.set(i, newCol);
				break;
			}
		}
		// The new name points at the same list and maps; the entries under curCol are left in
		// place.
		table.put(newCol, table.get(curCol));
		lut.put(newCol, lut.get(curCol));
		lutr.put(newCol, lutr.get(curCol));
		types.put(newCol, types.get(curCol));
		return this;
	}

	public ArrayList<String> columns() {
		// Returns the live list, so changes made by a caller change this table's output order.
		return columns;
	}

	public Datavore setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(String[] columns) {
		ArrayList<String> list = new ArrayList<>();
		for (String c: columns)
			list.add(c);
		return  setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(list);
	}

	public Datavore setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(List<String> columns) {
		// Replaces only the display order and leaves table untouched; filters use this to return
		// an empty table that keeps the source header.
		this.columns = new ArrayList<>();
		this.columns.addAll(columns);
		return  this;
	}

	public Datavore addAll(List<Map<String, Comparable>> rows) {
		for (Map<String, Comparable> row : rows) {
			add(row);
		}
		return this;
	}

	public Datavore add(Map<String, Comparable> row) {
		// Keys missing from a row leave their columns one cell shorter than the rest. For new
		// columns, the row's key order decides the display order.
		for (String k : row.keySet()) {
			insert(k, row.get(k));
		}
		return this;
	}

	public Datavore add(String[] cols, Comparable[] vals) {
		// Cells are paired by position, so vals must be at least as long as cols.
		for (int i = 0; i < cols.length; i++) {
			insert(cols[i], vals[i]);
		}
		return this;
	}

	public Datavore add(List<String> cols, List<Comparable> vals) {
		for (int i = 0; i < cols.size(); i++) {
			insert(cols.get(i), vals.get(i));
		}
		return this;
	}

	public Datavore addToAllRows(String col, Comparable val) {
		// The row count is read once, before the loop, because each insert adds a cell and could
		// change what count() reports.
		int count = count().intValue();
		for (int i = 0; i < count; i++) {
			insert(col, val);
		}
		return this;
	}

	public Comparable get(String col, int index) {
		// An unknown column has no type, so type is null and the call throws NullPointerException.
		TYPE type = types.get(col);
		if (type.equals(TYPE.STRING)) {
			return lutr.get(col).get(table.get(col).get(index));
		} else if (type.equals(TYPE.NUMBER)) {
			return table.get(col).get(index);
		}
		// Any type that is neither STRING nor NUMBER is read as a boolean: true only for the code
		// 1.0.
		return table.get(col).get(index) == 1.0;
	}

	public String getStr(String col, int index, String numberformat) {
		TYPE type = types.get(col);
		// With the default "%.0f", 2.6 prints as "3"; other types print their decoded toString.
		if (type.equals(TYPE.NUMBER)) {
			return String.format(numberformat, get(col, index));
		} else
			return get(col, index).toString();
	}

    public List<Double> doublesList(String col) {
        double[] dbls = doubles(col);
        List<Double> list = new ArrayList<>(dbls.length);
        for (double d : dbls)
            list.add(d);
        return list;
    }

	public double[] doubles(String col) {
		// Returns raw codes, so a STRING column gives hash codes; a missing column gives an empty
		// array.
		if (table.containsKey(col))
			return table.get(col).toArray();
		else
			return new double[0];
	}

	public List<Comparable> objects(String col) {
		ArrayList<Comparable> a = new ArrayList<>();
		TYPE type = types.get(col);
		// Decodes the whole column the same way get does, one cell at a time.
		if (type.equals(TYPE.STRING)) {
			for (DoubleCursor v : table.get(col)) {
				a.add(lutr.get(col).get(v.value));
			}
		} else if (type.equals(TYPE.NUMBER)) {
			for (DoubleCursor v : table.get(col)) {
				a.add(v.value);
			}
		} else if (type.equals(TYPE.BOOL)) {
			for (DoubleCursor v : table.get(col)) {
				a.add(v.value == 1.0);
			}
		}
		return a;
	}

	/* stats methods */
	public Double avg(String col) {
		// Returns 0.0 for a missing column or an empty table, so the caller cannot tell these
		// cases from a true result of zero; the same holds for the other statistics below.
		if (!checkColumn(col))
			return 0.0;
		return Stats.avg(table.get(col));
	}

	public Double max(String col) {
		if (!checkColumn(col))
			return 0.0;
		return Stats.max(table.get(col));
	}

	public Double min(String col) {
		if (!checkColumn(col))
			return 0.0;
		return Stats.min(table.get(col));
	}

	public Double sum(String col) {
		if (!checkColumn(col))
			return 0.0;
		return Stats.sum(table.get(col));
	}

	public Double tp25(String col) {
		if (!checkColumn(col))
			return 0.0;
		return Stats.tp25(table.get(col));
	}

	public Double tp50(String col) {
		if (!checkColumn(col))
			return 0.0;
		return Stats.tp50(table.get(col));
	}

	public Double tp75(String col) {
		if (!checkColumn(col))
			return 0.0;
		return Stats.tp75(table.get(col));
	}

	public Double tp90(String col) {
		if (!checkColumn(col))
			return 0.0;
		return Stats.tp90(table.get(col));
	}

	public Double tp95(String col) {
		if (!checkColumn(col))
			return 0.0;
		return Stats.tp95(table.get(col));
	}

	public Double tp98(String col) {
		if (!checkColumn(col))
			return 0.0;
		return Stats.tp98(table.get(col));
	}

	public Double tp99(String col) {
		if (!checkColumn(col))
			return 0.0;
		return Stats.tp99(table.get(col));
	}

	/**
	 * A test on one stored code, used by doFilter.
	 */
	private interface filter {
		public boolean test(Double v);
	}

	/** Filters **/
	public Datavore lt(final String col, final Double val) {
		// For a missing column or an empty table, returns an empty instance with this header;
		// otherwise keeps the rows whose code is below val. The other filters follow the same
		// pattern.
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double v) {
				return v < val;
			}
		}));
	}

	public Datavore lte(final String col, final Double val) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double v) {
				return v <= val;
			}
		}));
	}

	public Datavore gt(final String col, final Double val) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double v) {
				return v > val;
			}
		}));
	}

	public Datavore gte(final String col, final Double val) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double v) {
				return v >= val;
			}
		}));
	}

	public Datavore between(final String col, final Double low, final Double high) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double v) {
				// Both bounds are inclusive.
				return v >= low && v <= high;
			}
		}));
	}

	public Datavore eq(final String col, final Double val) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double v) {
				// Double.equals compares bit patterns, so 0.0 does not match -0.0 and NaN matches
				// NaN.
				return v.equals(val);
			}
		}));
	}

	public Datavore eq(final String col, final Boolean b) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		// The flag is mapped to the same 1.0 or 0.0 code that insertHelperBool stores.
		Double v = 1.0;
		if (!b) {
			v = 0.0;
		}
		final Double vv = v;
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double val) {
				return val.equals(vv);
			}
		}));
	}

	public Datavore eq(final String col, final String str) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		// The text is coded the same way insertHelperString codes it, so lut is not consulted.
		final Double v = new Double(str.hashCode());
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double val) {
				return v.equals(val);
			}
		}));
	}

	public Datavore ne(final String col, final Double val) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double v) {
				return !v.equals(val);
			}
		}));
	}

	public Datavore ne(final String col, final Boolean b) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		Double v = 1.0;
		if (!b) {
			v = 0.0;
		}
		final Double vv = v;
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double val) {
				return !val.equals(vv);
			}
		}));
	}

	public Datavore ne(final String col, final String str) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		final Double v = new Double(str.hashCode());
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double val) {
				return !v.equals(val);
			}
		}));
	}

	public Datavore in(final String col, final Double... vals) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double val) {
				// Each row is scanned against every value; an empty vals array keeps no rows.
				for (Double v : vals) {
					if (v.equals(val))
						return true;
				}
				return false;
			}
		}));
	}

	public Datavore notIn(final String col, final Double... vals) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		return copyFromIndexes(doFilter(table.get(col), new filter() {
			@Override
			public boolean test(Double val) {
				for (Double v : vals) {
					if (v.equals(val))
						return false;
				}
				return true;
			}
		}));
	}

	public Datavore contains(final String col, final String val) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
        ArrayList<Double> dvals = new ArrayList<>();
		// Substring matching runs over the texts known to lut, and rows are then picked by their
		// codes through in. A column with no lut entry, such as a NUMBER column, makes l null, and
		// the loop throws.
		Map<String, Double> l = lut.get(col);
		for (Map.Entry<String, Double> entry : l.entrySet()) {
			if (entry.getKey().contains(val))
				dvals.add(entry.getValue());
		}
		return in(col, dvals.toArray( new Double[dvals.size()]));
	}

	public Datavore notContains(final String col, final String val) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
        ArrayList<Double> dvals = new ArrayList<>();
		// Collects the codes of texts that do not contain val and keeps rows with those codes,
		// which gives the complement of contains.
		Map<String, Double> l = lut.get(col);
		for (Map.Entry<String, Double> entry : l.entrySet()) {
			if (!entry.getKey().contains(val))
				dvals.add(entry.getValue());
		}
		return in(col, dvals.toArray( new Double[dvals.size()]));
	}

	public Datavore notIn(final String col, final String... vals) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		Double[] dvals = new Double[vals.length];
		// Each text is turned into its hash code so the Double notIn can compare codes.
		for (int i = 0; i < vals.length; i++)
			dvals[i] =new Double(vals[i].hashCode());
		return notIn(col, dvals);
	}

	public Datavore in(final String col, final String... vals) {
		if (!checkColumn(col))
			return new Datavore().setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(columns);
		Double[] dvals = new Double[vals.length];
		for (int i = 0; i < vals.length; i++)
			dvals[i] =new Double(vals[i].hashCode());

		return in(col, dvals);
	}
	
	public Datavore isTrue(String col) {
		return eq(col, true);
	}
	
	public Datavore isFalse(String col) {
		return eq(col, false);
	}
	
	public Double countTrue(String col) {
		if (!checkColumn(col))
			return 0.0;
		// Counts the rows of the filtered copy rather than summing codes.
		return isTrue(col).count();
	}
	
	public Double countFalse(String col) {
		if (!checkColumn(col))
			return 0.0;
		return isFalse(col).count();
	}
	
	
	public Double percentTrue(String col) {
		if (!checkColumn(col))
			return 0.0;
		// For example, 1 true row out of 3 gives 100 * (1.0 / 3.0) = 33.333…, which truncate turns
		// into 33.33.
		return truncate(100.0*(isTrue(col).count()/count()));
	}

	public Double percentFalse(String col) {
		if (!checkColumn(col))
			return 0.0;
		return truncate(100 * (isFalse(col).count() / count()));
	}

	public Datavore shallowCopy() {
		// The copy shares lut, lutr, types and the columns list by reference, so a change made
		// through either instance is seen by both. Only table is new: an empty TreeMap, so count()
		// in a copy reads the column whose name sorts first.
		Datavore dv = new Datavore();
		dv.lut = lut;
		dv.lutr = lutr;
		dv.types = types;
		dv.columns = columns;
		dv.table = new TreeMap<>();
		return dv;
	}

	public Datavore copy() {
		Datavore dv = shallowCopy();
		for (String k : table.keySet()) {
			// Each column list is duplicated, so later inserts into the copy leave this table's
			// data untouched.
			DoubleArrayList a = new DoubleArrayList(table.get(k));
			dv.table.put(k, a);
		}
		return dv;
	}

	/**
	 * Builds a copy that holds only the rows at the given indexes, in the
	 * given order.
	 */
	public Datavore copyFromIndexes(List<Integer> indexes) {
		Datavore dv = shallowCopy();
		for (String k : table.keySet()) {
			DoubleArrayList a = new DoubleArrayList();
			// Indexes may repeat or come in any order, and the new rows follow that list exactly.
			for (int i : indexes) {
				a.add(table.get(k).get(i));
			}
			if (!dv.table.containsKey(k))
				dv.table.put(k, a);
		}
		return dv;
	}

	public void span(String grp) {
		// The argument is split on the regular expression ".span", where the dot matches any
		// character. For example, "time.span1h" gives column "time" and span "1h". Text must
		// follow ".span", or a[1] does not exist and the call throws.
		String[] a = grp.split(".span");
		String col = a[0];
		String span = a[1];
		if (table.containsKey(col)) {
			long step = -1;

			// String.matches needs the whole text to match, so "5ms" matches only the first
			// pattern.
			if (span.matches("^\\d+ms")) {
				step = Long.parseLong(span.replace("ms", ""));
			} else if (span.matches("^\\d+s")) {
				step = 1000 * Long.parseLong(span.replace("s", ""));
			} else if (span.matches("^\\d+m")) {
				step = 60 * 1000 * Long.parseLong(span.replace("m", ""));
			} else if (span.matches("^\\d+h")) {
				step = 60 * 60 * 1000 * Long.parseLong(span.replace("h", ""));
			} else if (span.matches("^\\d+d")) {
				step = 24 * 60 * 60 * 1000 * Long.parseLong(span.replace("d", ""));
			} else {
				System.out.println("Error: can't parse span. Expected 1ms,1s,1m,1h,or 1d. Actual: " + span);
				return;
			}

			// The bucket column is named after the whole grp string, so groupBy can find it in
			// table. It is built anew on every call.
			table.put(grp, new DoubleArrayList());
			if (!types.containsKey(grp))
				types.put(grp, TYPE.NUMBER);

			for (DoubleCursor tsc : table.get(col)) {
				// Each value is floored into its bucket by long division: with 1h, where step is
				// 3,600,000, the value 7,300,000 gives 7,300,000 / 3,600,000 = 2, and 2 ×
				// 3,600,000 = 7,200,000. Values below zero truncate toward zero.
				table.get(grp).add( new Double((long) tsc.value / (long) step) * ((long) step) );
			}

		}

	}

	/**
	 * Sorts decoded values, so STRING columns sort by text rather than by hash code.
	 * Collections.sort is stable, so equal values keep their row order.
	 */
	private Datavore sortBy(String col, boolean desc) {
		int count = count().intValue();
		List<sorter> vals = new ArrayList<>();
		for (int i = 0 ;i< count; i++) {
			vals.add(new sorter(get(col, i), i, desc));
		}
		Collections.sort(vals);
		List<Integer> idxs = new ArrayList<>();
		for (sorter s : vals) {
			idxs.add(s.idx);
		}
		return copyFromIndexes(idxs);


	}
	
	public Datavore sortAsc(String col) {
		return sortBy(col, false);
	}

	public Datavore sortDesc(String col) {
		return sortBy(col, true);
	}

	public Double count() {
		// Reports the length of whichever column the map yields first, and 0.0 when there are no
		// columns.
		for (String k : table.keySet()) {
			return new Double(table.get(k).size());
		}
		return 0.0;
	}

	public boolean isEmpty() {
		return count() == 0.0;
	}

	public Datavore take(final int size) {
		Datavore dv = shallowCopy();
		// Goes through the display order, and stops each column at size; a size larger than the
		// row count keeps every row.
		for (String k : columns) {
			DoubleArrayList sublist = new DoubleArrayList();
			for(DoubleCursor c : table.get(k)) {
				if(c.index>=size) {
					break;
				}
				sublist.add(c.value);
			}
			dv.table.put(k, sublist);
		}
		return dv;
	}
	
	public Datavore top(String col, int take) {
		// Sorts descending and keeps the first take rows.
		return sortBy(col, true).take(take);
	}

	public Datavore bottom(String col, int take) {
		return sortBy(col, false).take(take);
	}


	/**
	 * Builds one group per distinct combination of codes in the named columns. Groups appear in
	 * the order their first row appears, and each group's rows keep their order. "*" adds a group
	 * holding a copy of every row, placed before the keyed groups. Names ending in a span create
	 * bucket columns through span first, and names that are still not columns are dropped.
	 */
	public Grouped groupBy(String... groups) {
		Map<String, ArrayList<Integer>> r = new HashMap<String, ArrayList<Integer>>();
		Map<String, Group> g = new HashMap<String, Group>();
		Grouped grouped = new Grouped();
		List<String> filtered_cols = new ArrayList<>();
		List<String> hashkeys = new ArrayList<>();

		boolean has_star = false;

		for (String grp : groups) {
			if (grp.equals("*")) {
				has_star = true;
				continue;
			}
			if (grp.contains(".span")) {
				span(grp);
			}

			// The bucket column made by span has the whole grp string as its name, so it passes
			// this check.
			if (table.containsKey(grp))
				filtered_cols.add(grp);
		}

		if (!filtered_cols.isEmpty()) {
			int size = count().intValue();

			for (int i = 0; i < size; i++) {
	            ArrayList<Comparable> vals = new ArrayList<>();
				String key = "";
				for (String col : filtered_cols) {
					Double v = table.get(col).get(i);
					// The key joins the Double text of each code, each followed by ",", for example
					// 1.0 and 2.0 give "1.0,2.0,".
					key += v.toString() + ",";
					// The group keeps the decoded values of its first row as its labels.
					vals.add(get(col, i));
				}

				if (!r.containsKey(key)) {
					hashkeys.add(key);
					r.put(key, new ArrayList<Integer>());
					// Group receives the key, a copy of the grouping names and the first row's
					// values.
					g.put(key, new Group(key, new ArrayList(filtered_cols), vals));
				}
				r.get(key).add(i);
	        }
		}

		if (has_star) {
            ArrayList<Comparable> vals = new ArrayList<Comparable>();
			for (String col : filtered_cols)
				vals.add("*");
			grouped.add(new Group("*", filtered_cols, vals, copy()));
		}

		for (String key : hashkeys) {
			Group grp = g.get(key);
			ArrayList<Integer> idxes = r.get(key);
			// The rows for each key are copied out only after all rows have been scanned.
			grp.dv = copyFromIndexes(idxes);
			grouped.add(grp);
		}

		return grouped;
	}

	/**
	 * Groups by the columns in groups and aggregates by the entries in
	 * aggregates; both are separated by ",". Think of it like sql: groups is
	 * what you select and group by, aggregates are the aggregations, each
	 * written as metric.AGG.
	 * 
	 * For example, "country,state" as groups and
	 * "tp50.price,max.profit,min.p4" as aggregates.
	 */
	public Datavore groupAndAggregateSorted(String groups, String aggregates) {
		// The split does not trim, so a space after a comma becomes part of a name, and an unknown
		// name is dropped by groupBy.
		return groupBy(groups.split(",")).sort().aggregate(aggregates.split(","));
	}

	public Datavore groupAndAggregate(String groups, String aggregates) {
		// Same as groupAndAggregateSorted but keeps groupBy's first-seen order.
		return groupBy(groups.split(",")).aggregate(aggregates.split(","));
	}


	public String asCsv() {
		// Returns "Empty" when there are no columns; otherwise a header line, then one line per
		// row, with NUMBER cells formatted by numberformat.
		if(columns.size()==0)
			return "Empty";
		int count = count().intValue();
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for (String c : columns) {
			sb.append(delim).append(c);
			delim = ",";
		}
		sb.append("\n");
		for (int i = 0; i < count; i++) {
			delim = "";
			for (String k : columns) {

				String s = getStr(k, i, this.numberformat);
				// Values containing a comma are wrapped in double quotes, inner quotes doubled, so
				// the row keeps its field count.
				if (s.contains(",")) {
					sb.append(delim).append("\"").append(s.replace("\"", "\"\"")).append("\"");
				} else {
					sb.append(delim).append(s);
				}
				delim = ",";
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}

	public String asMarkdown() {
		if (columns.size() == 0)
			return "Empty";
		int count = count().intValue();

		Map<String, String> formats = new HashMap<>();

		int max;

		for (String k : columns) {
			// Each width is the longest of the header and the decoded values' toString text, so a
			// width can exceed the formatted number. For example, "name" with values "ab" and
			// "abcdef" gives " %-6s ".
			max = k.length();
			for (Comparable v : objects(k)) {
				max = Math.max(max, v.toString().length());
			}
			// Text is left-aligned; numbers and booleans are right-aligned.
			if (types.get(k).equals(TYPE.STRING)) {
				formats.put(k, " %-" + max + "s ");
			} else {
				formats.put(k, " %" + max + "s ");
			}

		}

		StringBuilder sb = new StringBuilder();
		for (String k : columns) {
			sb.append("|").append(String.format(formats.get(k), k));
		}
		// A single "|---" line separates the header from the rows.
		sb.append("\n|---\n");

		for (int i = 0; i < count; i++) {
			for (String k : columns) {
				sb.append("|").append(String.format(formats.get(k), getStr(k, i, numberformat)));
			}
			sb.append("\n");
		}

		return sb.toString();
	}

	public String asHtml() {
		if (columns.size() == 0)
			return "<table><tr><th>Empty</th></tr></table>";
		int count = count().intValue();

		StringBuilder sb = new StringBuilder();
		sb.append("<table style='border-collapse: collapse;' cellpadding='8' >");
		sb.append("<theader><tr style='border-bottom: 1px solid #ccc;'>");
		for (String k : columns) {
			sb.append("<th>").append(escapeHtml(k)).append("</th>");
		}
		sb.append("</tr></theader><tbody>");

		for (int i = 0; i < count; i++) {
			String trstyle = "border-bottom: 1px solid #ccc;";
			// Odd rows get a light background so that rows alternate in shade.
			if (i % 2 == 1) {
				trstyle += "background-color: #f8f8f8;";
			}
			sb.append("<tr style='" + trstyle + "'>");
			for (String k : columns) {
				// Header names and cells pass through escapeHtml so that markup characters show as
				// text.
				sb.append("<td>").append(escapeHtml(getStr(k, i,numberformat))).append("</td>");
			}
			sb.append("</tr>");
		}

		sb.append("</tbody></table>");

		return sb.toString();
	}

	private static String escapeHtml(String s) {
		// Replaces the five characters &, <, >, " and ' with entities; a null input gives "".
		if (s == null)
			return "";
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public ArrayList<Map<String, Comparable>> asMap() {
		ArrayList<Map<String, Comparable>> res = new ArrayList<>();
		int count = count().intValue();
		for (int i = 0; i < count; i++) {
			Map<String, Comparable> _map = new HashMap<>();
			for (String k : columns) {
				// Each row becomes its own map keyed by display name, holding the decoded values.
				_map.put(k, get(k, i));
			}
			res.add(_map);
		}
		return res;
	}

	public String asJson() {
		StringBuilder sb = new StringBuilder("[");

		int count = count().intValue();
		for (int i = 0; i < count; i++) {
			sb.append("{");
			String delim = "";
			for (String k : columns) {
				// Names and STRING cells are quoted and escaped by JsonOutput.toJson. NUMBER cells
				// are written bare in numberformat, and BOOL cells as true or false.
				sb.append(delim).append(JsonOutput.toJson(k)).append(": ");
				String v = getStr(k, i, numberformat);
				if (types.get(k).equals(TYPE.STRING)) {
					sb.append(JsonOutput.toJson(v));
				} else {
					sb.append(v);
				}
				delim = ", ";
			}
			sb.append("}");
			// Commas go between rows only, not after the last one.
			if (i + 1 < count)
				sb.append(",");
		}
		sb.append("]");
		return sb.toString();
	}

	public List<List<Comparable>> asList() {
		List<List<Comparable>> res = new ArrayList<>();
		int count = count().intValue();
                // The first inner list is the header, so the data rows start at position 1.
                res.add(new ArrayList(columns));
		for (int i = 0; i < count; i++) {
            List<Comparable> vals = new ArrayList<>();
			for (String k : columns) {
                vals.add(get(k, i));
			}
            res.add(vals);
		}
		return res;
	}
	
	
	public List<Comparable> distinct(String col) {
		// The TreeMap removes duplicates and returns the decoded values in natural order; a
		// missing column throws.
		Map<Comparable, Boolean> distinct = new TreeMap<>();
		int size = table.get(col).size();
		for(int i = 0 ; i < size ; i++) {
			Comparable a = get(col,i);
			if(!distinct.containsKey(a)) {
				distinct.put(a, true);
			}
		}
		List<Comparable>  res = new ArrayList<>();
		res.addAll(distinct.keySet());
		return res;
	}

	public Datavore select(String str_csv) {
	    // Copies every column, then changes only the display order: the listed names that exist,
	    // in the order given. The table still holds every column.
	    Datavore dv = copy();
	    String[] new_cols = str_csv.split(",");
	    dv.columns = new ArrayList<>();
	    for (String c : new_cols) {
            if (columns.contains(c))
                dv.columns.add(c);
        }
        return dv;
    }


	@Override
	public String toString() {
		return asCsv();
	}

	public static void main(String[] args) {
		// Reads a file through CsvReader and prints it as CSV.
		Datavore dv = CsvReader.parse("Jul122016-163008runID1_200user_1Hr-companyCSVFile_16-07-12-16_31_21.txt");
		System.out.println(dv);
	}

}
