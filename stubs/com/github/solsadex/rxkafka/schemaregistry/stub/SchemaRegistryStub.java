/*
 * Stand-in for the schema registry server, for the example and the tests only: no registry server
 * can be had here. It keeps subjects, schemas and compatibility levels in memory and answers just
 * the REST calls that SchemaRegistryServiceImpl makes. Schemas are parsed and checked for
 * compatibility by Apache Avro.
 */
package com.github.solsadex.rxkafka.schemaregistry.stub;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import org.apache.avro.Schema;
import org.apache.avro.SchemaCompatibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * All state lives in this instance's lists and maps for the life of the server and is lost when it
 * stops, whereas the real registry keeps schemas in a Kafka topic that outlives a restart.
 */
public class SchemaRegistryStub {

    private static final String CONTENT_TYPE = "application/vnd.schemaregistry.v1+json";
    private static final List<String> LEVELS = Arrays.asList("NONE", "BACKWARD", "BACKWARD_TRANSITIVE",
            "FORWARD", "FORWARD_TRANSITIVE", "FULL", "FULL_TRANSITIVE");

    /** Schema texts by id: the schema with id n is at index n - 1. */
    private final List<String> schemas = new ArrayList<>();
    /** Each subject's schema ids, version n at index n - 1. */
    private final Map<String, List<Integer>> subjects = new LinkedHashMap<>();
    private final Map<String, String> subjectLevels = new HashMap<>();
    private String globalLevel = "BACKWARD";

    /** Starts a stand-in registry on the port (0 for a free one) and returns once it listens. */
    public static HttpServer start(Vertx vertx, int port) {
        SchemaRegistryStub registry = new SchemaRegistryStub();
        CompletableFuture<HttpServer> listening = new CompletableFuture<>();
        vertx.createHttpServer()
                .requestHandler(request -> request.bodyHandler(body -> registry.handle(request, body)))
                .listen(port, server -> {
                    if (server.succeeded()) {
                        listening.complete(server.result());
                    } else {
                        listening.completeExceptionally(server.cause());
                    }
                });
        return listening.join();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        start(Vertx.vertx(), port);
        System.out.println("Stand-in schema registry listening on http://localhost:" + port);
    }

    private void handle(HttpServerRequest request, Buffer body) {
        int status = 200;
        String answer;
        try {
            answer = route(request.method(), request.path().replaceAll("/+$", "").split("/"), body);
        } catch (RegistryError error) {
            status = Integer.parseInt(String.valueOf(error.code).substring(0, 3));
            answer = new JsonObject().put("error_code", error.code).put("message", error.getMessage()).encode();
        }
        request.response().setStatusCode(status).putHeader("content-type", CONTENT_TYPE).end(answer);
    }

    /** The path's segments start with an empty one, for the leading slash. */
    private String route(HttpMethod method, String[] path, Buffer body) {
        String call = method + " " + String.join("/", Arrays.copyOfRange(path, 1, Math.min(path.length, 3)));
        switch (path.length) {
            case 2:
                if (call.equals("GET subjects")) {
                    return new JsonArray(new ArrayList<>(subjects.keySet())).encode();
                }
                if (call.equals("GET config")) {
                    return new JsonObject().put("compatibilityLevel", globalLevel).encode();
                }
                if (call.equals("PUT config")) {
                    globalLevel = level(body);
                    return new JsonObject().put("compatibility", globalLevel).encode();
                }
                break;
            case 3:
                if (call.startsWith("POST subjects/")) {
                    return lookUp(path[2], body);
                }
                if (call.startsWith("GET config/")) {
                    String level = subjectLevels.get(path[2]);
                    if (level == null) {
                        throw new RegistryError(40408, "Subject '" + path[2] + "' does not have subject-level compatibility configured");
                    }
                    return new JsonObject().put("compatibilityLevel", level).encode();
                }
                if (call.startsWith("PUT config/")) {
                    String level = level(body);
                    subjectLevels.put(path[2], level);
                    return new JsonObject().put("compatibility", level).encode();
                }
                break;
            case 4:
                if (call.startsWith("GET subjects/") && path[3].equals("versions")) {
                    return new JsonArray(versions(path[2])).encode();
                }
                if (call.startsWith("POST subjects/") && path[3].equals("versions")) {
                    return register(path[2], body);
                }
                break;
            case 5:
                if (call.startsWith("GET subjects/") && path[3].equals("versions")) {
                    List<Integer> ids = ids(path[2]);
                    return record(path[2], ids, version(ids, path[4])).encode();
                }
                break;
            case 6:
                if (call.equals("POST compatibility/subjects") && path[4].equals("versions") && path[5].equals("latest")) {
                    Schema schema = parse(body);
                    List<Integer> ids = ids(path[3]);
                    return new JsonObject().put("is_compatible", compatible(path[3], schema, ids)).encode();
                }
                break;
            default:
                break;
        }
        // Every call not matched above gets a 404 here, including deleting subjects or versions,
        // which the real registry serves.
        throw new RegistryError(404, "HTTP 404 Not Found");
    }

