package com.github.solsadex.rxkafka.schemaregistry.client;

import io.reactivex.Completable;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.VertxOptions;
import io.vertx.reactivex.core.AbstractVerticle;
import io.vertx.reactivex.core.Vertx;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a Vertx and deploys verticles on it, returning only once every deployment has finished.
 */
public class Runner {

    /**
     * Deploys the i-th verticle class by name with the i-th options; a failed deployment throws.
     */
    public static Vertx run(List<Class<? extends AbstractVerticle>> verticleList, VertxOptions vertxOptions,
                            List<DeploymentOptions> deploymentOptionsList) {
        Vertx vertx = Vertx.vertx(vertxOptions);
        List<Completable> deployments = new ArrayList<>();
        for (int i = 0; i < verticleList.size(); i++) {
            deployments.add(vertx.rxDeployVerticle(verticleList.get(i).getName(), deploymentOptionsList.get(i)).ignoreElement());
        }
        Completable.merge(deployments).blockingAwait();
        return vertx;
    }
}
