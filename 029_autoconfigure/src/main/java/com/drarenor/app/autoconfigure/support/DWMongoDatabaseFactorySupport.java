/*
 * Builds one connection pool's database factory around an existing client and chooses the database
 * name from the settings or the connection details.
 */
package com.drarenor.app.autoconfigure.support;

import com.drarenor.app.autoconfigure.properties.DWMongodbProperties;
import com.mongodb.client.MongoClient;

import org.springframework.boot.autoconfigure.mongo.MongoConnectionDetails;
import org.springframework.data.mongodb.core.MongoDatabaseFactorySupport;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.util.StringUtils;

/**
 * 建立一个连接池的 MongoDatabaseFactory: 数据库为设定的 database, 否则为连接字串中的数据库
 */
public class DWMongoDatabaseFactorySupport {

	private DWMongoDatabaseFactorySupport() {
	}

	public static MongoDatabaseFactorySupport<MongoClient> customizedMongoDatabaseFactorySupport(MongoClient mongoClient,
			DWMongodbProperties dwMongoProperties, MongoConnectionDetails mongoConnectionDetails) {
		String database = dwMongoProperties.getDatabase();
		if (!StringUtils.hasText(database)) {
			database = mongoConnectionDetails.getConnectionString().getDatabase();
		}
		return new SimpleMongoClientDatabaseFactory(mongoClient, database);
	}
}
