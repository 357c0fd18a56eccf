/*
 * Stand-in for the logging service's metadata service, which can't be had here: a small HTTP server on
 * loopback that keeps what it is sent in memory and answers the requests of the metadata clients
 * (cern.nxcals.service.client.providers.feign) at the paths of cern.nxcals.common.web.Endpoints.
 */
package cern.nxcals.service.stub;

import cern.nxcals.common.web.Endpoints;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The metadata service's part, and no more: variables registered and found, entities found or created,
 * found back, updated and extended, their resources, and whether a folder should be compacted.
 */
public class MetadataServiceStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, ObjectNode> variables = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> entities = new LinkedHashMap<>();
    private final Map<String, ObjectNode> partitions = new HashMap<>();
    private final Map<String, ObjectNode> schemas = new HashMap<>();

    private MetadataServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the service on that loopback port, 0 for a free one.
     */
    public static MetadataServiceStandIn start(int port) throws IOException {
        return new MetadataServiceStandIn(port);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonNode answer;
            synchronized (this) {
                answer = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), body);
            }
            byte[] bytes = MAPPER.writeValueAsBytes(answer == null ? NullNode.getInstance() : answer);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            byte[] bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(e instanceof IllegalArgumentException ? 400 : 500, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private JsonNode answer(String request, Map<String, List<String>> q, String body) throws IOException {
        switch (request) {
            case "PUT " + Endpoints.VARIABLE_REGISTER_OR_UPDATE:
                ObjectNode variable = (ObjectNode) MAPPER.readTree(body);
                variables.put(variable.path("variableName").asText(), variable);
                return variable;
            case "GET " + Endpoints.VARIABLES:
                if (q.containsKey("startTime")) {
                    return variableInWindow(variables.get(one(q, "name")), number(q, "startTime"),
                            number(q, "endTime"));
                } else if (q.containsKey("name")) {
                    return variables.get(one(q, "name"));
                } else if (q.containsKey("nameExpression")) {
                    return like(variables.values().stream(), "variableName", one(q, "nameExpression"));
                }
                return like(variables.values().stream(), "description", one(q, "descriptionExpression"));
            case "POST " + Endpoints.ENTITIES:
                return entityInWindow(findEntity(number(q, "systemId"), MAPPER.readTree(body)), q);
            case "PUT " + Endpoints.ENTITIES:
                return q.containsKey("entityId") ? withSchema(entity(number(q, "entityId")), body)
                        : findOrCreate(number(q, "systemId"), number(q, "recordTimestamp"), MAPPER.readTree(body));
            case "GET " + Endpoints.ENTITIES:
                if (q.containsKey("ids")) {
                    return MAPPER.valueToTree(q.get("ids").stream().map(id -> entities.get(Long.valueOf(id)))
                            .collect(Collectors.toList()));
                } else if (q.containsKey("entityId")) {
                    return entityInWindow(entity(number(q, "entityId")), q);
                }
                Pattern pattern = likePattern(one(q, "keyValuesExpression"));
                return MAPPER.valueToTree(entities.values().stream()
                        .filter(e -> pattern.matcher(keyValuesText(e)).matches()).collect(Collectors.toList()));
            case "PUT " + Endpoints.ENTITY_UPDATE:
                ArrayNode updated = MAPPER.createArrayNode();
                for (JsonNode sent : MAPPER.readTree(body)) {
                    ObjectNode stored = entity(sent.path("id").asLong());
                    stored.set("entityKeyValues", sent.get("entityKeyValues"));
                    updated.add(stored);
                }
                return updated;
            case "PUT " + Endpoints.ENTITY_EXTEND_FIRST_HISTORY:
                ObjectNode extended = withSchema(entity(number(q, "entityId")), body);
                extended.put("firstHistoryStamp", Math.min(number(q, "from"), extended.path("firstHistoryStamp")
                        .asLong(Long.MAX_VALUE)));
                return extended;
            case "POST " + Endpoints.RESOURCES:
                return resources(entityInWindow(findEntity(number(q, "systemId"), MAPPER.readTree(body)), q));
            case "GET " + Endpoints.RESOURCES:
                return resources(entityInWindow(entity(number(q, "entityId")), q));
            case "POST " + Endpoints.COMPACTION_SHOULD_COMPACT:
                return MAPPER.valueToTree(dataFileCount(Paths.get(body.trim())) > 1);
            default:
                if (request.startsWith("GET " + Endpoints.ENTITIES + "/")) {
                    return entities.get(Long.valueOf(request.substring(request.lastIndexOf('/') + 1)));
                }
                throw new IllegalArgumentException("No such request: " + request);
        }
    }

    private ObjectNode findOrCreate(long systemId, long recordTimestamp, JsonNode request) {
        ObjectNode entity = findEntity(systemId, request.get("entityKeyValues"));
        if (entity == null) {
            entity = MAPPER.createObjectNode();
            entity.put("id", ids.incrementAndGet());
            entity.put("systemId", systemId);
            entity.set("entityKeyValues", request.get("entityKeyValues"));
            entity.set("partitionData", partitions.computeIfAbsent(systemId + ":" + request.get("partitionKeyValues"),
                    key -> MAPPER.createObjectNode().put("id", ids.incrementAndGet())
                            .set("keyValues", request.get("partitionKeyValues"))));
            entity.put("firstHistoryStamp", recordTimestamp);
            entities.put(entity.get("id").asLong(), entity);
        }
        return withSchema(entity, request.path("schema").asText());
    }

    private ObjectNode withSchema(ObjectNode entity, String schema) {
        entity.set("schemaData", schemas.computeIfAbsent(schema,
                key -> MAPPER.createObjectNode().put("id", ids.incrementAndGet()).put("schemaJson", schema)));
        return entity;
    }

    private ObjectNode findEntity(long systemId, JsonNode keyValues) {
        return entities.values().stream()
                .filter(e -> e.get("systemId").asLong() == systemId && e.get("entityKeyValues").equals(keyValues))
                .findFirst().orElse(null);
    }

    private ObjectNode entity(long id) {
        ObjectNode entity = entities.get(id);
        if (entity == null) {
            throw new IllegalArgumentException("No entity with id " + id);
        }
        return entity;
    }

    /**
     * @return the entity if its history has started by the window's end
     */
    private static ObjectNode entityInWindow(ObjectNode entity, Map<String, List<String>> q) {
        boolean inWindow = entity != null
                && (!q.containsKey("endTime") || entity.path("firstHistoryStamp").asLong() <= number(q, "endTime"));
        return inWindow ? entity : null;
    }

    /**
     * @return the variable with only the configs valid in the window, null if there are none
     */
    private static ObjectNode variableInWindow(ObjectNode variable, long startTime, long endTime) {
        if (variable == null) {
            return null;
        }
        ArrayNode configs = MAPPER.createArrayNode();
        for (JsonNode config : variable.path("variableConfigData")) {
            JsonNode from = config.get("validFromStamp");
            JsonNode to = config.get("validToStamp");
            if ((from == null || from.isNull() || from.asLong() <= endTime)
                    && (to == null || to.isNull() || to.asLong() > startTime)) {
                configs.add(config);
            }
        }
        return configs.isEmpty() ? null : variable.deepCopy().set("variableConfigData", configs);
    }

    private static ArrayNode resources(ObjectNode entity) {
        ArrayNode resources = MAPPER.createArrayNode();
        if (entity != null) {
            ObjectNode resource = resources.addObject();
            resource.put("id", entity.get("id").asLong());
            resource.put("entityKeyValues", keyValuesText(entity));
            resource.set("partitionData", entity.get("partitionData"));
            resource.set("schemaData", entity.get("schemaData"));
            resource.putObject("resourcesData").putArray("hdfsPaths").add("/data/" + entity.get("systemId")
                    + "/" + entity.at("/partitionData/id") + "/" + entity.at("/schemaData/id"));
        }
        return resources;
    }

    private static long dataFileCount(Path folder) {
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile).filter(f -> !f.getFileName().toString().startsWith("."))
                    .filter(f -> !f.getFileName().toString().startsWith("_")).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String keyValuesText(JsonNode entity) {
        try {
            return MAPPER.writeValueAsString(MAPPER.treeToValue(entity.get("entityKeyValues"), Map.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ArrayNode like(Stream<ObjectNode> nodes, String field, String expression) {
        Pattern pattern = likePattern(expression);
        return MAPPER.valueToTree(
                nodes.filter(n -> pattern.matcher(n.path(field).asText()).matches()).collect(Collectors.toList()));
    }

    /**
     * SQL LIKE: '%' stands for any text, '_' for any one character.
     */
    private static Pattern likePattern(String expression) {
        StringBuilder regex = new StringBuilder();
        for (String part : expression.split("((?<=[%_])|(?=[%_]))")) {
            regex.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static Map<String, List<String>> query(String rawQuery) {
        Map<String, List<String>> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static String one(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        if (values == null) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return values.get(0);
    }

    private static long number(Map<String, List<String>> q, String name) {
        return Long.parseLong(one(q, name));
    }
}
