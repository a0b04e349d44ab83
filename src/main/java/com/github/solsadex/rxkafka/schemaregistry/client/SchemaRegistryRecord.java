package com.github.solsadex.rxkafka.schemaregistry.client;

/**
 * One version of a subject's schema as the registry answers it; RxSchemaRegistry binds the JSON
 * body onto it with Jackson, so the property names are the body's.
 */
public class SchemaRegistryRecord {

    private String subject;
    private int version;
    private int id;
    private String schema;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
