/*
 * STAND-IN (part of the stand-in REST server, see StandInServer): turns a viewlet's structured
 * statement of standin-data.json into the parsed-statement JSON and the query text that the app reads.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

final class Statements {

    private Statements() {}

    static boolean isVariable(JsonNode value) {
        return value != null && value.isTextual() && value.asText().startsWith("${");
    }

    static String fieldName(JsonNode f) {
        return f.has("fn") ? f.get("fn").asText() + "(" + f.get("field").asText() + ")" : f.get("field").asText();
    }

    /** The column key of a field: its alias, else its name. */
    static String column(JsonNode f) {
        return f.hasNonNull("alias") ? f.get("alias").asText() : fieldName(f);
    }

    static String condition(JsonNode w) {
        JsonNode value = w.get("value");
        String v = value == null ? "" : isVariable(value) ? value.asText() : "'" + value.asText() + "'";
        return w.get("field").asText() + " " + w.get("op").asText() + (value == null ? "" : " " + v);
    }

    static ObjectNode parsed(JsonNode viewlet, boolean objectGroupBy) {
        JsonNode s = viewlet.get("statement");
        ObjectNode out = StandInServer.JSON.createObjectNode();
        out.put("statementType", "Get");
        out.put("itemType", s.get("itemType").asText());
        ArrayNode fields = out.putArray("fields");
        for (JsonNode f : s.path("fields")) {
            ObjectNode field = fields.addObject();
            field.put("field", fieldName(f));
            field.set("alias", f.get("alias"));
            field.put("jkqlString", f.has("alias") ? fieldName(f) + " as " + column(f) : fieldName(f));
        }
        ArrayNode where = out.putArray("whereFilters");
        for (JsonNode w : s.path("where")) {
            ObjectNode filter = where.addObject();
            filter.put("field", w.get("field").asText());
            filter.put("operator", w.get("op").asText());
            filter.put("valueType", isVariable(w.get("value")) ? "Variable" : "Value");
            filter.set("value", w.get("value"));
            filter.put("jkqlString", condition(w));
        }
        ArrayNode sort = out.putArray("sortFields");
        for (JsonNode o : s.path("sort")) {
            ObjectNode entry = sort.addObject();
            ObjectNode field = entry.putObject("sortField");
            field.put("field", o.get("field").asText());
            field.putNull("alias");
            field.put("jkqlString", o.get("field").asText());
            entry.put("descending", o.path("descending").asBoolean());
        }
        ArrayNode groups = StandInServer.JSON.createArrayNode();
        for (JsonNode g : s.path("groupBy")) {
            ObjectNode entry = groups.addObject();
            ObjectNode field = entry.putObject("groupField");
            field.put("field", g.get("field").asText());
            field.putNull("alias");
            entry.set("bucketed", g.has("bucket") ? g.get("bucket") : null);
            entry.put("jkqlString", groupText(g));
        }
        if (objectGroupBy) out.putObject("groupBy").set("groupFields", groups);
        else out.set("groupBy", groups);
        JsonNode limit = s.get("limit");
        if (limit != null && !limit.isNull()) {
            ObjectNode l = out.putObject("limitExpr");
            l.put("limitType", limit.get("type").asText());
            l.put("limitCount", limit.get("count").asInt());
            l.putArray("basedOnFields").addObject().put("jkqlString", limit.get("basedOn").asText());
            l.put("jkqlString", limit.get("type").asText() + " " + limit.get("count").asInt());
        }
        out.put("showAs", viewlet.get("showAs").asText());
        return out;
    }

    private static String groupText(JsonNode g) {
        JsonNode b = g.get("bucket");
        if (b == null) return g.get("field").asText();
        return g.get("field").asText() + " BUCKETED BY " + b.get("value").asInt() + " " + b.get("unit").asText();
    }

    /** The statement as query text, in the form the app rebuilds from the parsed statement. */
    static String query(JsonNode viewlet) {
        JsonNode s = viewlet.get("statement");
        StringBuilder q = new StringBuilder("Get ");
        JsonNode limit = s.get("limit");
        if (limit != null && !limit.isNull()) q.append(limit.get("type").asText()).append(' ').append(limit.get("count").asInt()).append(' ');
        List<String> groupFields = new ArrayList<>();
        for (JsonNode g : s.path("groupBy")) groupFields.add(g.get("field").asText());
        List<String> fields = new ArrayList<>();
        boolean count = false;
        for (JsonNode f : s.path("fields")) {
            if (fieldName(f).equals("NumberOf")) count = true;
            else if (!groupFields.contains(fieldName(f))) fields.add(f.has("alias") ? fieldName(f) + " as " + column(f) : fieldName(f));
        }
        q.append(count ? "Number Of " : "").append(s.get("itemType").asText());
        if (!fields.isEmpty()) q.append(" Fields ").append(String.join(", ", fields));
        List<String> where = new ArrayList<>();
        for (JsonNode w : s.path("where")) where.add(condition(w));
        if (!where.isEmpty()) q.append(" Where ").append(String.join(" and ", where));
        List<String> groups = new ArrayList<>();
        for (JsonNode g : s.path("groupBy")) groups.add(groupText(g));
        if (!groups.isEmpty()) q.append(" Group By ").append(String.join(", ", groups));
        List<String> sort = new ArrayList<>();
        for (JsonNode o : s.path("sort")) sort.add(o.get("field").asText() + (o.path("descending").asBoolean() ? " desc" : " asc"));
        if (!sort.isEmpty()) q.append(" Sort By ").append(String.join(", ", sort));
        return q.append(" show as ").append(viewlet.get("showAs").asText()).toString();
    }
}
