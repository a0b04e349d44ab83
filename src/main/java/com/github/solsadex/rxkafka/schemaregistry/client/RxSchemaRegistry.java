/*
 * Exposes the schema registry operations as RxJava Singles through a shared enum singleton. init
 * has to run first: it either starts its own Vert.x through Runner with SchemaRegistryVerticle
 * deployed, or deploys that verticle on the Vert.x given. It then builds an event-bus proxy for
 * SchemaRegistryService at SERVICE_ADDRESS and keeps it in schemaRegistryService. Each operation
 * creates a SingleSubject, calls the proxy and completes the subject from the reply callback,
 * turning a failure into SchemaRegistryException with the cause's message. Before init that field
 * is null, so no operation can be used.
 */
package com.github.solsadex.rxkafka.schemaregistry.client;

import io.netty.channel.DefaultChannelId;
import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;
import io.vertx.core.Context;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.EventBusOptions;
import io.vertx.reactivex.core.AbstractVerticle;
import io.vertx.reactivex.core.Vertx;
import io.vertx.serviceproxy.ServiceProxyBuilder;

import java.util.Arrays;
import java.util.List;

public enum RxSchemaRegistry {

    /**
     * The only instance; its fields are shared by every caller, so one init serves them all.
     */
    INSTANCE;

    /**
     * Holds the Vert.x chosen by init; a SingleSubject keeps only its first value, which
     * blockingGet reads back below.
     */
    private SingleSubject<Vertx> vertxSubject = SingleSubject.create();
    /**
     * Event-bus proxy built at the end of init; it is the client for every operation and also the
     * initialized flag.
     */
    private SchemaRegistryService schemaRegistryService;

    /**
     * Fire up vertx
     */
    public void init(Vertx... vertxArg) {
        // Once the proxy is set, later init calls return at once and any Vert.x they pass is
        // ignored.
        if (null == schemaRegistryService) {
            EventBusOptions eventBusOpt = new EventBusOptions();

            // One instance of the verticle on an event loop rather than a worker thread, used by
            // both deployment paths.
            DeploymentOptions schemaDeploymentOptions = new DeploymentOptions()
                    .setInstances(1)
                    .setWorker(false);

            // With no argument a Vert.x is started here; otherwise only vertxArg[0] is used and
            // any further arguments are ignored.
            if (vertxArg.length == 0) {
                DefaultChannelId.newInstance();
                List<Class<? extends AbstractVerticle>> verticleList = Arrays.asList(SchemaRegistryVerticle.class);
                List<DeploymentOptions> deploymentOptionsList = Arrays.asList(schemaDeploymentOptions);

                // The Vert.x that Runner.run returns is the one the proxy is later built on.
                Vertx vertxInstance = Runner.run(verticleList, new VertxOptions().setEventBusOptions(eventBusOpt), deploymentOptionsList);
                vertxSubject.onSuccess(vertxInstance);
            } else {
                if (Context.isOnVertxThread()) {
                    // Waiting would block the thread the deployment reports back on, so here
                    // deployVerticle's result is not awaited: init returns before the service is
                    // registered, without knowing whether deployment succeeded.
                    vertxArg[0].deployVerticle(SchemaRegistryVerticle.class.getName(), schemaDeploymentOptions);
                } else {
                    // Waits until the service is registered; a failed deployment makes init throw.
                    vertxArg[0].rxDeployVerticle(SchemaRegistryVerticle.class.getName(), schemaDeploymentOptions).blockingGet();
                }
                vertxSubject.onSuccess(vertxArg[0]);
            }

            // This returns at once, because both branches above have already completed the
            // subject.
            Vertx v = vertxSubject.blockingGet();
            // getDelegate unwraps the Rx Vert.x to the core instance that ServiceProxyBuilder
            // takes, and the address has to match the one the service listens on.
            ServiceProxyBuilder builder = new ServiceProxyBuilder(v.getDelegate()).setAddress(SchemaRegistryService.SERVICE_ADDRESS);
            // The built client sends each call as an event-bus message to that address instead of
            // making the HTTP request itself.
            schemaRegistryService = builder.build(SchemaRegistryService.class);
        }
    }

