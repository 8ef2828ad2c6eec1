/*
 * STAND-IN (part of the stand-in REST server, see StandInServer): computes the result table of a
 * viewlet's stored statement over the stored item rows, for each request. Order: date window from
 * dateFilter on the item type's date field, variables, modifiers, filter, group/bucket/aggregate,
 * sort, limit, range.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the data file's schema and item rows once, in the constructor. Each call to table then
 * filters, groups, sorts and pages copies of those rows without changing them. fieldValues lists
 * the distinct values of a field that hold a search term.
 */
final class Evaluator {

    /**
     * One requested column: a field name, an optional aggregate function and an optional alias.
     */
    record Field(String name, String fn, String alias) {
        /**
         * The output column key: the alias if set, else e.g. fn Sum on field Duration gives
         * "Sum(Duration)", else the bare name. Modifiers, group columns and aggregates are matched
         * against this key.
         */
        String column() { return alias != null ? alias : fn != null ? fn + "(" + name + ")" : name; }
        /**
         * NumberOf counts rows without any fn, so it switches the table to the grouped path just
         * as a function does.
         */
        boolean aggregate() { return fn != null || name.equals("NumberOf"); }
    }

    /**
     * One filter test; value is already a Java value from literal, and invert negates whatever
     * matches computes.
     */
    record Cond(String field, String op, Object value, boolean invert) {}

    /**
     * bucket is null or JSON null for plain grouping, else a bucket spec read by timeBuckets or
     * groupValue.
     */
    record Group(String field, JsonNode bucket) {}

    record Sort(String column, boolean descending) {}

    private final JsonNode data;
    /**
     * Item type to field name to type name, in the data file's field order.
     */
    private final Map<String, Map<String, String>> schema = new HashMap<>();
    /** repository -> item type -> rows, with every timestamp moved so that the data file's anchor is now. */
    private final Map<String, Map<String, List<Map<String, Object>>>> items = new HashMap<>();

    /**
     * Expects the keys schema, anchor and items in data; each item field is converted to the Java
     * type its schema entry names.
     */
    Evaluator(JsonNode data) {
        this.data = data;
        data.get("schema").fields().forEachRemaining(t -> {
            Map<String, String> fields = new LinkedHashMap<>();
            t.getValue().fields().forEachRemaining(f -> fields.put(f.getKey(), f.getValue().asText()));
            schema.put(t.getKey(), fields);
        });
        // How far every TIMESTAMP is moved: now in µs minus the anchor. For example, anchor 1000
        // and now 5000 add 4000 to every stamp, so a row stamped at the anchor reads as load time.
        long shift = nowMicros() - data.get("anchor").asLong();
        data.get("items").fields().forEachRemaining(repo -> {
            Map<String, List<Map<String, Object>>> byType = new HashMap<>();
            repo.getValue().fields().forEachRemaining(type -> {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (JsonNode item : type.getValue()) {
                    Map<String, Object> row = new HashMap<>();
                    item.fields().forEachRemaining(f -> {
                        Object v = value(f.getValue(), schema.get(type.getKey()).get(f.getKey()));
                        // Only non-null TIMESTAMP values are shifted; TIMEINTERVAL values are
                        // durations and stay as read.
                        row.put(f.getKey(), "TIMESTAMP".equals(schema.get(type.getKey()).get(f.getKey())) && v != null
                                ? (Long) v + shift : v);
                    });
                    rows.add(row);
                }
                byType.put(type.getKey(), rows);
            });
            items.put(repo.getKey(), byType);
        });
    }

    /**
     * Epoch microseconds at millisecond resolution; stored stamps and window bounds all use this
     * unit.
     */
    static long nowMicros() {
        return System.currentTimeMillis() * 1000L;
    }

    /**
     * Long for INTEGER, TIMESTAMP and TIMEINTERVAL, Double for DECIMAL, Boolean for BOOLEAN, text
     * for anything else. A null type reads as STRING.
     */
    private static Object value(JsonNode v, String type) {
        if (v == null || v.isNull()) return null;
        switch (type == null ? "STRING" : type) {
            case "INTEGER": case "TIMESTAMP": case "TIMEINTERVAL": return v.asLong();
            case "DECIMAL": return v.asDouble();
            case "BOOLEAN": return v.asBoolean();
            default: return v.asText();
        }
    }