    private String register(String subject, Buffer body) {
        Schema parsed = parse(body);
        String schema = parsed.toString();
        List<Integer> ids = subjects.getOrDefault(subject, new ArrayList<>());
        int id = schemas.indexOf(schema) + 1;
        if (id > 0 && ids.contains(id)) {
            return new JsonObject().put("id", id).encode();
        }
        if (!ids.isEmpty() && !compatible(subject, parsed, ids)) {
            throw new RegistryError(409, "Schema being registered is incompatible with an earlier schema");
        }
        if (id == 0) {
            schemas.add(schema);
            id = schemas.size();
        }
        ids.add(id);
        subjects.put(subject, ids);
        return new JsonObject().put("id", id).encode();
    }

    private String lookUp(String subject, Buffer body) {
        String schema = parse(body).toString();
        List<Integer> ids = ids(subject);
        int index = ids.indexOf(schemas.indexOf(schema) + 1);
        if (index < 0) {
            throw new RegistryError(40403, "Schema not found");
        }
        return record(subject, ids, index + 1).encode();
    }

    /**
     * Checks the schema at the subject's level against its latest version, or against every
     * version for a transitive level.
     */
    private boolean compatible(String subject, Schema schema, List<Integer> ids) {
        String level = subjectLevels.getOrDefault(subject, globalLevel);
        List<Integer> against = level.endsWith("_TRANSITIVE") ? ids : ids.subList(ids.size() - 1, ids.size());
        for (int id : against) {
            Schema earlier = new Schema.Parser().parse(schemas.get(id - 1));
            boolean backward = reads(schema, earlier);
            boolean forward = reads(earlier, schema);
            if ((level.startsWith("BACKWARD") && !backward) || (level.startsWith("FORWARD") && !forward)
                    || (level.startsWith("FULL") && !(backward && forward))) {
                return false;
            }
        }
        return true;
    }

    private static boolean reads(Schema reader, Schema writer) {
        return SchemaCompatibility.checkReaderWriterCompatibility(reader, writer).getType()
                == SchemaCompatibility.SchemaCompatibilityType.COMPATIBLE;
    }

    private JsonObject record(String subject, List<Integer> ids, int version) {
        int id = ids.get(version - 1);
        return new JsonObject().put("subject", subject).put("version", version).put("id", id)
                .put("schema", schemas.get(id - 1));
    }

    private List<Integer> ids(String subject) {
        List<Integer> ids = subjects.get(subject);
        if (ids == null) {
            throw new RegistryError(40401, "Subject '" + subject + "' not found.");
        }
        return ids;
    }

    private List<Integer> versions(String subject) {
        int count = ids(subject).size();
        List<Integer> versions = new ArrayList<>();
        // Versions here always run from 1 to the count, since nothing is ever deleted; the real
        // registry can delete versions and then lists the remaining ones with gaps.
        for (int version = 1; version <= count; version++) {
            versions.add(version);
        }
        return versions;
    }

    private static int version(List<Integer> ids, String version) {
        if (version.equals("latest")) {
            return ids.size();
        }
        try {
            int number = Integer.parseInt(version);
            if (number >= 1 && number <= ids.size()) {
                return number;
            }
        } catch (NumberFormatException e) {
            // Not a version number: unknown, as below.
        }
        throw new RegistryError(40402, "Version " + version + " not found.");
    }

    private static Schema parse(Buffer body) {
        try {
            return new Schema.Parser().parse(body.toJsonObject().getString("schema"));
        } catch (RuntimeException e) {
            throw new RegistryError(42201, "Invalid schema: " + e.getMessage());
        }
    }

    private static String level(Buffer body) {
        String level = String.valueOf(body.toJsonObject().getString("compatibility")).toUpperCase(Locale.ROOT);
        if (!LEVELS.contains(level)) {
            throw new RegistryError(42203, "Invalid compatibility level. Valid values are " + LEVELS);
        }
        return level;
    }

    private static class RegistryError extends RuntimeException {
        private final int code;

        RegistryError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
