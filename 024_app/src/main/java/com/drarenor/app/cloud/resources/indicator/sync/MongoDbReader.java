/*
 * Reads MongoDB documents for a sync. It creates a client from the source URL and credentials, and
 * parses the placeholder-substituted query as a JSON filter on the source collection. It keeps
 * only the configured columns and streams the cursor to the writer in batches of pageSize. The
 * reader and the writer are both destroyed in finally, even on failure.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Projections;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bson.Document;

/**
 * mongodb read
 */
public class MongoDbReader extends Reader {
  private Log log = LogFactory.getLog(MongoDbReader.class);
  /**
   * Created in init only when null, and closed in destory.
   */
  private MongoClient client;

  @Override
  void init() throws Exception {
    try {
      super.checkResource();
      ConnectionInfo connectionInfo = super.syncDataInfo.getSource().getConnectionInfo();

      log.info("sync data init mongodb client start");
      if (client == null) {
        log.info(String.format("sync data init mongodb url: [%s]", connectionInfo.getUrl()));
        client = JDBCUtils.getMongoClient(connectionInfo.getUrl(), connectionInfo.getUserName(), connectionInfo.getPassword());
      } else {
        log.error("client is not null!");
      }
      log.info("sync data init mongodb client end");
    } catch (Exception e) {
      log.error("sync data mongodb reader 校验配置参数异常", e);
      throw e;
    }
  }

  /**
   * 释放连接资源
   */
  @Override
  void destory() throws Exception {
    try {
      if (client != null) {
        // Close errors are logged and not rethrown, so writer.destory in the finally block of
        // readProcess still runs.
        client.close();
        log.info("sync data mongodb reader client closed! ");
      }
    } catch (Exception e) {
      log.error("sync data mongodb reader client closed error! ", e);
    }
  }

  @Override
  public void readProcess(UsageDetailsSyncContext context, Writer writer) throws Exception {
    int pageSize = context.getPageSize();
    try {
      this.init();
      SyncDataInfo.Source source = super.syncDataInfo.getSource();
      // This check runs after init, so a missing dbName still leads to the client being closed in
      // finally.
      if (StringUtils.isEmpty(source.getDbName())) {
        throw new RuntimeException("sync data 无法获取mongodb的库，请先配置dbName");
      }

      MongoDatabase mongoDatabase = client.getDatabase(source.getDbName());

      MongoCollection<Document> collection = mongoDatabase.getCollection(source.getSourceTableName());
      String sql = replaceSql(source.getQuery(), super.getPlaceholderMap());
      context.setReadSql(sql);
      log.info(String.format("sync data mongodb source read sql:%s ", sql));

      // After substitution, the query must be JSON object text. Otherwise parsing throws, and
      // nothing has been written yet.
      BasicDBObject query = BasicDBObject.parse(sql);

      // batchSize sets how many documents the cursor fetches per round trip. The projection limits
      // each document to the configured columns.
      MongoCursor<Document> cursor = collection.find(query).projection(Projections.include(source.getColumns())).batchSize(pageSize).iterator();
      writer.beforWrite(context);
      while (cursor.hasNext()) {
        writer.writeProcess(context, cursor.next());
      }
      writer.afterWrite();
    } catch (Exception e) {
      throw e;
    } finally {
      this.destory();
      writer.destory();
    }
  }
}
