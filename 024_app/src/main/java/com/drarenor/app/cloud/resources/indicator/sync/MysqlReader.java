/*
 * Reads rows over JDBC for a sync. It opens a READ connection with cursor fetch enabled, runs the
 * placeholder-substituted query with fetch size pageSize, and hands the live ResultSet to the
 * writer once per row. destory closes the result set, then the statement, then the connection,
 * each in its own try, so one failure does not skip the rest.
 */
package com.drarenor.app.cloud.resources.indicator.sync;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * mysql read
 */
public class MysqlReader extends Reader {
	private Log log = LogFactory.getLog(MysqlReader.class);
	private Connection connection;
	private Statement sourceStmt;
	/**
	 * Kept as a field so that destory can close it after readProcess.
	 */
	private ResultSet rs;

	@Override
	void init() throws Exception {
		try {
			log.info("sync data init mysql reader start");

			super.checkResource();
      ConnectionInfo connectionInfo = super.syncDataInfo.getSource().getConnectionInfo();

			// An existing connection is reused and only logged, but a new Statement is still
			// created below.
			if (connection == null) {
				connection = JDBCUtils.getConnection(SyncFactory.RwType.READ, connectionInfo.getUrl(),
            connectionInfo.getUserName(), connectionInfo.getPassword());
			} else {
				log.error("connection is not null!");
			}
			this.sourceStmt = connection.createStatement();
			log.info("sync data init mysql reader end");
		} catch (Exception e) {
			log.error("sync data init mysql reader error", e);
			throw e;
		}
	}

	/**
	 * 释放连接资源
	 */
	@Override
	void destory() throws Exception {
		log.info("sync data mysql reader destory start");
		try {
			if (rs != null) {
				rs.close();
				log.info(" -- > sync data mysql reader resultset closed! ");
			}
		} catch (Exception e) {
			log.error("sync data mysql reader destory ResultSet error!", e);
		}

		try {
			if (sourceStmt != null) {
				sourceStmt.close();
				log.info(" -- > sync data mysql reader sourceStmt closed! ");
			}
		} catch (Exception e) {
			log.error("sync data mysql reader destory Statement error!", e);
		}

		try {
			if (connection != null) {
				connection.close();
				log.info(" -- > sync data mysql reader connection closed! ");
			}
		} catch (Exception e) {
			log.error("sync data mysql reader destory Connection error!", e);
		}
		log.info("sync data mysql reader destory end");
	}

	@Override
	public void readProcess(UsageDetailsSyncContext context, Writer writer) throws Exception {
		int pageSize = context.getPageSize();
		try {
      log.info("mysql readProcess start");
			this.init();
			// With useCursorFetch on the URL, this fetch size makes the driver pull rows in
			// pageSize chunks instead of loading the whole result.
			sourceStmt.setFetchSize(pageSize);
			String sql = replaceSql(syncDataInfo.getSource().getQuery(), super.getPlaceholderMap());
			context.setReadSql(sql);
			log.info(String.format(" -- > sync data mysql source read sql:%s ", sql));
			this.rs = sourceStmt.executeQuery(sql);
			writer.beforWrite(context);
			while (rs.next()) {
				// The writer gets the same ResultSet, positioned on the current row. It must read
				// the columns during this call, because the next rs.next() moves to another row.
				writer.writeProcess(context, rs);
			}
			writer.afterWrite();
      log.info("mysql readProcess end");
		} catch (Exception e) {
			// The exception is rethrown unchanged, and the finally block still closes the reader's
			// resources and the writer.
			throw e;
		} finally {
			this.destory();
			writer.destory();
		}
	}
}
