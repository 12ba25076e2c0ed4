/*
 * Stand-in for the Brisavio service, for tests, the example and local runs. Its token endpoint is a
 * plain stand-in of the sign-in service; its entity API is a small working replacement that finds,
 * sorts, selects and counts the entities of a JSON data file. Arguments: port (default 8089) and
 * data file (default stubs/entities.json).
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves two contexts on a local HttpServer: respond runs the token or api handler with the
 * decoded query parameters and writes its JSON answer with code 200, or turns a thrown Status into
 * a {"status": code} body sent with that code. Tokens issued by token are kept in accessTokens
 * with their expiry in milliseconds, and in refreshTokens, from which a refresh token is removed
 * when it is used; api checks the bearer token against that map before it reads the tenant path.
 * Collection requests are filtered by parse, counted for _total, sorted by the first value of the
 * sort path, paged by offset and max, and cut down by select.
 */
public class BrisavioStub {

    static final Pattern CALL = Pattern.compile("(equals|contains)\\(([\\w.]+),'([^']*)'\\)");

    final ObjectMapper mapper = new ObjectMapper();
    final JsonNode data;
    final HttpServer server;
    // Requests are handled one at a time, on the server's own thread.
    final Map<String, Long> accessTokens = new HashMap<>();
    final Set<String> refreshTokens = new HashSet<>();

    public BrisavioStub(int port, String dataFile) throws IOException {
        data = mapper.readTree(new File(dataFile));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oauth/token", ex -> respond(ex, this::token));
        server.createContext("/api/", ex -> respond(ex, this::api));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BrisavioStub stub = new BrisavioStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : "stubs/entities.json");
        System.out.println("Brisavio stand-in on http://localhost:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    interface Handler {
        JsonNode handle(HttpExchange ex, Map<String, String> query) throws Status;
    }

    static class Status extends Exception {
        final int code;

        Status(int code) {
            this.code = code;
        }
    }

    void respond(HttpExchange ex, Handler handler) throws IOException {
        int code = 200;
        JsonNode body;
        try {
            body = handler.handle(ex, query(ex));
        } catch (Status s) {
            code = s.code;
            body = mapper.createObjectNode().put("status", code);
        }
        byte[] bytes = mapper.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        return query;
    }

    static String decode(String s) {
        // A "+" is left as it is by the client, so it is not read as a space.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    JsonNode token(HttpExchange ex, Map<String, String> query) throws Status {
        String client = data.path("clientId").asText() + ":" + data.path("clientSecret").asText();
        String basic = "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization")))
            throw new Status(401);
        boolean granted = switch (query.getOrDefault("grant_type", "")) {
            case "password" -> data.path("username").asText().equals(query.get("username"))
                    && data.path("password").asText().equals(query.get("password"));
            case "refresh_token" -> refreshTokens.remove(query.get("refresh_token"));
            default -> false;
        };
        if (!granted)
            throw new Status(401);
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        long lifetime = data.path("tokenLifetime").asLong();
        accessTokens.put(access, System.currentTimeMillis() + lifetime * 1000);
        refreshTokens.add(refresh);
        return mapper.createObjectNode().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "bearer").put("expires_in", lifetime);
    }

    JsonNode api(HttpExchange ex, Map<String, String> query) throws Status {
        String authorization = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Long expiry = accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (expiry == null || expiry < System.currentTimeMillis())
            throw new Status(401);
        // "", "api", tenant, "entities", and an id or "_total"
        String[] path = ex.getRequestURI().getPath().split("/");
        if (path.length < 4 || path.length > 5 || !path[2].equals(data.path("tenant").asText())
                || !path[3].equals("entities"))
            throw new Status(404);
        String select = query.get("select");
        if (path.length == 5 && !path[4].equals("_total")) {
            for (JsonNode entity : data.path("entities"))
                if (entity.path("uri").asText().equals("entities/" + path[4]))
                    return select(entity, select);
            throw new Status(404);
        }
        Predicate<JsonNode> filter = entity -> true;
        if (query.containsKey("filter")) {
            int[] at = {0};
            filter = parse(query.get("filter"), at);
            if (at[0] != query.get("filter").length())
                throw new Status(400);
        }
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode entity : data.path("entities"))
            if (filter.test(entity))
                found.add(entity);
        if (path.length == 5)
            return mapper.createObjectNode().put("total", found.size());
        String sort = query.get("sort");
        if (sort != null)
            found.sort(Comparator.comparing(entity -> values(entity, sort).stream().findFirst().orElse("")));
        ArrayNode page = mapper.createArrayNode();
        found.stream().skip(Long.parseLong(query.getOrDefault("offset", "0")))
                .limit(Long.parseLong(query.getOrDefault("max", "100")))
                .forEach(entity -> page.add(select(entity, select)));
        return page;
    }

    /**
     * Reads what Filter writes, from at[0] on, and moves at[0] past it: "(A and B)",
     * "equals(path,'v')" or "contains(path,'*v*')".
     */
    static Predicate<JsonNode> parse(String filter, int[] at) throws Status {
        if (filter.startsWith("(", at[0])) {
            at[0]++;
            Predicate<JsonNode> first = parse(filter, at);
            expect(filter, at, " and ");
            Predicate<JsonNode> second = parse(filter, at);
            expect(filter, at, ")");
            return first.and(second);
        }
        Matcher m = CALL.matcher(filter).region(at[0], filter.length());
        if (!m.lookingAt())
            throw new Status(400);
        at[0] = m.end();
        String path = m.group(2), value = m.group(3);
        if (m.group(1).equals("equals"))
            return entity -> values(entity, path).contains(value);
        Pattern pattern = Pattern.compile(Stream.of(value.split("\\*", -1)).map(Pattern::quote)
                .collect(Collectors.joining(".*")), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        return entity -> values(entity, path).stream().anyMatch(v -> pattern.matcher(v).matches());
    }

    static void expect(String filter, int[] at, String token) throws Status {
        if (!filter.startsWith(token, at[0]))
            throw new Status(400);
        at[0] += token.length();
    }

    /**
     * "uri" or "type", or "attributes.Name": every value of that simple attribute.
     */
    static List<String> values(JsonNode entity, String path) {
        if (path.startsWith("attributes."))
            return entity.path("attributes").path(path.substring("attributes.".length())).findValuesAsText("value");
        return List.of(entity.path(path).asText());
    }

    JsonNode select(JsonNode entity, String select) {
        if (select == null)
            return entity;
        ObjectNode selected = mapper.createObjectNode();
        for (String path : select.split(",")) {
            if (path.startsWith("attributes.")) {
                String name = path.substring("attributes.".length());
                selected.withObjectProperty("attributes").set(name, entity.path("attributes").get(name));
            } else
                selected.set(path, entity.get(path));
        }
        return selected;
    }
}
