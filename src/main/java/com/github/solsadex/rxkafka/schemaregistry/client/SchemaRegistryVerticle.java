/*
 * Deploys the schema registry service: start builds the implementation on core Vertx and binds it
 * at SERVICE_ADDRESS on the local event bus.
 */
package com.github.solsadex.rxkafka.schemaregistry.client;

import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.reactivex.core.AbstractVerticle;
import io.vertx.serviceproxy.ServiceBinder;

public class SchemaRegistryVerticle extends AbstractVerticle {

  private static final Logger LOG = LoggerFactory.getLogger(SchemaRegistryVerticle.class);

  @Override
  public void start() {
    // getDelegate unwraps the reactive Vertx because the implementation and ServiceBinder take
    // core Vertx.
    SchemaRegistryService schemaRegistryService = new SchemaRegistryServiceImpl(vertx.getDelegate());
    // Binds on the local event bus only, so callers must use the same SERVICE_ADDRESS.
    new ServiceBinder(vertx.getDelegate())
      .setAddress(SchemaRegistryService.SERVICE_ADDRESS)
      .registerLocal(SchemaRegistryService.class, schemaRegistryService);
  }
}
