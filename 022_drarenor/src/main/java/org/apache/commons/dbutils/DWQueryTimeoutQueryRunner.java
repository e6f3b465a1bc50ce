/*
 * Runs queries and updates on a connection taken from the data source, setting a per-call
 * statement timeout before the parameters are filled. Both methods close what they open, the
 * connection last.
 */
package org.apache.commons.dbutils;

import com.drarenor.app.data.IDWSQLOptions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * QueryRunner whose statements are cancelled after a query timeout: the seconds given in the
 * call's options ("queryTimeout"), or else the runner's default (0 = no timeout).
 */
public class DWQueryTimeoutQueryRunner extends QueryRunner {

	public static final String OPTION_QUERY_TIMEOUT = "queryTimeout";

	private final int defaultQueryTimeout;

	public DWQueryTimeoutQueryRunner(DataSource dataSource, int defaultQueryTimeout) {
		super(dataSource);
		this.defaultQueryTimeout = defaultQueryTimeout;
	}

	public <T> T query(String sql, ResultSetHandler<T> rsh, IDWSQLOptions options, Object... params) throws SQLException {
		Connection conn = this.prepareConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = this.prepareStatement(conn, sql, options);
			this.fillStatement(stmt, params);
			rs = this.wrap(stmt.executeQuery());
			return rsh.handle(rs);
		} catch (SQLException e) {
			// rethrow always throws, adding the SQL and parameters to the message, so this return
			// is never reached.
			this.rethrow(e, sql, params);
			return null;
		} finally {
			// The nested finally closes the connection even when closing the result set or the
			// statement throws.
			try {
				close(rs);
				close(stmt);
			} finally {
				close(conn);
			}
		}
	}

	public int update(String sql, IDWSQLOptions options, Object... params) throws SQLException {
		Connection conn = this.prepareConnection();
		PreparedStatement stmt = null;
		try {
			stmt = this.prepareStatement(conn, sql, options);
			this.fillStatement(stmt, params);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			this.rethrow(e, sql, params);
			return 0;
		} finally {
			try {
				close(stmt);
			} finally {
				close(conn);
			}
		}
	}

	private PreparedStatement prepareStatement(Connection conn, String sql, IDWSQLOptions options) throws SQLException {
		PreparedStatement stmt = this.prepareStatement(conn, sql);
		Object timeout = options == null ? null : options.get(OPTION_QUERY_TIMEOUT);
		// The option's text is parsed, so 30 or "30" both give 30 seconds, and a non-numeric value
		// throws NumberFormatException. Zero or less sets no timeout and leaves the driver's own
		// setting.
		int seconds = timeout == null ? this.defaultQueryTimeout : Integer.parseInt(timeout.toString());
		if (seconds > 0) {
			stmt.setQueryTimeout(seconds);
		}
		return stmt;
	}
}
