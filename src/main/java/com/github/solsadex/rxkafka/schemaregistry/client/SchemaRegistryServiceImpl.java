/*
 * Implements each operation as one request through a shared Vert.x WebClient and turns the HTTP
 * response into the callback's AsyncResult. Writes send a JSON body, either the caller's text
 * parsed with new JsonObject or a TopicCompatibility holding the level code. Reads hand back the
 * parsed body as a JsonObject or JsonArray, while yes/no operations give only a Boolean. Every
 * request, bodyless GETs included, carries the registry media type as content-type.
 */
package com.github.solsadex.rxkafka.schemaregistry.client;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.WebClient;

/**
 * Each operation is one HTTP call to the registry at registryUrl. 200 and 201 count as success;
 * any other status fails with the response body as the message, except where noted. A request that
 * gets no response, e.g. from an unreachable registry, fails with its cause. URLs are built by plain
 * concatenation with no encoding: topic "orders" gives registryUrl + "/subjects/orders/versions", so
 * registryUrl should have no trailing slash and a topic containing '/' changes the path.
 */
public class SchemaRegistryServiceImpl implements SchemaRegistryService {

    /**
     * Registry media type, sent as content-type on every request, including GETs that carry no
     * body.
     */
    private static final String SCHEMA_CONTENT = "application/vnd.schemaregistry.v1+json";

    /**
     * Created once in the constructor from the given Vert.x and shared by every operation.
     */
    private WebClient httpClient;

    public SchemaRegistryServiceImpl(Vertx vertx) {
        this.httpClient = WebClient.create(vertx);
    }

