/*
 * Adapts the DapMybatisDao contract to MyBatis, taking its sessions from a SqlSessionFactory that
 * is injected through the setter. Only the options-taking select that returns maps runs a query.
 * It opens its own session for each call and hands the rows back as a list of column maps.
 */
package com.drarenor.app.dao.mybatis;

import com.drarenor.app.data.IDWSQLOptions;
import com.obnenia.component.mybatis.api.DapMybatisDao;

import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.RowProcessor;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

public class DWMybatisDao implements DapMybatisDao {
	
	/**
	 * Must be set through the setter before any query, because select dereferences it directly.
	 */
	private SqlSessionFactory sqlSessionFactory;
	
	public SqlSessionFactory getSqlSessionFactory() {
		return sqlSessionFactory;
	}

	public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
		this.sqlSessionFactory = sqlSessionFactory;
	}
	
	public List<Map<String, Object>> select(String statement, Object ... params) {
		return null;
	}
	
	/**
	 * The session is closed by try-with-resources before the list is returned. Only params[0] is
	 * passed as the statement's parameter object, so an empty params array throws
	 * ArrayIndexOutOfBoundsException after the session opens, and the session is still closed.
	 */
	public List<Map<String, Object>> select(IDWSQLOptions options, String statement, Object ... params) {
		try (SqlSession session = sqlSessionFactory.openSession()) {
			List<Map<String, Object>> rtnObj = session.selectList(statement, params[0]);
			return rtnObj;
		}
		
	}
	
	public int update(String statement, Object ...params) {
		return 0;
	}
	
	public int update(IDWSQLOptions options, String statement, Object ...params) {
		return 0;
	}
	
	public <T> List<T> select(Class<T> clazz, String statement, Object ... params) {
		return null;
	}
	
	public <T> List<T> select(IDWSQLOptions options, Class<T> clazz, String statement, Object ... params) {
		return null;
	}
	
	public <T> List<T> select(Class<T> clazz, RowProcessor rowProcessor, String statement, Object ... params) {
		return null;
	}
	public <T> List<T> select(IDWSQLOptions options, Class<T> clazz, RowProcessor rowProcessor, String statement, Object ... params) {
		return null;
	}
	
}
