/*
 * Dispatches event-bus messages to a SchemaRegistryService. handle reads the "action" header,
 * pulls each argument out of the JSON body by key, and calls the matching service method with a
 * reply handler built from the message. A missing or unknown action, or any throwable raised
 * during dispatch, is answered with a 500 ServiceException and then rethrown. A handler that is
 * not top-level and whose timeout is not -1 runs a periodic timer that closes it once no message
 * has refreshed lastAccessed for longer than the timeout. close cancels that timer before the base
 * close runs.
 */
package com.github.solsadex.rxkafka.schemaregistry.client;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.serviceproxy.HelperUtils;
import io.vertx.serviceproxy.ProxyHandler;
import io.vertx.serviceproxy.ServiceException;
import io.vertx.serviceproxy.ServiceExceptionMessageCodec;

public class SchemaRegistryServiceVertxProxyHandler extends ProxyHandler {

  /**
   * Timeout in seconds (300); the two-argument constructor uses it.
   */
  public static final long DEFAULT_CONNECTION_TIMEOUT = 5 * 60;
  private final Vertx vertx;
  private final SchemaRegistryService service;
  private final long timerID;
  private long lastAccessed;
  private final long timeoutSeconds;

  public SchemaRegistryServiceVertxProxyHandler(Vertx vertx, SchemaRegistryService service) {
    this(vertx, service, DEFAULT_CONNECTION_TIMEOUT);
  }

  public SchemaRegistryServiceVertxProxyHandler(Vertx vertx, SchemaRegistryService service, long timeoutInSecond) {
    // Passes topLevel as true, so handlers built through this constructor never start the idle
    // timer, whatever the timeout.
    this(vertx, service, true, timeoutInSecond);
  }

  public SchemaRegistryServiceVertxProxyHandler(Vertx vertx, SchemaRegistryService service, boolean topLevel, long timeoutSeconds) {
    this.vertx = vertx;
    this.service = service;
    this.timeoutSeconds = timeoutSeconds;
    // The codec can be registered only once per event bus, so the IllegalStateException from a
    // repeat registration is swallowed and several handlers can share one Vertx.
    try {
      this.vertx.eventBus().registerDefaultCodec(ServiceException.class,
        new ServiceExceptionMessageCodec());
    } catch (IllegalStateException ex) {
    }
    if (timeoutSeconds != -1 && !topLevel) {
      // Checks run at half the timeout, capped at 10 seconds: 300 s gives 150000 ms, which is cut
      // to 10000, while 4 s gives 2000 ms.
      long period = timeoutSeconds * 1000 / 2;
      if (period > 10000) {
        period = 10000;
      }
      this.timerID = vertx.setPeriodic(period, timerId -> checkTimedOut(timerId));
    } else {
      // -1 records that no timer was started, which close checks before cancelling.
      timerID = -1;
    }
    // Starts the idle clock at construction, so the first timer check measures from here.
    accessed();
  }

  private void checkTimedOut(long id) {
    long now = System.nanoTime();
    // lastAccessed is in nanoseconds, so the timeout is scaled by 10^9; for example, 300 s becomes
    // 3×10^11 ns.
    if (now - lastAccessed > timeoutSeconds * 1000000000) {
      close();
    }
  }

  @Override
  public void close() {
    if (timerID != -1) {
      vertx.cancelTimer(timerID);
    }
    super.close();
  }

  private void accessed() {
    this.lastAccessed = System.nanoTime();
  }

  @Override
  public void handle(Message<JsonObject> msg) {
    try{
      JsonObject json = msg.body();
      // The header value selects the service method by exact, case-sensitive match in the switch
      // below.
      String action = msg.headers().get("action");
      if (action == null) {
        throw new IllegalStateException("action not specified");
      }
      // Only a message that carries an action refreshes the idle time; a missing action fails
      // before this point.
      accessed();
      switch (action) {
        case "createSchema": {
          // Each argument is null when its key is absent or null in the body, and is otherwise
          // cast to String; a value of another type makes the cast throw, and the catch turns that
          // into a 500 reply.
          service.createSchema(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"),
              json.getValue("topic") == null ? null : (java.lang.String)json.getValue("topic"),
              json.getValue("schema") == null ? null : (java.lang.String)json.getValue("schema"), HelperUtils.createHandler(msg));
          break;
        }
        case "getAllSchemasNames": {
          service.getAllSchemasNames(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"), HelperUtils.createHandler(msg));
          break;
        }
        case "getVersion": {
          service.getVersion(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"),
              json.getValue("topic") == null ? null : (java.lang.String)json.getValue("topic"), HelperUtils.createHandler(msg));
          break;
        }
        case "getSchema": {
          service.getSchema(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"),
              json.getValue("topic") == null ? null : (java.lang.String)json.getValue("topic"),
              json.getValue("version") == null ? null : json.getLong("version"), HelperUtils.createHandler(msg));
          break;
        }
        case "getLatestSchema": {
          service.getLatestSchema(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"),
              json.getValue("topic") == null ? null : (java.lang.String)json.getValue("topic"), HelperUtils.createHandler(msg));
          break;
        }
        case "isSchemaRegistered": {
          service.isSchemaRegistered(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"),
              json.getValue("topic") == null ? null : (java.lang.String)json.getValue("topic"),
              json.getValue("schemaAsJson") == null ? null : (java.lang.String)json.getValue("schemaAsJson"), HelperUtils.createHandler(msg));
          break;
        }
        case "isSchemaCompatible": {
          service.isSchemaCompatible(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"),
              json.getValue("topic") == null ? null : (java.lang.String)json.getValue("topic"),
              json.getValue("schemaAsJson") == null ? null : (java.lang.String)json.getValue("schemaAsJson"), HelperUtils.createHandler(msg));
          break;
        }
        case "getSchemaCompatibility": {
          service.getSchemaCompatibility(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"), HelperUtils.createHandler(msg));
          break;
        }
        case "setSchemaCompatibility": {
          service.setSchemaCompatibility(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"),
              json.getValue("compatibility") == null ? null : (java.lang.String)json.getValue("compatibility"), HelperUtils.createHandler(msg));
          break;
        }
        case "getSchemaCompatibilityByTopic": {
          service.getSchemaCompatibilityByTopic(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"),
              json.getValue("topic") == null ? null : (java.lang.String)json.getValue("topic"), HelperUtils.createHandler(msg));
          break;
        }
        case "setSchemaCompatibilityByTopic": {
          service.setSchemaCompatibilityByTopic(json.getValue("registryUrl") == null ? null : (java.lang.String)json.getValue("registryUrl"),
              json.getValue("topic") == null ? null : (java.lang.String)json.getValue("topic"),
              json.getValue("compatibility") == null ? null : (java.lang.String)json.getValue("compatibility"), HelperUtils.createHandler(msg));
          break;
        }
        default: {
          throw new IllegalStateException("Invalid action: " + action);
        }
      }
    } catch(Throwable t) {
      // The sender gets an error reply carrying the throwable's message before the throwable
      // propagates to the event bus.
      msg.reply(new ServiceException(500, t.getMessage()));
      throw t;
    }
  }
}