    @Override
    public void createSchema(String registryUrl, String topic, String schema, Handler<AsyncResult<Boolean>> resultHandler) {
        // Registers schema under the topic's subject. new JsonObject throws before any request if
        // schema isn't a JSON object, so the exception leaves this method and the callback is
        // never called; isSchemaRegistered and isSchemaCompatible do the same.
        httpClient
                .postAbs(registryUrl +"/subjects/" + topic + "/versions")
                .putHeader("content-type", SCHEMA_CONTENT)
                .sendJson(new JsonObject(schema), response -> {
                    // The early return keeps the switch from reading result(), which a failed
                    // AsyncResult doesn't hold.
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            // Only true is reported; the reply body is not read.
                            resultHandler.handle(Future.succeededFuture(true));
                            break;
                        default:
                            // failedFuture(String) wraps the body text in an exception, so it
                            // becomes the message RxSchemaRegistry puts in
                            // SchemaRegistryException.
                            resultHandler.handle(Future.failedFuture(response.result().bodyAsString()));
                            break;
                    }
                });
    }

    @Override
    public void getAllSchemasNames(String registryUrl, Handler<AsyncResult<JsonArray>> resultHandler) {
        // GET of every subject name; the array is handed on as it is and RxSchemaRegistry turns it
        // into a List.
        httpClient
                .getAbs(registryUrl + "/subjects")
                .putHeader("content-type", SCHEMA_CONTENT)
                .send(response -> {
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            // bodyAsJsonArray parses the body text here, on the callback, before
                            // it goes back to the caller.
                            resultHandler.handle(Future.succeededFuture(response.result().bodyAsJsonArray()));
                            break;
                        default:
                            resultHandler.handle(Future.failedFuture(response.result().bodyAsString()));
                            break;
                    }
                });
    }

    @Override
    public void getVersion(String registryUrl, String topic, Handler<AsyncResult<JsonArray>> resultHandler) {
        // This path ends in '/', unlike getSchema's: topic "orders" gives registryUrl +
        // "/subjects/orders/versions/".
        httpClient
                .getAbs(registryUrl + "/subjects/" + topic + "/versions/")
                .putHeader("content-type", SCHEMA_CONTENT)
                .send(response -> {
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            resultHandler.handle(Future.succeededFuture(response.result().bodyAsJsonArray()));
                            break;
                        default:
                            resultHandler.handle(Future.failedFuture(response.result().bodyAsString()));
                            break;
                    }
                });
    }

    @Override
    public void getSchema(String registryUrl, String topic, long version, Handler<AsyncResult<JsonObject>> resultHandler) {
        httpClient
                .getAbs(registryUrl + "/subjects/" + topic + "/versions/" + version)
                .putHeader("content-type", SCHEMA_CONTENT)
                .send(response -> {
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            // The parsed object is later mapped to SchemaRegistryRecord by
                            // RxSchemaRegistry.
                            resultHandler.handle(Future.succeededFuture(response.result().bodyAsJsonObject()));
                            break;
                        default:
                            resultHandler.handle(Future.failedFuture(response.result().bodyAsString()));
                            break;
                    }
                });
    }

    @Override
    public void getLatestSchema(String registryUrl, String topic, Handler<AsyncResult<JsonObject>> resultHandler) {
        // Same request as getSchema, with the literal segment latest in place of a number.
        httpClient
                .getAbs(registryUrl + "/subjects/" + topic + "/versions/latest")
                .putHeader("content-type", SCHEMA_CONTENT)
                .send(response -> {
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            resultHandler.handle(Future.succeededFuture(response.result().bodyAsJsonObject()));
                            break;
                        default:
                            resultHandler.handle(Future.failedFuture(response.result().bodyAsString()));
                            break;
                    }
                });
    }

    @Override
    public void isSchemaRegistered(String registryUrl, String topic, String schemaAsJson, Handler<AsyncResult<Boolean>> resultHandler) {
        // Posts the schema to the subject path itself, with no /versions; on success only the
        // status matters and the body is ignored.
        httpClient
                .postAbs(registryUrl + "/subjects/" + topic)
                .putHeader("content-type", SCHEMA_CONTENT)
                .sendJson(new JsonObject(schemaAsJson), response -> {
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            resultHandler.handle(Future.succeededFuture(true));
                            break;
                        // Here a 404 becomes a successful false instead of a failure; any other
                        // non-2xx status still fails with the body.
                        case 404:
                            resultHandler.handle(Future.succeededFuture(false));
                            break;
                        default:
                            resultHandler.handle(Future.failedFuture(response.result().bodyAsString()));
                            break;
                    }
                });
    }

    @Override
    public void isSchemaCompatible(String registryUrl, String topic, String schemaAsJson, Handler<AsyncResult<JsonObject>> resultHandler) {
        // Checks against the latest version only; the whole reply object is passed on and
        // RxSchemaRegistry picks out is_compatible.
        httpClient
                .postAbs(registryUrl + "/compatibility/subjects/" + topic + "/versions/latest")
                .putHeader("content-type", SCHEMA_CONTENT)
                .sendJson(new JsonObject(schemaAsJson), response -> {
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            resultHandler.handle(Future.succeededFuture(response.result().bodyAsJsonObject()));
                            break;
                        default:
                            resultHandler.handle(Future.failedFuture(response.result().bodyAsString()));
                            break;
                    }
                });
    }

    @Override
    public void getSchemaCompatibility(String registryUrl, Handler<AsyncResult<JsonObject>> resultHandler) {
        // Global config, on a path with a trailing slash; this is the only method here that never
        // fails because of a status code.
        httpClient
                .getAbs(registryUrl + "/config/")
                .putHeader("content-type", SCHEMA_CONTENT)
                .send(response -> {
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    // Keeping this default for non-2xx replies hides the status and body from the
                    // caller; RxSchemaRegistry detects the case by the missing compatibilityLevel.
                    JsonObject result = new JsonObject();
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            result = response.result().bodyAsJsonObject();
                            break;
                        default:
                            break;
                    }

                    // Any other status answers with an empty object
                    resultHandler.handle(Future.succeededFuture(result));
                });
    }

    @Override
    public void setSchemaCompatibility(String registryUrl, String compatibility, Handler<AsyncResult<Boolean>> resultHandler) {
        // PUTs the global level; the body wraps the code, e.g. "backward" when RxSchemaRegistry is
        // given BACKWARD.
        httpClient
                .putAbs(registryUrl + "/config/")
                .putHeader("content-type", SCHEMA_CONTENT)
                .sendJson(new TopicCompatibility(compatibility), response -> {
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            // Success reports only true; the reply body is not read.
                            resultHandler.handle(Future.succeededFuture(true));
                            break;
                        default:
                            resultHandler.handle(Future.failedFuture(response.result().bodyAsString()));
                            break;
                    }
                });
    }

    @Override
    public void getSchemaCompatibilityByTopic(String registryUrl, String topic, Handler<AsyncResult<JsonObject>> resultHandler) {
        // Per-topic config; unlike the global read, a non-2xx status fails with the body instead
        // of giving an empty object.
        httpClient
                .getAbs(registryUrl + "/config/" + topic)
                .putHeader("content-type", SCHEMA_CONTENT)
                .send(response -> {
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            // The whole object is passed on, and RxSchemaRegistry reads
                            // compatibilityLevel from it.
                            resultHandler.handle(Future.succeededFuture(response.result().bodyAsJsonObject()));
                            break;
                        default:
                            resultHandler.handle(Future.failedFuture(response.result().bodyAsString()));
                            break;
                    }
                });
    }

    @Override
    public void setSchemaCompatibilityByTopic(String registryUrl, String topic, String compatibility, Handler<AsyncResult<Boolean>> resultHandler) {
        // Same body as setSchemaCompatibility, sent to the topic's config path instead of the
        // global one.
        httpClient
                .putAbs(registryUrl + "/config/" +  topic)
                .putHeader("content-type", SCHEMA_CONTENT)
                .sendJson(new TopicCompatibility(compatibility), response -> {
                    if (response.failed()) {
                        resultHandler.handle(Future.failedFuture(response.cause()));
                        return;
                    }
                    switch (response.result().statusCode()) {
                        case 200:
                        case 201:
                            resultHandler.handle(Future.succeededFuture(true));
                            break;
                        default:
                            resultHandler.handle(Future.failedFuture(response.result().bodyAsString()));
                            break;
                    }
                });
    }
}
