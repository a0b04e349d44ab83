/**
 * Declares this package as the Vert.x codegen module named rxkafka-schema-registry.
 */
@ModuleGen(groupPackage = "com.github.solsadex.rxkafka.schemaregistry.client", name = "rxkafka-schema-registry")
package com.github.solsadex.rxkafka.schemaregistry.client;

import io.vertx.codegen.annotations.ModuleGen;
