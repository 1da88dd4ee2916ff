package com.intuit.tools;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class CsvReader {

    protected static Pattern pattern = Pattern.compile("-?\\d+(\\.\\d+)?");
    protected static List<SimpleDateFormat> dateFormats = createDateFormats();
    /**
     * Must stay below dateFormats: static fields initialise in source order, and createParsers
     * reads dateFormats.
     */
    protected static List<parse> parsers = createParsers();

    /* parsers are tried in order by parseObject:
        [ parseDate..., parseNumeric, parseBoolTrue, parseBoolFalse, parseString ]
       the first one that succeeds for a column is remembered in parseMap (not for a blank cell)
    */

    /**
     *  a single value parser; returns null when the string can't be parsed
     */
    interface parse {
        Comparable run(String in);
    }
    protected static List<SimpleDateFormat> createDateFormats() {
        ArrayList<SimpleDateFormat> list = new ArrayList<SimpleDateFormat>();
        for (String f : "yyyy-MM-dd'T'HH:mm:ss.SSSZ,yyyyMMdd.HHmmss,yyyy/MM/dd HH:mm:ss".split(","))
            list.add(new SimpleDateFormat(f));
        return list;
    }
    protected static List<parse> createParsers() {
        List<parse> list = new ArrayList<parse>();
        for(final SimpleDateFormat fmt : dateFormats) {
            list.add(new parse () {
                public Comparable run(String str) {
                    try {
                        // Dates are stored as epoch milliseconds (a Long), so date columns sort
                        // and compare like numbers.
                        return fmt.parse(str).getTime();
                    } catch (Exception e) {}
                    return null;
                }
            });
        }
        list.add(new parse () {
            public Comparable run(String str) {
                // Long is tried before Double: "42" gives Long 42, "4.5" gives Double 4.5, and
                // "1e3" fails as a Long and becomes Double 1000.0.
                if (CsvReader.isNumeric(str)) {
                    try { return Long.parseLong(str); } catch (Exception e) {
                        try { return Double.parseDouble(str); } catch (Exception e1) {}
                    }
                }
                return null;
            }
        });
        list.add(new parse () {
            public Comparable run(String str) {
                // Case-insensitive, so "TRUE" and "True" both match.
                if (str.toLowerCase().equals("true")) return new Boolean(true);
                return null;
            }
        });
        list.add(new parse () {
            public Comparable run(String str) {
                if (str.toLowerCase().equals("false")) return new Boolean(false);
                return null;
            }
        });
        // Accepts any input and never returns null, so the loop in parseObject always ends with
        // some parser.
        list.add(new parse () {
            public Comparable run(String str) {
                return str;
            }
        });
        return list;
    }
    /**
     * Maps column position to the parser that last succeeded there. It is per instance, and each
     * static entry point builds a new CsvReader, so nothing carries over between inputs.
     */
    protected Map<Integer, parse> parseMap = new HashMap<Integer, parse>();
    
    

    /* just checks that a string is indeed numeric */
    private static boolean isNumeric(String str) {
        // Allows digits, '.', 'e'/'E' anywhere and '-' only at index 0. An empty string passes,
        // and so does "1.2.3", but both then fail Long and Double parsing.
        for(int i = 0; i < str.length(); i++)
            if(!Character.isDigit(str.charAt(i)) && str.charAt(i) != '.' && str.charAt(i) != 'E' && str.charAt(i) != 'e' && (i != 0 || str.charAt(i) != '-'))
                return false;
        return true;
    }


    /**
     *  an object could be any of the many CSV Numeric formats, a date, true/false(boolen), or a string
     *  this method attempts to be efficient by reusing previously found parsers when providing a parser index
     */
    public Comparable parseObject(Integer colIdx, String str) {
        // The cached parser goes first. If it fails, all parsers are retried and the winner replaces
        // the cache entry, so one column can yield mixed types. A blank cell comes back as "" and
        // leaves the cache entry as it was.
        if (parseMap.containsKey(colIdx)) {
            Comparable r = parseMap.get(colIdx).run(str);
            if (r != null) return r;
        }
        for(parse p : parsers) {
            Comparable r = p.run(str);
            if (r != null) {
                if (!str.isEmpty()) parseMap.put(colIdx, p);
                return r;
            }
        }
        return str;
    }


    /**
     * main entry point - parses a CSV into a Datavore
     */
    public Datavore parseInternal(File csv) {
        Datavore dv = new Datavore();
        try (Reader in = new FileReader(csv)) {
            // The first record is taken as the header row. Data rows may differ in size from it,
            // because objects is sized per row.
            Iterable<CSVRecord> records = CSVFormat.EXCEL.parse(in);
            int row_num = 0;
            String[] headers = null;
            for (CSVRecord row : records) {
                if(row_num == 0) {
                    headers = new String[row.size()];
                    for(int i = 0; i < headers.length; i++) {
                        headers[i] = row.get(i);
                    }
                } else {
                    Comparable[] objects = new Comparable[row.size()];
                    for(int i = 0; i < objects.length; i++) {
                        objects[i] = parseObject(i, row.get(i));
                    }
                    dv.add(headers, objects);
                }
                row_num++;
            }
            // A count of 1 means only the header row was read.
            if (row_num == 1) {
                // had headers but no data
                dv.setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(headers);
            }
        } catch(Exception e) {
            // Any exception is printed, and the rows added so far are still returned.
            e.printStackTrace();
        }
        return dv;
    }
    
    /**
     * main entry point - parses a String rather than a file.
     */
    private Datavore parseStringInternal(String csv) {
        Datavore dv = new Datavore();
        // Quotes are stripped and fields split on plain commas, so a quoted value containing a
        // comma adds a column, and that row is then skipped at the length check.
        csv = csv.replaceAll("\"", "");
        String[] lines = csv.split("\n");
        // "".split("\n") gives one empty line and takes the headers-only branch. Only input made
        // of nothing but newlines gets here.
        if (lines.length <= 0) {
            System.out.println("Warn: csv is empty");
            return dv;
        }
        int row_num = 0;
        String[] headers = lines[0].split(",");
        if (lines.length == 1) {
            System.out.println("Warn: csv only contains headers");
            dv.setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(headers);
            return dv;
        }
        for(int idx = 1; idx < lines.length; idx++) {
            String[] row = lines[idx].split(",");
            Comparable[] objects = new Comparable[row.length];
            // Rows whose field count differs from the header are skipped with a warning. row_num
            // counts data rows from 0.
            if(headers.length == row.length) {
                for(int i = 0; i < row.length; i++) {
                    objects[i] = parseObject(i, row[i]);
                }
                dv.add(headers, objects);
            } else {
                System.out.println("Warn: headers.length ("+headers.length+") != row.length("+row.length+") - row=" + row_num);
            }
            row_num++;
        }
        return dv;
    }

    /**
        parses only the selected subset of columns out of the csv data
     */
    private Datavore parseSelectInternal(File csv, String selectCsv) {
        Datavore dv = new Datavore();

        // selectIdx lookups column name to index; a name not in the header row keeps -1 and is left out
        String[] selectArray = selectCsv.split(",");
        HashMap<String, Integer> selectIdx = new HashMap<String, Integer>();
        for(String sel : selectArray) selectIdx.put(sel, -1);

        try (Reader in = new FileReader(csv)) {
            Iterable<CSVRecord> records = CSVFormat.EXCEL.parse(in);
            int row_num = 0;
            String[] headers = null;
            for (CSVRecord row : records) {
                if(row_num == 0) {
                    // first-row detection to place the selectIdx
                    headers = new String[row.size()];
                    for(int i = 0; i < headers.length; i++) {
                        if(selectIdx.containsKey(row.get(i)))
                            selectIdx.put(row.get(i), i);
                    }
                    List<String> found = new ArrayList<String>();
                    for(String sel : selectArray) if(selectIdx.get(sel) >= 0) found.add(sel);
                    selectArray = found.toArray(new String[found.size()]);
                } else {
                    Comparable[] objects = new Comparable[selectArray.length];
                    for(int i = 0; i < selectArray.length; i++) {
                        // for each column that has to be parsed
                        //    get its index 
                        int idx = selectIdx.get(selectArray[i]);
                        // read that column out of this row and parse it into an object
                        objects[i] = parseObject(i, row.get(idx));
                    }
                    // Output columns follow the order given in selectCsv, not the file order.
                    dv.add(selectArray, objects);
                }
                row_num++;
            }
            if (row_num == 1) {
                System.out.println("Warn: csv only contains headers");
                dv.setColumnsOnly_Dangerous_OnlyUseWhenTableIsDoesntContainData(selectArray);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return dv;
    }

    /**
     * A fresh reader per call, so the parser cache starts empty.
     */
    public static Datavore parseString(String csv) {
        return new CsvReader().parseStringInternal(csv);
    }

    public static Datavore parse(File file) {
        return new CsvReader().parseInternal(file);
    }

    public static Datavore parse(String file) {
        return new CsvReader().parseInternal(new File(file));
    }

    public static Datavore parseSelect(File file, String selectCsv) {
        return new CsvReader().parseSelectInternal(file, selectCsv);
    }

    public static Datavore parseSelect(String file, String selectCsv) {
        return new CsvReader().parseSelectInternal(new File(file), selectCsv);
    }
}
