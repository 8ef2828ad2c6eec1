/*
 * STAND-IN: a small working replacement for the data-analytics REST server that the app talks to,
 * which cannot be had here. Plain Java on com.sun.net.httpserver, bound to 127.0.0.1. It serves
 * <base>/rest/... (version, repositories, dashboards, dashboard viewlets, viewlet statement, data,
 * metadata, fieldValues) from the content of standin-data.json beside it; every data and metadata
 * answer is computed from the stored item rows for the request (see Evaluator), never stored.
 * Used by the tests and by the start (README); not part of the app.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves JSON over com.sun.net.httpserver from the data file, starting in the constructor and
 * running until stop(). handle URL-decodes the non-empty path segments after base + "/rest/" and
 * the query pairs, then route dispatches on the segment list. Every route except version needs a
 * token listed under "tokens"; an unknown or missing token gives 401, and a repository missing
 * from that token's list gives 404. Answers and error messages are both written as JSON, with the
 * status taken from HttpError or 400 for any other runtime exception. The volatile cutOff value is
 * read once per request, so cutOff() can be called from another thread while requests are being
 * served.
 */
public final class StandInServer {

    static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer http;
    private final String base;
    private final JsonNode data;
    private final Evaluator evaluator;
    private volatile String cutOff;

    /** Starts the server on 127.0.0.1:port (0 = any free port), serving base + "/rest/". */
    public StandInServer(int port, String base) throws IOException {
        this.base = base;
        try (InputStream in = StandInServer.class.getResourceAsStream("standin-data.json")) {
            data = JSON.readTree(in);
        }
        evaluator = new Evaluator(data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(base + "/rest/", this::handle);
        http.start();
    }

    /** The server URL to enter in a profile, e.g. "127.0.0.1:43211/xray". */
    public String url() {
        return "127.0.0.1:" + http.getAddress().getPort() + base;
    }

    /** A token of the data file that sees every repository. */
    public String token() {
        return data.get("tokens").fieldNames().next();
    }

    /**
     * From now on a request whose path ends with the given part (e.g. "fieldValues") gets no answer:
     * its connection is dropped a moment later, after the answers asked for with it. null ends this.
     */
    public void cutOff(String lastPathPart) {
        cutOff = lastPathPart;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, "/xray");
        System.out.println("Stand-in server: " + server.url() + "  token: " + server.token());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String cut = cutOff;
        if (cut != null && exchange.getRequestURI().getRawPath().endsWith("/" + cut)) {
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                exchange.close();
            }).start();
            return;
        }
        int status = 200;
        Object body;
        try {
            String path = exchange.getRequestURI().getRawPath().substring((base + "/rest/").length());
            List<String> parts = new ArrayList<>();
            for (String p : path.split("/")) if (!p.isEmpty()) parts.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
            body = route(parts, query(exchange.getRequestURI().getRawQuery()));
        } catch (HttpError e) {
            status = e.status;
            body = e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            body = String.valueOf(e.getMessage());
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private Object route(List<String> p, Map<String, String> q) {
        if (p.equals(List.of("version"))) return data.get("serverVersion").asText();
        List<String> visible = visibleRepositories(q.get("token"));
        if (p.equals(List.of("repositories"))) {
            ArrayNode out = JSON.createArrayNode();
            for (JsonNode repo : data.get("repositories"))
                if (visible.contains(repo.get("id").asText())) {
                    ObjectNode r = repo.deepCopy();
                    r.put("isGlobal", repo.get("global").asBoolean());
                    out.add(r);
                }
            return out;
        }
        if (p.size() < 3 || !p.get(0).equals("repositories")) throw new HttpError(404, "not found");
        String repo = p.get(1);
        if (!visible.contains(repo)) throw new HttpError(404, "repository not found");
        ZoneId zone = q.get("timezone") == null ? ZoneId.of("UTC") : ZoneId.of(q.get("timezone"));

        if (p.size() == 3 && p.get(2).equals("dashboards")) {
            ArrayNode out = JSON.createArrayNode();
            for (JsonNode d : data.path("dashboards").path(repo)) {
                ObjectNode dash = JSON.createObjectNode();
                dash.put("id", d.get("id").asText());
                dash.put("name", d.get("name").asText());
                dash.set("dataRepositoryID", d.get("dataRepositoryID"));
                dash.put("viewletsCount", d.get("viewlets").size());
                out.add(dash);
            }
            return out;
        }
        if (p.size() == 5 && p.get(2).equals("dashboards") && p.get(4).equals("viewlets")) {
            JsonNode dash = null;
            for (JsonNode d : data.path("dashboards").path(repo)) if (d.get("id").asText().equals(p.get(3))) dash = d;
            if (dash == null) throw new HttpError(404, "dashboard not found");
            ArrayNode out = JSON.createArrayNode();
            for (JsonNode id : dash.get("viewlets")) out.add(viewletEntry(id.asText()));
            return out;
        }
        if (p.size() == 3 && p.get(2).equals("fieldValues"))
            return evaluator.fieldValues(repo, q.get("itemType"), q.get("fieldName"), q.getOrDefault("term", ""));
        if (p.size() == 5 && p.get(2).equals("viewlets")) {
            JsonNode viewlet = viewlet(p.get(3));
            switch (p.get(4)) {
                case "statement":
                    return statement(viewlet);
                case "data":
                case "metadata":
                    String source = q.get("dataRepositoryID") != null ? q.get("dataRepositoryID") : repo;
                    return evaluator.table(source, viewlet, q.get("dateFilter"), zone,
                            readTree(q.get("modifiers")), readTree(q.get("variables")));
                default:
                    throw new HttpError(404, "not found");
            }
        }
        throw new HttpError(404, "not found");
    }

    private List<String> visibleRepositories(String token) {
        JsonNode repos = token == null ? null : data.get("tokens").get(token);
        if (repos == null) throw new HttpError(401, "unknown token");
        List<String> out = new ArrayList<>();
        repos.forEach(r -> out.add(r.asText()));
        return out;
    }

    private JsonNode viewlet(String id) {
        JsonNode v = data.get("viewlets").get(id);
        if (v == null) throw new HttpError(404, "viewlet not found");
        return v;
    }

    private static JsonNode readTree(String json) {
        try {
            return json == null || json.isEmpty() ? null : JSON.readTree(json);
        } catch (IOException e) {
            throw new HttpError(400, "bad JSON parameter");
        }
    }

    private ObjectNode viewletEntry(String id) {
        JsonNode v = viewlet(id);
        ObjectNode out = JSON.createObjectNode();
        out.put("id", id);
        out.put("name", v.get("name").asText());
        out.put("showAs", v.get("showAs").asText());
        out.put("statementType", "Get");
        out.put("valid", true);
        out.put("itemType", v.get("statement").get("itemType").asText());
        out.put("query", Statements.query(v));
        out.set("variableStrings", v.has("variableStrings") ? v.get("variableStrings") : JSON.createArrayNode());
        out.set("settings", v.has("settings") ? v.get("settings") : JSON.createObjectNode());
        return out;
    }

    private ObjectNode statement(JsonNode v) {
        ObjectNode out = JSON.createObjectNode();
        out.put("status", "SUCCESS");
        out.set("variableStrings", v.has("variableStrings") ? v.get("variableStrings") : JSON.createArrayNode());
        out.set("parsedStatement", Statements.parsed(v, true));
        out.set("fullParsedStatement", Statements.parsed(v, false));
        return out;
    }

    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