    /**
     * Null when the item type or field is not in the schema; most callers then fall back to
     * STRING.
     */
    private String typeOf(String itemType, String field) {
        return schema.getOrDefault(itemType, Map.of()).get(field);
    }

    /**
     * The stamp each item type's date window is tested on; any type not listed uses UpdateTime.
     */
    static String dateField(String itemType) {
        switch (itemType) {
            case "Event": case "Activity": return "StartTime";
            case "Log": return "ReportTime";
            case "Snapshot": return "SnapshotTime";
            default: return "UpdateTime";
        }
    }

    /**
     * Distinct non-null values whose text contains term, ignoring case in the root locale, in
     * sorted text order. An empty term matches every value, and an unknown repository or type
     * gives an empty list.
     */
    List<String> fieldValues(String repo, String itemType, String field, String term) {
        Set<String> values = new TreeSet<>();
        for (Map<String, Object> row : items.getOrDefault(repo, Map.of()).getOrDefault(itemType, List.of())) {
            Object v = row.get(field);
            if (v != null && v.toString().toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))) values.add(v.toString());
        }
        return new ArrayList<>(values);
    }

    // ---- date window ---------------------------------------------------------------------------

    private static final Pattern RANGE = Pattern.compile("'(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2})'\\s+to\\s+'(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2})'", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a whole filter such as "Last 3 days" in any case: limit word, optional count, and a
     * unit with an optional plural s.
     */
    private static final Pattern CUSTOM = Pattern.compile("(This|Earliest|Last|Latest)\\s+(?:(\\d+)\\s+)?(minute|hour|day|week|month|year)s?", Pattern.CASE_INSENSITIVE);
    /**
     * Named filters are rewritten into the custom form before matching; keys are lower case.
     */
    private static final Map<String, String> PREDEFINED = Map.of("today", "This Day", "yesterday", "Last Day");
    /**
     * Minute-precision format used by the quoted-range filter.
     */
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Group 3 of CUSTOM never holds the plural s, so "day" becomes DAYS.
     */
    private static ChronoUnit unit(String name) {
        return ChronoUnit.valueOf(name.toUpperCase(Locale.ROOT) + "S");
    }

    /**
     * Start of the unit holding t, in t's zone. Weeks begin on Monday, and any unit not listed
     * falls to the year start. atStartOfDay gives the day's first valid instant even on a day that
     * starts inside a gap.
     */
    static ZonedDateTime startOf(ZonedDateTime t, ChronoUnit unit) {
        switch (unit) {
            case MINUTES: case HOURS: return t.truncatedTo(unit);
            case DAYS: return t.toLocalDate().atStartOfDay(t.getZone());
            case WEEKS: return t.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(t.getZone());
            case MONTHS: return t.toLocalDate().withDayOfMonth(1).atStartOfDay(t.getZone());
            default: return t.toLocalDate().withDayOfYear(1).atStartOfDay(t.getZone());
        }
    }

    /**
     * Epoch microseconds; nanoseconds below a microsecond are dropped.
     */
    private static long micros(ZonedDateTime t) {
        return t.toInstant().getEpochSecond() * 1_000_000L + t.getNano() / 1000;
    }

    /**
     * Inverse of micros. floorDiv and floorMod keep negative values right: -1 µs becomes second -1
     * plus 999999000 ns.
     */
    private static ZonedDateTime time(long micros, ZoneId zone) {
        return Instant.ofEpochSecond(Math.floorDiv(micros, 1_000_000L), Math.floorMod(micros, 1_000_000L) * 1000).atZone(zone);
    }

    /** [from, to) in µs for a date filter: predefined, custom "<Limit> [n] <Unit>", or a quoted range. */
    long[] window(String filter, ZoneId zone, List<Map<String, Object>> rows, String dateField) {
        // A null or blank filter means the rolling last month up to now.
        String f = filter == null || filter.isBlank() ? "Latest Month" : filter.trim();
        Matcher range = RANGE.matcher(f);
        // The quoted range is read in the request zone. One minute is added to the end so that
        // minute is included: an end of 10:30 gives an exclusive bound of 10:31.
        if (range.matches())
            return new long[] { micros(LocalDateTime.parse(range.group(1), MINUTES).atZone(zone)),
                    micros(LocalDateTime.parse(range.group(2), MINUTES).atZone(zone).plusMinutes(1)) };
        // today and yesterday become This Day and Last Day. Any other text must match CUSTOM as a
        // whole, or the request fails with 400.
        Matcher m = CUSTOM.matcher(PREDEFINED.getOrDefault(f.toLowerCase(Locale.ROOT), f));
        if (!m.matches()) throw new StandInServer.HttpError(400, "unknown date filter: " + filter);
        ChronoUnit unit = unit(m.group(3));
        // The count defaults to 1 when omitted.
        long n = m.group(2) == null ? 1 : Long.parseLong(m.group(2));
        ZonedDateTime now = time(nowMicros(), zone);
        switch (m.group(1).toLowerCase(Locale.ROOT)) {
            // From the start of the current unit up to and including now; the +1 turns the
            // exclusive bound into one that covers now.
            case "this": return new long[] { micros(startOf(now, unit)), micros(now) + 1 };
            // The n whole units before the current one. Last 2 weeks on a Wednesday spans from the
            // Monday two weeks back to this Monday's start.
            case "last": return new long[] { micros(startOf(now, unit).minus(n, unit)), micros(startOf(now, unit)) };
            // A rolling span of n units ending now.
            case "latest": return new long[] { micros(now.minus(n, unit)), micros(now) + 1 };
            default:
                // Earliest: from the earliest date stamp among all the type's rows, not only the
                // windowed ones, then n units forward. With no stamped rows it starts at now.
                long earliest = rows.stream().map(r -> (Long) r.get(dateField)).filter(v -> v != null).min(Long::compare).orElse(micros(now));
                return new long[] { earliest, micros(time(earliest, zone).plus(n, unit)) };
        }
    }

    // ---- the table -----------------------------------------------------------------------------

    ObjectNode table(String repo, JsonNode viewlet, String dateFilter, ZoneId zone, JsonNode modifiers, JsonNode variables) {
        // The statement supplies item type, fields, where, groupBy, sort and limit; the request's
        // variables and modifiers are applied on top below.
        JsonNode s = viewlet.get("statement");
        String itemType = s.get("itemType").asText();
        String dateField = dateField(itemType);
        // An unknown repository or type gives no rows, but the table still gets its headers.
        List<Map<String, Object>> source = items.getOrDefault(repo, Map.of()).getOrDefault(itemType, List.of());
        // The window is computed before anything else, so a bad date filter fails with 400 before
        // the statement is read further.
        long[] window = window(dateFilter, zone, source, dateField);

        List<Field> fields = new ArrayList<>();
        for (JsonNode f : s.path("fields"))
            fields.add(new Field(f.get("field").asText(), f.hasNonNull("fn") ? f.get("fn").asText() : null,
                    f.hasNonNull("alias") ? f.get("alias").asText() : null));
        List<Cond> where = new ArrayList<>();
        Map<String, JsonNode> bound = new HashMap<>();
        // Bound values are keyed by variableString; a later duplicate overwrites an earlier one.
        if (variables != null) for (JsonNode v : variables) bound.put(v.get("variableString").asText(), v.get("value"));
        for (JsonNode w : s.path("where")) {
            JsonNode value = w.get("value");
            String op = w.get("op").asText();
            // A condition whose value is a variable takes the bound value instead.
            if (Statements.isVariable(value)) {
                value = bound.get(value.asText());
                // The condition is skipped when its variable is unbound, null, empty text or an
                // empty array.
                if (value == null || value.isNull() || value.asText().isEmpty() && !value.isArray() || value.isArray() && value.size() == 0)
                    continue;                                   // an unbound variable drops its condition
                // An array value turns the test into In, whatever operator the statement gave.
                if (value.isArray()) op = "In";
            }
            where.add(new Cond(w.get("field").asText(), op, literal(value), false));
        }
        List<Group> groups = new ArrayList<>();
        for (JsonNode g : s.path("groupBy")) groups.add(new Group(g.get("field").asText(), g.get("bucket")));
        List<Sort> sort = new ArrayList<>();
        // A missing descending flag reads as false, so the sort is ascending.
        for (JsonNode o : s.path("sort")) sort.add(new Sort(o.get("field").asText(), o.path("descending").asBoolean()));
        // startRow is 1-based; 1 with no cap returns every row.
        long startRow = 1, rowCount = Long.MAX_VALUE;

        if (modifiers != null) {
            JsonNode mf = modifiers.get("fields");
            if (mf != null) {
                // replace drops the statement's fields first. Listed names are then added as plain
                // fields unless a column with that key is already present.
                if (mf.path("replace").asBoolean()) fields.clear();
                for (JsonNode f : mf.path("fieldsList")) {
                    String name = f.get("name").asText();
                    if (fields.stream().noneMatch(x -> x.column().equals(name))) fields.add(new Field(name, null, null));
                }
            }
            JsonNode mw = modifiers.get("whereFilters");
            if (mw != null) {
                // Modifier filters are added after, or instead of, the statement's conditions; all
                // must hold, and each keeps its invert flag.
                if (mw.path("replace").asBoolean()) where.clear();
                for (JsonNode w : mw.path("filters"))
                    where.add(new Cond(w.get("field").asText(), w.get("operator").asText(), literal(w.get("value")), w.path("invert").asBoolean()));
            }
            JsonNode mg = modifiers.get("groupBy");
            if (mg != null) {
                if (mg.path("replace").asBoolean()) {
                    Set<String> old = new HashSet<>();
                    groups.forEach(g -> old.add(g.field()));
                    // Fields whose column key equals an old group field are removed, so the old
                    // group columns are not carried on as fields.
                    fields.removeIf(f -> old.contains(f.column()));   // the replaced group-by columns go
                    groups.clear();
                }
                // New groups take their field from groupField and their bucket spec from bucketed.
                for (JsonNode g : mg.path("fields")) groups.add(new Group(g.get("groupField").get("field").asText(), g.get("bucketed")));
            }
            JsonNode ms = modifiers.path("sort").get("sortFields");
            if (ms != null) {
                // A given sortFields list always replaces the statement's sort, even when it is
                // empty; an empty sort later gets the default order.
                sort.clear();
                for (JsonNode o : ms) sort.add(new Sort(o.get("field").asText(), o.path("descending").asBoolean()));
            }
            JsonNode r = modifiers.get("range");
            if (r != null) {
                // These replace the defaults of row 1 and no cap.
                startRow = r.get("startRow").asLong();
                rowCount = r.get("rowCount").asLong();
            }
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : source) {
            Long t = (Long) row.get(dateField);
            // Rows without a date stamp are never kept. The window is half-open, so a stamp equal
            // to window[1] is excluded.
            if (t == null || t < window[0] || t >= window[1]) continue;
            boolean keep = true;
            // All conditions must hold. Each condition's value is coerced with the schema type of
            // its field.
            for (Cond c : where) keep &= matches(row, c, typeOf(itemType, c.field()), zone);
            if (keep) rows.add(row);
        }

        List<String> columns = new ArrayList<>();
        Map<String, String> types = new LinkedHashMap<>();
        List<Map<String, Object>> out = new ArrayList<>();
        // Any group, or any field with a function or NumberOf, selects the grouped path.
        boolean aggregate = !groups.isEmpty() || fields.stream().anyMatch(Field::aggregate);
        if (!aggregate) {
            for (Field f : fields) {
                columns.add(f.column());
                // Plain path: each field is a column typed from the schema, or STRING when the
                // schema lacks it.
                types.put(f.column(), typeOf(itemType, f.name()) == null ? "STRING" : typeOf(itemType, f.name()));
            }
            // The default order is newest first on the date field. Sorting here runs on source
            // rows, so sort columns are looked up as row field names.
            if (sort.isEmpty()) sort.add(new Sort(dateField, true));
            rows.sort(comparator(sort));
            for (Map<String, Object> row : rows) {
                Map<String, Object> projected = new HashMap<>();
                // Only the requested column keys are copied into each output row.
                for (String c : columns) projected.put(c, row.get(c));
                out.add(projected);
            }
        } else {
            // One entry per group: its time buckets when the field is a bucketed timestamp, else
            // null.
            List<List<long[]>> buckets = new ArrayList<>();
            for (Group g : groups) {
                String type = typeOf(itemType, g.field());
                columns.add(g.field());
                List<long[]> timeBuckets = null;
                // A bucket on a TIMESTAMP field splits the window into time ranges. A SIZE bucket
                // on any other field makes fixed-width ranges. Either way the column type becomes
                // RANGE(...).
                if (g.bucket() != null && !g.bucket().isNull() && "TIMESTAMP".equals(type)) {
                    timeBuckets = timeBuckets(g.bucket(), window, zone);
                    type = "RANGE(TIMESTAMP)";
                } else if (g.bucket() != null && !g.bucket().isNull() && "SIZE".equals(g.bucket().path("type").asText())) {
                    type = "RANGE(" + type + ")";
                }
                types.put(g.field(), type == null ? "STRING" : type);
                buckets.add(timeBuckets);
            }
            List<Field> aggregates = new ArrayList<>();
            for (Field f : fields)
                if (f.aggregate() && !columns.contains(f.column())) {
                    aggregates.add(f);
                    columns.add(f.column());
                    types.put(f.column(), aggregateType(f, typeOf(itemType, f.name())));
                }
            // LinkedHashMap keeps groups in the order of their first row. Keys are lists of group
            // values, so equal Range records land in one group.
            Map<List<Object>, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                List<Object> key = new ArrayList<>();
                // A null field, or a stamp outside every time bucket, gives a null key part.
                for (int i = 0; i < groups.size(); i++) key.add(groupValue(row.get(groups.get(i).field()), groups.get(i), buckets.get(i)));
                grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            // Empty buckets are added as empty groups. NumberOf, Count and Sum then give 0 for
            // them, while Avg, Min and Max give null.
            if (groups.size() == 1 && buckets.get(0) != null)         // every time bucket of the window, zero-filled
                for (long[] b : buckets.get(0)) grouped.putIfAbsent(List.of(new Range(b[0], b[1])), new ArrayList<>());
            for (Map.Entry<List<Object>, List<Map<String, Object>>> e : grouped.entrySet()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < groups.size(); i++) row.put(groups.get(i).field(), e.getKey().get(i));
                for (Field f : aggregates) row.put(f.column(), aggregateValue(f, e.getValue(), types.get(f.column())));
                out.add(row);
            }
            // The default order is ascending on each group column in turn.
            if (sort.isEmpty()) for (Group g : groups) sort.add(new Sort(g.field(), false));
            out.sort(comparator(sort));
        }

        // Keeps the count rows ranked highest (Top) or lowest by basedOn, while they keep the
        // order sorted above.
        JsonNode limit = s.get("limit");
        if (limit != null && !limit.isNull()) {
            boolean top = limit.get("type").asText().equalsIgnoreCase("Top");
            List<Map<String, Object>> ranked = new ArrayList<>(out);
            ranked.sort(comparator(List.of(new Sort(limit.get("basedOn").asText(), top))));
            // An identity set is used because distinct output rows can be equal maps, which an
            // equals-based set would merge.
            Set<Map<String, Object>> kept = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            // A count above the row count keeps every row.
            kept.addAll(ranked.subList(0, Math.min(limit.get("count").asInt(), ranked.size())));
            out.removeIf(r -> !kept.contains(r));
        }
        // totalRowCount counts rows after the limit but before paging.
        int total = out.size();
        // Both ends are clamped into [0, total]; a startRow below 1 acts as 1, and rowCount is
        // capped to the int range. For example, startRow 11, rowCount 10 and total 15 give 0-based
        // rows 10 to 14.
        List<Map<String, Object>> page = out.subList((int) Math.min(Math.max(startRow - 1, 0), total),
                (int) Math.min(Math.max(startRow - 1, 0) + Math.min(rowCount, Integer.MAX_VALUE), total));

        ObjectNode table = StandInServer.JSON.createObjectNode();
        // Headers follow column order; labels and names both repeat the column key.
        table.putPOJO("headers", columns);
        ObjectNode labels = table.putObject("labels"), names = table.putObject("names"), typeMap = table.putObject("types");
        for (String c : columns) {
            labels.put(c, c);
            names.put(c, c);
            typeMap.put(c, types.get(c));
        }
        ArrayNode rowsJson = table.putArray("rows");
        for (Map<String, Object> row : page) {
            ObjectNode r = rowsJson.addObject();
            for (String c : columns) {
                Object v = row.get(c);
                // Ranges are written as begin/end objects and ENUM values as an object with name;
                // other values are written as they are.
                if (v == null) r.putNull(c);
                else if (v instanceof Range) r.putObject(c).put("begin", ((Range) v).begin).put("end", ((Range) v).end);
                else if ("ENUM".equals(types.get(c))) r.putObject(c).put("name", v.toString());
                else r.putPOJO(c, v);
            }
        }
        table.put("showAs", viewlet.get("showAs").asText());
        table.put("itemType", itemType);
        // The window is shown with an inclusive end, hence the minus one.
        table.put("dateFilter", window[0] + " TO " + (window[1] - 1));
        table.put("totalRowCount", total);
        return table;
    }

    /** A bucketed value: begin and inclusive end. */
    record Range(long begin, long end) implements Comparable<Range> {
        /**
         * Ranges order by begin only.
         */
        public int compareTo(Range o) { return Long.compare(begin, o.begin); }
    }

    private List<long[]> timeBuckets(JsonNode bucket, long[] window, ZoneId zone) {
        ChronoUnit unit;
        long n = 1;
        // DATE_UNIT gives a unit name and a step count; a missing count or one below 1 becomes 1.
        if ("DATE_UNIT".equals(bucket.path("type").asText())) {
            unit = unit(bucket.get("unit").asText());
            n = Math.max(1, bucket.path("value").asLong(1));
        } else {                                                    // DEFAULT: about 10 to 60 buckets in the window
            // Whole hours in the window. A 7-day window is 168 hours: above 60 but at most 1440,
            // so it gets DAYS and 7 buckets.
            long hours = (window[1] - window[0]) / 3_600_000_000L;
            unit = hours <= 60 ? ChronoUnit.HOURS : hours <= 60 * 24 ? ChronoUnit.DAYS : hours <= 60 * 24 * 7 ? ChronoUnit.WEEKS : ChronoUnit.MONTHS;
        }
        List<long[]> out = new ArrayList<>();
        // The first bucket starts at the start of the unit holding window[0], so it may begin
        // before the window. Each end is the next start minus 1 µs, and the loop stops at the
        // first start at or after window[1].
        for (ZonedDateTime b = startOf(time(window[0], zone), unit); micros(b) < window[1]; b = b.plus(n, unit))
            out.add(new long[] { micros(b), micros(b.plus(n, unit)) - 1 });
        return out;
    }

    private static Object groupValue(Object v, Group g, List<long[]> timeBuckets) {
        if (v == null) return null;
        if (timeBuckets != null) {
            long t = (Long) v;
            // Bucket ends are inclusive, matching the ends built by timeBuckets.
            for (long[] b : timeBuckets) if (t >= b[0] && t <= b[1]) return new Range(b[0], b[1]);
            return null;
        }
        if (g.bucket() != null && !g.bucket().isNull() && "SIZE".equals(g.bucket().path("type").asText())) {
            long size = g.bucket().get("value").asLong();
            // floorDiv rounds down, so size 10 and value -3 give the range -10 to -1, and 25 gives
            // 20 to 29.
            long begin = Math.floorDiv(((Number) v).longValue(), size) * size;
            return new Range(begin, begin + size - 1);
        }
        return v;
    }

    private static String aggregateType(Field f, String fieldType) {
        // NumberOf and Count are INTEGER, Avg of an INTEGER field is DECIMAL, and the other
        // functions keep the field's type.
        if (f.fn() == null || f.fn().equalsIgnoreCase("Count")) return "INTEGER";
        if (f.fn().equalsIgnoreCase("Avg") && "INTEGER".equals(fieldType)) return "DECIMAL";
        return fieldType;
    }

    private static Object aggregateValue(Field f, List<Map<String, Object>> rows, String type) {
        // NumberOf counts every row of the group, with or without values.
        if (f.fn() == null) return (long) rows.size();
        List<Number> values = new ArrayList<>();
        // Only Number values take part, so nulls and text are skipped, and Count counts only
        // those.
        for (Map<String, Object> r : rows) if (r.get(f.name()) instanceof Number) values.add((Number) r.get(f.name()));
        String fn = f.fn().toLowerCase(Locale.ROOT);
        if (fn.equals("count")) return (long) values.size();
        // With no numeric values Sum gives 0 and the other functions give null. An unknown
        // function is rejected only when values exist.
        if (values.isEmpty()) return fn.equals("sum") ? (Object) 0L : null;
        // The arithmetic runs in double. Avg of 3 and 4 on an INTEGER field is the DECIMAL 3.5,
        // while their Sum rounds back to the long 7.
        double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Number n : values) {
            sum += n.doubleValue();
            min = Math.min(min, n.doubleValue());
            max = Math.max(max, n.doubleValue());
        }
        double result;
        switch (fn) {
            case "sum": result = sum; break;
            case "avg": result = sum / values.size(); break;
            case "min": result = min; break;
            case "max": result = max; break;
            default: throw new StandInServer.HttpError(400, "unknown function " + f.fn());
        }
        return "DECIMAL".equals(type) ? (Object) result : (Object) Math.round(result);
    }

    // ---- filters -------------------------------------------------------------------------------

    /** A JSON filter value as a Java value: quotes stripped from text, arrays as lists. */
    private static Object literal(JsonNode v) {
        // Numbers keep their JSON numeric type. Text is trimmed and loses one surrounding pair of
        // single quotes, so 'abc' becomes abc.
        if (v == null || v.isNull()) return null;
        if (v.isArray()) {
            List<Object> list = new ArrayList<>();
            v.forEach(x -> list.add(literal(x)));
            return list;
        }
        if (v.isNumber()) return v.numberValue();
        String s = v.asText().trim();
        return s.length() >= 2 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * Date, hour and minute, with optional seconds, a fraction down to nanoseconds and a ±hh:mm
     * offset.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}) (\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?(?:\\s*([+-]\\d{2}:\\d{2}))?");
    /**
     * Days, then hh:mm:ss, with an optional fraction down to microseconds.
     */
    private static final Pattern INTERVAL = Pattern.compile("(\\d+) (\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,6}))?");

    private static Object coerce(Object v, String type, ZoneId zone) {
        // A number becomes a Long unless the field is DECIMAL, so 2.7 tested against an INTEGER
        // field becomes 2; null stays null.
        if (v == null || v instanceof Number && !"DECIMAL".equals(type)) return v instanceof Number ? (Object) ((Number) v).longValue() : null;
        if (v instanceof Number) return ((Number) v).doubleValue();
        String s = v.toString();
        switch (type == null ? "STRING" : type) {
            case "TIMESTAMP": {
                Matcher m = TIMESTAMP.matcher(s);
                // Text that is not in date form is read as raw epoch microseconds.
                if (!m.matches()) return Long.parseLong(s);
                // The fraction is right-padded to nine digits, so .5 becomes 500000000 ns.
                String fraction = m.group(5) == null ? "0" : (m.group(5) + "000000000").substring(0, 9);
                LocalDateTime local = LocalDateTime.parse(m.group(1) + "T" + m.group(2) + ":" + m.group(3) + ":"
                        + (m.group(4) == null ? "00" : m.group(4))).withNano(Integer.parseInt(fraction));
                // Without an offset the text is read in the request zone.
                return micros(m.group(6) == null ? local.atZone(zone) : local.atOffset(ZoneOffset.of(m.group(6))).toZonedDateTime());
            }
            case "TIMEINTERVAL": {
                Matcher m = INTERVAL.matcher(s);
                if (!m.matches()) return Long.parseLong(s);
                // For example, "1 02:03:04.5" gives ((1*24+2)*60+3)*60+4 = 93784 s, plus 500000 µs
                // from the padded fraction.
                long seconds = ((Long.parseLong(m.group(1)) * 24 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 60 + Long.parseLong(m.group(4));
                return seconds * 1_000_000L + (m.group(5) == null ? 0 : Long.parseLong((m.group(5) + "000000").substring(0, 6)));
            }
            // INTEGER text is parsed as a double first, so "3.0" reads as 3 and any fraction is
            // cut off.
            case "INTEGER": return (long) Double.parseDouble(s);
            case "DECIMAL": return Double.parseDouble(s);
            case "BOOLEAN": return Boolean.parseBoolean(s);
            default: return s;
        }
    }

    private static int compare(Object a, Object b) {
        // Nulls sort before every value.
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        // Long and Double compare by numeric value; other mixed types fall through to a text
        // comparison.
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Range && b instanceof Range) return ((Range) a).compareTo((Range) b);
        return a.toString().compareTo(b.toString());
    }

    private static List<Object> list(Object v) {
        // A list is copied. Other values are split on commas, and each part is trimmed and
        // unquoted by literal, so "'a', 'b'" gives a and b; null gives an empty list.
        if (v instanceof List) return new ArrayList<>((List<?>) v);
        List<Object> out = new ArrayList<>();
        if (v != null) for (String s : v.toString().split(",")) out.add(literal(StandInServer.JSON.getNodeFactory().textNode(s.trim())));
        return out;
    }

    private static boolean matches(Map<String, Object> row, Cond c, String type, ZoneId zone) {
        Object v = row.get(c.field());
        boolean r;
        // Spaces and case are ignored, so "Starts With" matches startswith.
        switch (c.op().replace(" ", "").toLowerCase(Locale.ROOT)) {
            case "exists": r = v != null; break;
            case "=": r = v != null && compare(v, coerce(c.value(), type, zone)) == 0; break;
            // Not-equal also keeps rows whose field is null.
            case "!=": case "<>": r = v == null || compare(v, coerce(c.value(), type, zone)) != 0; break;
            case "<": r = v != null && compare(v, coerce(c.value(), type, zone)) < 0; break;
            case "<=": r = v != null && compare(v, coerce(c.value(), type, zone)) <= 0; break;
            case ">": r = v != null && compare(v, coerce(c.value(), type, zone)) > 0; break;
            case ">=": r = v != null && compare(v, coerce(c.value(), type, zone)) >= 0; break;
            case "in": r = v != null && list(c.value()).stream().anyMatch(x -> compare(v, coerce(x, type, zone)) == 0); break;
            case "between": {
                List<Object> bounds = list(c.value());
                // Between is inclusive at both ends and reads the first two listed values as
                // bounds.
                r = v != null && compare(v, coerce(bounds.get(0), type, zone)) >= 0 && compare(v, coerce(bounds.get(1), type, zone)) <= 0;
                break;
            }
            // The text operators compare case-sensitively against the uncoerced value.
            case "startswith": r = v != null && v.toString().startsWith(String.valueOf(c.value())); break;
            case "endswith": r = v != null && v.toString().endsWith(String.valueOf(c.value())); break;
            case "contains": r = v != null && v.toString().contains(String.valueOf(c.value())); break;
            default: throw new StandInServer.HttpError(400, "unknown operator " + c.op());
        }
        // invert applies to every operator's result, exists included.
        return c.invert() ? !r : r;
    }

    private static Comparator<Map<String, Object>> comparator(List<Sort> sort) {
        // Later sorts only break ties left by earlier ones. With no sorts every pair compares
        // equal, and List.sort, being stable, keeps the input order.
        Comparator<Map<String, Object>> cmp = (a, b) -> 0;
        for (Sort s : sort) {
            Comparator<Map<String, Object>> one = (a, b) -> compare(a.get(s.column()), b.get(s.column()));
            cmp = cmp.thenComparing(s.descending() ? one.reversed() : one);
        }
        return cmp;
    }
}
