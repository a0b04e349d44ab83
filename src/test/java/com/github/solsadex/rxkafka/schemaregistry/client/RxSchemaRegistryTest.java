/*
 * Runs each call of the RxSchemaRegistry singleton against an in-memory registry server from
 * SchemaRegistryStub and checks both answers and failures. The client is initialised once for the
 * class. The server side has its own Vertx, made once, which hosts a new server on a free port for
 * every test. Each test therefore starts with no subjects and the global level BACKWARD. Tests
 * build request bodies with body and block on each Single, and failures are checked by the
 * registry error code found in the SchemaRegistryException message.
 */
package com.github.solsadex.rxkafka.schemaregistry.client;

import com.github.solsadex.rxkafka.schemaregistry.stub.SchemaRegistryStub;
import io.reactivex.Single;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each call through RxSchemaRegistry, started as a caller starts it, against a fresh stand-in
 * registry per test.
 */
public class RxSchemaRegistryTest {

    private static final String USER_V1 = "{\"type\":\"record\",\"name\":\"User\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"}]}";
    /** Adds a field with a default: compatible with USER_V1 both ways. */
    private static final String USER_V2 = "{\"type\":\"record\",\"name\":\"User\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\",\"default\":0}]}";
    /** Adds a field with no default: USER_V1 reads its data, it can't read USER_V1's. */
    private static final String USER_WITH_EMAIL = "{\"type\":\"record\",\"name\":\"User\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"email\",\"type\":\"string\"}]}";

    /**
     * The singleton is shared by all tests, so its init is called only once, in initClient.
     */
    private static final RxSchemaRegistry registry = RxSchemaRegistry.INSTANCE;
    /**
     * Hosts the stub servers only; it is made once and closed after the class, while each test
     * gets a fresh server on it.
     */
    private static Vertx registryVertx;
    private HttpServer server;
    private String url;

    @BeforeClass
    public static void initClient() {
        // Called with no Vertx argument, the same way the example calls it.
        registry.init();
        registryVertx = Vertx.vertx();
    }

    @AfterClass
    public static void closeRegistryVertx() {
        registryVertx.close();
    }

    @Before
    public void startRegistry() {
        // Port 0 takes a free port, and start blocks until the server listens, so url can be used
        // at once; a new stub instance means no subjects and BACKWARD for each test.
        server = SchemaRegistryStub.start(registryVertx, 0);
        url = "http://localhost:" + server.actualPort();
    }

    @After
    public void stopRegistry() {
        // The closed server's in-memory state is dropped, so nothing leaks into the next test.
        server.close();
    }

    @Test
    public void createSchemaAddsAVersionOnlyForANewSchema() {
        // Registering USER_V1 again after USER_V2 still answers true but adds no version, because
        // its id 1 is already among the subject's ids; so the versions stay [1, 2].
        assertTrue(create("users", USER_V1));
        assertTrue(create("users", USER_V2));
        assertTrue(create("users", USER_V1));
        assertEquals(Arrays.asList(1, 2), registry.getVersion(url, "users").blockingGet());
    }

    @Test
    public void getAllSchemasNamesListsEverySubject() {
        create("users", USER_V1);
        create("accounts", USER_V1);
        // Order is checked as well: the stub keeps subjects in insertion order, so users comes
        // before accounts.
        assertEquals(Arrays.asList("users", "accounts"), registry.getAllSchemasNames(url).blockingGet());
    }

    @Test
    public void getSchemaAndGetLatestSchemaReadTheRegistrysRecord() {
        create("users", USER_V1);
        create("users", USER_V2);

        // USER_V1 was the first schema ever stored, so both its version and its id are 1; the
        // assertion on the text also expects the stored schema to match the constant exactly.
        SchemaRegistryRecord first = registry.getSchema(url, "users", 1).blockingGet();
        assertEquals("users", first.getSubject());
        assertEquals(1, first.getVersion());
        assertEquals(1, first.getId());
        assertEquals(USER_V1, first.getSchema());

        // latest resolves to the highest version, 2, and USER_V2 got id 2 as the second distinct
        // schema.
        SchemaRegistryRecord latest = registry.getLatestSchema(url, "users").blockingGet();
        assertEquals(2, latest.getVersion());
        assertEquals(2, latest.getId());
        assertEquals(USER_V2, latest.getSchema());
    }

    @Test
    public void isSchemaRegisteredAnswersFalseWhenTheRegistrySays404() {
        create("users", USER_V1);
        assertTrue(registry.isSchemaRegistered(url, "users", body(USER_V1)).blockingGet());
        // USER_V2 was never registered under users, so the lookup gets 40403 with status 404,
        // which the client is expected to turn into false rather than an error.
        assertFalse(registry.isSchemaRegistered(url, "users", body(USER_V2)).blockingGet());
    }

    @Test
    public void isSchemaCompatibleReadsTheRegistrysVerdict() {
        create("users", USER_V1);
        // Under BACKWARD the new schema must read the latest version's data: USER_V2's age has a
        // default, so it passes, while USER_WITH_EMAIL's email has none, so it fails.
        assertTrue(registry.isSchemaCompatible(url, "users", body(USER_V2)).blockingGet());
        assertFalse(registry.isSchemaCompatible(url, "users", body(USER_WITH_EMAIL)).blockingGet());
    }

    @Test
    public void globalCompatibilityIsReadAndSet() {
        // A fresh stub starts with the global level BACKWARD.
        assertEquals("BACKWARD", registry.getSchemaCompatibility(url).blockingGet());
        // The level reads back as FULL_TRANSITIVE whatever case the client sent, since the stub
        // upper-cases it before storing.
        assertTrue(registry.setSchemaCompatibility(url, CompatibilityValue.FULL_TRANSITIVE).blockingGet());
        assertEquals("FULL_TRANSITIVE", registry.getSchemaCompatibility(url).blockingGet());

        // The stand-in answers 404 under an unknown prefix, and the service gives an empty object.
        registry.getSchemaCompatibility(url + "/nowhere").test().awaitDone(10, TimeUnit.SECONDS)
                .assertError(SchemaRegistryException.class);
    }

    @Test
    public void subjectCompatibilityIsReadSetAndApplied() {
        create("users", USER_V1);
        // A subject with no level of its own gets 40408 instead of the global level.
        assertFailsWith(registry.getSchemaCompatibility(url, "users"), "40408");

        assertTrue(registry.setSchemaCompatibility(url, "users", CompatibilityValue.FORWARD).blockingGet());
        assertEquals("FORWARD", registry.getSchemaCompatibility(url, "users").blockingGet());
        // Under FORWARD the check is whether USER_V1 can read USER_WITH_EMAIL data, which it can
        // by ignoring email, so the schema that BACKWARD rejected now registers.
        assertTrue(create("users", USER_WITH_EMAIL));
    }

    @Test
    public void failedCallsCarryTheRegistrysError() {
        // The codes come from the stub: 40401 for an unknown subject, 42201 for an unparsable
        // schema, 409 for an incompatible one under BACKWARD, and 40402 for a version past the
        // last.
        assertFailsWith(registry.getVersion(url, "nobody"), "40401");
        assertFailsWith(registry.getLatestSchema(url, "nobody"), "40401");
        assertFailsWith(registry.createSchema(url, "users", body("{\"type\":\"nothing\"}")), "42201");

        create("users", USER_V1);
        assertFailsWith(registry.createSchema(url, "users", body(USER_WITH_EMAIL)), "409");
        assertFailsWith(registry.getSchema(url, "users", 2), "40402");
    }

    @Test
    public void callsToAnUnreachableRegistryFail() {
        // Nothing is expected to listen on port 1, so each call fails when connecting and must
        // still surface as SchemaRegistryException.
        String unreachable = "http://localhost:1";
        for (Single<?> call : Arrays.asList(registry.createSchema(unreachable, "users", body(USER_V1)),
                registry.getSchemaCompatibility(unreachable), registry.getSchemaCompatibility(unreachable, "users"))) {
            call.test().awaitDone(10, TimeUnit.SECONDS).assertError(SchemaRegistryException.class);
        }
    }

    /**
     * Returns the client's Boolean answer to createSchema, blocking until it arrives.
     */
    private boolean create(String subject, String avroSchema) {
        return registry.createSchema(url, subject, body(avroSchema)).blockingGet();
    }

    /** The request body the registry takes: the Avro schema as a string under "schema". */
    private static String body(String avroSchema) {
        return new JsonObject().put("schema", avroSchema).encode();
    }

    private static void assertFailsWith(Single<?> call, String errorCode) {
        // The code is matched together with its colon and the following comma, so 409 can't match
        // a longer code such as 40901; this relies on the message carrying the registry's JSON
        // error body.
        call.test().awaitDone(10, TimeUnit.SECONDS).assertError(error -> error instanceof SchemaRegistryException
                && error.getMessage().contains("\"error_code\":" + errorCode + ","));
    }
}