    /**
     * Success emits true; schema is JSON object text, which the service parses before sending.
     */
    public Single<Boolean> createSchema(String registryUrl, String topic, String schema) {
        // Returning a SingleSubject means the request goes out now, whether or not anyone
        // subscribes, and its outcome is kept for every later subscriber.
        SingleSubject<Boolean> result = SingleSubject.create();

        schemaRegistryService.createSchema(registryUrl, topic, schema, response -> {
            if (response.succeeded()) {
                result.onSuccess(response.result());
            } else {
                // Only the cause's message is kept; its type and stack trace are not passed on.
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

         return result;
    }

    public Single<List<String>> getAllSchemasNames(String registryUrl) {
        SingleSubject<List<String>> result = SingleSubject.create();

        schemaRegistryService.getAllSchemasNames(registryUrl, response -> {
            if (response.succeeded()) {
                // getList exposes the array's elements as a List; the String element type is
                // assumed, not checked.
                result.onSuccess(response.result().getList());
            } else {
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

        return result;
    }

    public Single<List<Integer>> getVersion(String registryUrl, String topic) {
        SingleSubject<List<Integer>> result = SingleSubject.create();

        schemaRegistryService.getVersion(registryUrl, topic, response -> {
            if (response.succeeded()) {
                // Same conversion as getAllSchemasNames, with Integer elements assumed.
                result.onSuccess(response.result().getList());
            } else {
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

        return result;
    }

    public Single<SchemaRegistryRecord> getSchema(String registryUrl, String topic, long version) {
        SingleSubject<SchemaRegistryRecord> result = SingleSubject.create();

        schemaRegistryService.getSchema(registryUrl, topic, version, response -> {
            if (response.succeeded()) {
                // mapTo converts the JSON object to a SchemaRegistryRecord through Jackson
                // databinding, so the reply's fields have to fit that class.
                result.onSuccess(response.result().mapTo(SchemaRegistryRecord.class));
            } else {
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

        return result;
    }

    /**
     * Like getSchema, but asks for the newest version instead of a given number.
     */
    public Single<SchemaRegistryRecord> getLatestSchema(String registryUrl, String topic) {
        SingleSubject<SchemaRegistryRecord> result = SingleSubject.create();

        schemaRegistryService.getLatestSchema(registryUrl, topic, response -> {
            if (response.succeeded()) {
                result.onSuccess(response.result().mapTo(SchemaRegistryRecord.class));
            } else {
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

        return result;
    }

    public Single<Boolean> isSchemaRegistered(String registryUrl, String topic, String schemaAsJson) {
        SingleSubject<Boolean> result = SingleSubject.create();

        schemaRegistryService.isSchemaRegistered(registryUrl, topic, schemaAsJson, response -> {
            if (response.succeeded()) {
                // The service reports true for a 2xx reply and false for a 404; any other status
                // fails.
                result.onSuccess(response.result());
            } else {
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

        return result;
    }

    public Single<Boolean> isSchemaCompatible(String registryUrl, String topic, String schemaAsJson) {
        SingleSubject<Boolean> result = SingleSubject.create();

        schemaRegistryService.isSchemaCompatible(registryUrl, topic, schemaAsJson, response -> {
            if (response.succeeded()) {
                // The service passes on the whole reply object; only its is_compatible field is
                // read here.
                result.onSuccess(response.result().getBoolean("is_compatible"));
            } else {
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

        return result;
    }

    /**
     * Global level. The service reports a non-2xx status here as an empty object rather than an
     * error; with "compatibilityLevel" absent the Single fails.
     */
    public Single<String> getSchemaCompatibility(String registryUrl) {
        SingleSubject<String> result = SingleSubject.create();

        schemaRegistryService.getSchemaCompatibility(registryUrl, response -> {
            if (response.succeeded() && response.result().getString("compatibilityLevel") != null) {
                result.onSuccess(response.result().getString("compatibilityLevel"));
            } else if (response.succeeded()) {
                result.onError(new SchemaRegistryException("The registry gave no compatibilityLevel"));
            } else {
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

        return result;
    }

    public Single<Boolean> setSchemaCompatibility(String registryUrl, CompatibilityValue compatibility) {
        SingleSubject<Boolean> result = SingleSubject.create();

        // The enum's lowercase code is what goes out, e.g. BACKWARD_TRANSITIVE is sent as
        // "backward_transitive".
        schemaRegistryService.setSchemaCompatibility(registryUrl, compatibility.getCode(), response -> {
            if (response.succeeded()) {
                result.onSuccess(response.result());
            } else {
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

        return result;
    }

    /**
     * Per topic; unlike the global overload, a non-2xx reply here fails the Single with the
     * response body as message.
     */
    public Single<String> getSchemaCompatibility(String registryUrl, String topic) {
        SingleSubject<String> result = SingleSubject.create();

        schemaRegistryService.getSchemaCompatibilityByTopic(registryUrl, topic, response -> {
            if (response.succeeded()) {
                result.onSuccess(response.result().getString("compatibilityLevel"));
            } else {
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

        return result;
    }

    public Single<Boolean> setSchemaCompatibility(String registryUrl, String topic, CompatibilityValue compatibility) {
        SingleSubject<Boolean> result = SingleSubject.create();

        // Topic-level counterpart of the global setter; the level is again sent as its lowercase
        // code.
        schemaRegistryService.setSchemaCompatibilityByTopic(registryUrl, topic, compatibility.getCode(), response -> {
            if (response.succeeded()) {
                result.onSuccess(response.result());
            } else {
                result.onError(new SchemaRegistryException(response.cause().getMessage()));
            }
        });

        return result;
    }
}
