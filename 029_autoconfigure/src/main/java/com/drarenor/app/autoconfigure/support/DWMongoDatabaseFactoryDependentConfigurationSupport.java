/*
 * Static helpers that build the template objects working on one connection pool's database
 * factory. The MongoTemplate built by the first helper is passed into the second, which reuses its
 * converter for GridFS, so callers build the MongoTemplate first. The class cannot be
 * instantiated.
 */
package com.drarenor.app.autoconfigure.support;

import com.drarenor.app.autoconfigure.properties.DWMongodbProperties;

import org.springframework.boot.autoconfigure.mongo.MongoConnectionDetails;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;

/**
 * 建立依赖一个连接池 MongoDatabaseFactory 的 MongoTemplate 与 GridFsTemplate
 */
public class DWMongoDatabaseFactoryDependentConfigurationSupport {

	private DWMongoDatabaseFactoryDependentConfigurationSupport() {
	}

	public static MongoTemplate customizeMongoTemplate(MongoDatabaseFactory mongoDatabaseFactory, MappingMongoConverter mappingMongoConverter) {
		return new MongoTemplate(mongoDatabaseFactory, mappingMongoConverter);
	}

	/**
	 * GridFS 在该连接池的数据库, bucket 为设定的 gridfs.bucket (未设定时为 fs)
	 */
	public static GridFsTemplate customizeGridFsTemplate(DWMongodbProperties dwMongoProperties, MongoDatabaseFactory mongoDatabaseFactory,
			MongoTemplate mongoTemplate, MongoConnectionDetails mongoConnectionDetails) {
		MongoConnectionDetails.GridFs gridFs = mongoConnectionDetails.getGridFs();
		// The connection details take precedence: when they carry a GridFs entry, its bucket is
		// used even if the settings name another one, and the settings' gridfs bucket applies only
		// when that entry is null.
		String bucket = (gridFs != null) ? gridFs.getBucket() : dwMongoProperties.getGridfs().getBucket();
		return new GridFsTemplate(mongoDatabaseFactory, mongoTemplate.getConverter(), bucket);
	}
}
