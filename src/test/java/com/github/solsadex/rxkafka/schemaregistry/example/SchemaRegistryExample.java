/*
 * Calls every RxSchemaRegistry method in sequence, blocks on each Single and prints the answers.
 * The two createSchema calls must come first so that the later reads find the subject. The
 * subject-level get follows the subject-level set, since a subject with no level of its own
 * answers with an error, as the tests show. A RuntimeException from any blocking call ends the run
 * with status 1.
 */
package com.github.solsadex.rxkafka.schemaregistry.example;

import com.github.solsadex.rxkafka.schemaregistry.client.CompatibilityValue;
import com.github.solsadex.rxkafka.schemaregistry.client.RxSchemaRegistry;
import com.github.solsadex.rxkafka.schemaregistry.client.SchemaRegistryRecord;
import io.vertx.core.json.JsonObject;

/**
 * What a caller writes: registers two versions of a record under one subject, reads them back and
 * works with compatibility levels, against the registry URL given as the argument.
 */
public class SchemaRegistryExample {

    /**
     * These are the same schemas as in the tests: v2 adds a field with a default, so registering
     * it passes the BACKWARD check.
     */
    private static final String USER_V1 = "{\"type\":\"record\",\"name\":\"User\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"}]}";
    private static final String USER_V2 = "{\"type\":\"record\",\"name\":\"User\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\",\"default\":0}]}";

    public static void main(String[] args) {
        // The default of localhost:8081 matches SchemaRegistryStub.main's default port, so that
        // server can be used with no arguments.
        String url = args.length > 0 ? args[0] : "http://localhost:8081";
        String subject = "users-value";
        RxSchemaRegistry registry = RxSchemaRegistry.INSTANCE;
        registry.init();
        try {
            // Rerunning against the same registry still prints true here without adding versions,
            // as the re-registration test shows.
            System.out.println("register v1: " + registry.createSchema(url, subject, body(USER_V1)).blockingGet());
            System.out.println("register v2: " + registry.createSchema(url, subject, body(USER_V2)).blockingGet());
            System.out.println("subjects: " + registry.getAllSchemasNames(url).blockingGet());
            System.out.println("versions: " + registry.getVersion(url, subject).blockingGet());
            SchemaRegistryRecord first = registry.getSchema(url, subject, 1).blockingGet();
            System.out.println("version 1: id " + first.getId() + ", " + first.getSchema());
            SchemaRegistryRecord latest = registry.getLatestSchema(url, subject).blockingGet();
            System.out.println("latest: version " + latest.getVersion() + ", id " + latest.getId() + ", " + latest.getSchema());
            System.out.println("v1 registered: " + registry.isSchemaRegistered(url, subject, body(USER_V1)).blockingGet());
            // Checks v1 against the latest version, v2; at BACKWARD, v1 reading v2 data ignores
            // age, so this prints true.
            System.out.println("v1 compatible: " + registry.isSchemaCompatible(url, subject, body(USER_V1)).blockingGet());
            System.out.println("global level: " + registry.getSchemaCompatibility(url).blockingGet());
            // This changes the registry-wide level, which stays set after the run and applies to
            // every subject with no level of its own.
            System.out.println("set global FULL: " + registry.setSchemaCompatibility(url, CompatibilityValue.FULL).blockingGet());
            System.out.println("global level: " + registry.getSchemaCompatibility(url).blockingGet());
            System.out.println("set subject FORWARD: "
                    + registry.setSchemaCompatibility(url, subject, CompatibilityValue.FORWARD).blockingGet());
            System.out.println("subject level: " + registry.getSchemaCompatibility(url, subject).blockingGet());
        } catch (RuntimeException e) {
            // Blocking calls throw on failure, which lands here and skips all later calls.
            e.printStackTrace();
            System.exit(1);
        }
        // The Vertx that init started keeps the JVM alive, so the example ends it.
        System.exit(0);
    }

    /** The request body the registry takes: the Avro schema as a string under "schema". */
    private static String body(String avroSchema) {
        return new JsonObject().put("schema", avroSchema).encode();
    }
}
