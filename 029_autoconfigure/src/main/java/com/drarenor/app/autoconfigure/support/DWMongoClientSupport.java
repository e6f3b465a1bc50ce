/*
 * Turns named Mongo property sets into Spring Boot connection details and creates a MongoClient
 * from one property set and its details. The caller first builds the map of details and then
 * passes a matching properties/details pair to the client method. Neither method keeps state
 * between calls.
 */
package com.drarenor.app.autoconfigure.support;

import com.drarenor.app.autoconfigure.properties.DWMongodbProperties;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.mongo.MongoClientFactory;
import org.springframework.boot.autoconfigure.mongo.MongoConnectionDetails;
import org.springframework.boot.autoconfigure.mongo.PropertiesMongoConnectionDetails;
import org.springframework.boot.autoconfigure.mongo.StandardMongoClientSettingsBuilderCustomizer;
import org.springframework.boot.ssl.SslBundles;

public class DWMongoClientSupport {
    public static Map<String, MongoConnectionDetails> customizedMongoConnectionDetails(Map<String, DWMongodbProperties> dwMultiMongoProperties,
                                                                                       ObjectProvider<SslBundles> sslBundles) {
        Map<String, MongoConnectionDetails> multiMongoConnectionDetails = new HashMap<>();
        // Each key is kept as given, so a client can later be looked up by the same name; the SSL
        // bundles are resolved per entry and are null when no bundle bean exists.
        dwMultiMongoProperties.forEach((key, dwMongodbProperties) -> {
            PropertiesMongoConnectionDetails propertiesMongoConnectionDetails = new PropertiesMongoConnectionDetails(dwMongodbProperties, sslBundles.getIfAvailable());
            multiMongoConnectionDetails.put(key, propertiesMongoConnectionDetails);
        });
        return multiMongoConnectionDetails;
    }

    public static MongoClient customizeMongoClient(DWMongodbProperties dwMongoProperties,
                                                   MongoConnectionDetails mongoConnectionDetails) {

        // The client starts from driver-default settings; all connection values come from the
        // customizer below.
        MongoClientSettings mongoClientSettings = MongoClientSettings.builder().build();

        // The customizer carries the connection details and the configured UUID representation
        // into the settings builder.
        StandardMongoClientSettingsBuilderCustomizer standardMongoClientSettingsBuilderCustomizer = new StandardMongoClientSettingsBuilderCustomizer(
                mongoConnectionDetails,
                dwMongoProperties.getUuidRepresentation()
        );

        // The factory applies the single customizer before creating the client; the returned
        // client holds connections, and the caller owns it and must close it.
        MongoClient mongoClient = new MongoClientFactory(List.of(standardMongoClientSettingsBuilderCustomizer)).createMongoClient(mongoClientSettings);

        return mongoClient;
    }
}
