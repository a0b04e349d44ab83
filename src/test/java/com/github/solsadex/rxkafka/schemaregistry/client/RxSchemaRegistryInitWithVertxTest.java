package com.github.solsadex.rxkafka.schemaregistry.client;

import com.github.solsadex.rxkafka.schemaregistry.stub.SchemaRegistryStub;
import io.vertx.core.http.HttpServer;
import io.vertx.reactivex.core.Vertx;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * init with the caller's Vertx; a class of its own, since init works once per JVM.
 */
public class RxSchemaRegistryInitWithVertxTest {

    @Test
    public void initDeploysTheServiceOnTheCallersVertx() {
        Vertx vertx = Vertx.vertx();
        HttpServer server = SchemaRegistryStub.start(vertx.getDelegate(), 0);
        String url = "http://localhost:" + server.actualPort();
        RxSchemaRegistry.INSTANCE.init(vertx);

        // init returns once the service is deployed, so the first call reaches it.
        List<String> names = RxSchemaRegistry.INSTANCE.getAllSchemasNames(url).blockingGet();
        assertEquals(Collections.emptyList(), names);
        vertx.close();
    }
}
