/*
 * Unchecked exception holding only a message, used to fail the Rx Singles.
 */
package com.github.solsadex.rxkafka.schemaregistry.client;

public class SchemaRegistryException extends RuntimeException {
    public SchemaRegistryException(String msg) {
        super(msg);
    }
}
