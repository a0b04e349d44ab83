package com.github.solsadex.rxkafka.schemaregistry.client;

/**
 * Body of the registry's PUT /config calls; Jackson encodes it as {"compatibility": "<level>"}.
 */
public class TopicCompatibility {

    private final String compatibility;

    public TopicCompatibility(String compatibility) {
        this.compatibility = compatibility;
    }

    public String getCompatibility() {
        return compatibility;
    }
}
