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
    public void initDeploysTheServiceOnTheCallersVertx() throws InterruptedException {
        Vertx vertx = Vertx.vertx();
        HttpServer server = SchemaRegistryStub.start(vertx.getDelegate(), 0);
        String url = "http://localhost:" + server.actualPort();
        RxSchemaRegistry.INSTANCE.init(vertx);

        // init deploys without waiting, so calls fail until the service is registered.
        List<String> names = null;
        for (int attempt = 1; names == null; attempt++) {
            try {
                names = RxSchemaRegistry.INSTANCE.getAllSchemasNames(url).blockingGet();
            } catch (SchemaRegistryException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        assertEquals(Collections.emptyList(), names);
        vertx.close();
    }
}
