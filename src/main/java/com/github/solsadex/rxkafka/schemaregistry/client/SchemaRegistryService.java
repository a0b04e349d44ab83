/*
 * Declares the schema registry operations as a Vert.x service-proxy contract: each method takes
 * its inputs plus a callback and returns nothing, so a call can be sent over the event bus and
 * answered asynchronously. create builds the HTTP-backed implementation on a Vert.x, and
 * createProxy returns the generated event-bus client for an address.
 */
package com.github.solsadex.rxkafka.schemaregistry.client;

import io.vertx.codegen.annotations.ProxyGen;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

@ProxyGen
public interface SchemaRegistryService {

    /**
     * Address that RxSchemaRegistry builds its proxy on.
     */
    String SERVICE_ADDRESS = "schema-registry";

    public static SchemaRegistryService create(Vertx vertx) {
        return new SchemaRegistryServiceImpl(vertx);
    }

    public static SchemaRegistryService createProxy(Vertx vertx, String address) {
        return new SchemaRegistryServiceVertxEBProxy(vertx, address);
    }

    void createSchema(String registryUrl, String topic, String schema, Handler<AsyncResult<Boolean>> resultHandler);

    void getAllSchemasNames(String registryUrl, Handler<AsyncResult<JsonArray>> resultHandler);

    void getVersion(String registryUrl, String topic, Handler<AsyncResult<JsonArray>> resultHandler);

    void getSchema(String registryUrl, String topic, long version, Handler<AsyncResult<JsonObject>> resultHandler);

    void getLatestSchema(String registryUrl, String topic, Handler<AsyncResult<JsonObject>> resultHandler);

    void isSchemaRegistered(String registryUrl, String topic, String schemaAsJson, Handler<AsyncResult<Boolean>> resultHandler);

    void isSchemaCompatible(String registryUrl, String topic, String schemaAsJson, Handler<AsyncResult<JsonObject>> resultHandler);

    void getSchemaCompatibility(String registryUrl, Handler<AsyncResult<JsonObject>> resultHandler);

    void setSchemaCompatibility(String registryUrl, String compatibility, Handler<AsyncResult<Boolean>> resultHandler);

    void getSchemaCompatibilityByTopic(String registryUrl, String topic, Handler<AsyncResult<JsonObject>> resultHandler);

    void setSchemaCompatibilityByTopic(String registryUrl, String topic, String compatibility, Handler<AsyncResult<Boolean>> resultHandler);
}
