/*
 * Collects each executed SQL statement and its bound parameter values into the operate-log map
 * returned by DWServiceContext, so higher layers can record them. MyBatis-Plus calls beforePrepare
 * before a statement is prepared. isLogOperation first checks the mapper arguments for an
 * IDWSQLOptions that turns logging off. getMappedStatementInfo then resolves the parameter values,
 * and putSqlInfoToContext appends a statement/parameters entry to the context's numbered sqlMap,
 * but only when the context's isLogRecord flag is true and isLogSqlRecord is not false.
 */
package com.drarenor.app.dao.mybatis.interceptor;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.parser.JsqlParserSupport;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWSQLOptionsBuilder;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.service.DWServiceContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ParameterMode;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.TypeHandlerRegistry;

/**
 * @Description 用于收集操作日志执行器
 */
public class DWMybatistLogOperationSQLInnerInterceptor extends JsqlParserSupport implements InnerInterceptor {
	protected static final Log _logger = LogFactory.getLog(DWMybatistLogOperationSQLInnerInterceptor.class);
	/**
	 * Gives a prefix such as "[DWMybatistLogOperationSQLInnerInterceptor]" for the debug messages.
	 */
	private static final String _LOGTAG = "[" + DWMybatistLogOperationSQLInnerInterceptor.class.getSimpleName() + "]";
	
	/**
	 * Runs for every statement before it is prepared and only reads the SQL, never changing it;
	 * any failure while collecting is logged and swallowed, so the statement still executes.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void beforePrepare(StatementHandler sh, Connection connection, Integer transactionTimeout) {
		BoundSql boundSql = sh.getBoundSql();
		// StatementHandler does not expose the MappedStatement directly, so the MyBatis-Plus
		// wrapper reads it from the handler to get the statement id and command type.
		PluginUtils.MPStatementHandler mpSh = PluginUtils.mpStatementHandler(sh);
		MappedStatement ms = mpSh.mappedStatement();
		
		boolean isLogOperation = isLogOperation(boundSql);
		
		if(isLogOperation) {
			String sql = boundSql.getSql();
			try {
				Map<String, Object > mapperStatamentInfo = this.getMappedStatementInfo(ms, boundSql);
				this.putSqlInfoToContext(sql, mapperStatamentInfo);
			} catch (Exception e) {
				// Only the exception's cause is formatted, which is null when the exception was
				// thrown directly; the stack trace printed next gives the full detail.
				_logger.debug(String.format("%s, sql:%s ,exception:%s",_LOGTAG,sql, e.getCause()));
				e.printStackTrace();
			}
		}else {
			if(_logger.isDebugEnabled())
			_logger.debug(String.format(_LOGTAG + " isLogOperation  is %b ",isLogOperation));
		}
	}
	
	/**
	 * 判断是否操作日志
	 * @param boundSql
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean isLogOperation(BoundSql boundSql) {
		// Default used when the call carries no options object.
		IDWSQLOptions dataOptions = new DWDataSetOperationOption();
		boolean isLogOperaton;
		
		Object parameterObject = boundSql.getParameterObject();
		// Only multi-argument or @Param mapper calls arrive as a ParamMap; a single entity or
		// simple value is not searched, so the default options apply.
		if(parameterObject != null && parameterObject instanceof MapperMethod.ParamMap) {
			MapperMethod.ParamMap<Object> paramMap = (MapperMethod.ParamMap<Object>)parameterObject;
			Iterator<Map.Entry<String, Object>> iterator = paramMap.entrySet().iterator();
			
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				Object paramValue = entry.getValue();
				if(paramValue instanceof IDWSQLOptions){
					dataOptions = (IDWSQLOptions) paramValue;
					if(_logger.isDebugEnabled()) {
						_logger.debug(String.format("%s dataOptions:%s", _LOGTAG, dataOptions.toString()));
					}
					// The first options object found wins; a ParamMap holds each argument under
					// both its name and a paramN alias, so stopping here also avoids a second
					// match on the same object.
					break;
				}
			}
		}
		
		// TRUE is passed as the default, so logging stays on unless an option explicitly disables
		// it.
		isLogOperaton = BooleanUtils.toBoolean(dataOptions.get(DWSQLOptionsBuilder.OPTION_LOG_OPERATION_ENABLED, Boolean.TRUE));
		return isLogOperaton;
	}
	
	
	/**
	 * 获取mapperStatamentInfo
	 * @param mappedStatement
	 * @param boundSql
	 * @return
	 */
	private Map<String,Object> getMappedStatementInfo(MappedStatement mappedStatement,
            BoundSql boundSql) {
		
		SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
    	String sqlId = mappedStatement.getId();
		
        Object parameterObject = boundSql.getParameterObject();

        // 获取参数
        List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
        Configuration configuration = mappedStatement.getConfiguration();
        TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();
        List<Object> paramsForLogOperation =  new ArrayList<Object>();

        if (CollectionUtils.isNotEmpty(parameterMappings)) {
        	
        	for (int indexOfParamMapping = 0; indexOfParamMapping < parameterMappings.size(); indexOfParamMapping++) {
				ParameterMapping parameterMapping = parameterMappings.get(indexOfParamMapping);
				//CALLABLE模式(存储过程)特殊处理
                if (parameterMapping.getMode() != ParameterMode.OUT) {
                    Object value;
                    String propertyName = parameterMapping.getProperty();
					// Values are resolved in MyBatis' own order: first an additional parameter
					// (from foreach or bind), then a null parameter object, then a parameter
					// object whose class has a type handler (a single simple value used for the
					// placeholder), and last a property read by name through MetaObject.
					if (boundSql.hasAdditionalParameter(propertyName)) {
                        value = boundSql.getAdditionalParameter(propertyName);
                    } else if (parameterObject == null) {
                        value = null;
                    } else if (typeHandlerRegistry.hasTypeHandler(parameterObject.getClass())) {
                        value = parameterObject;
                    } else {
                        MetaObject metaObject = configuration.newMetaObject(parameterObject);
                        value = metaObject.getValue(propertyName);
                    }
                    if(_logger.isDebugEnabled())_logger.debug(String.format("%s parameter %d: %s(%s)",_LOGTAG, indexOfParamMapping, value, value == null ? null : value.getClass().getName()));
                    paramsForLogOperation.add(indexOfParamMapping,value);
                }else {
                	if(_logger.isDebugEnabled())_logger.debug(String.format("%s parameter %d: mode %s",_LOGTAG, indexOfParamMapping, parameterMapping.getMode()));
                }
			}
		}else {
			if(_logger.isDebugEnabled())_logger.debug(String.format("%s parameterMappings is null or empty",_LOGTAG));
		}
		
        // The public putSqlInfoToContext reads these keys back; it also looks up a
        // dw-mybatis-data-option entry, which this map does not contain.
        Map<String, Object > returnData = new HashMap<>();
        returnData.put("sqlParameters", paramsForLogOperation);
        returnData.put("sqlCommandType", sqlCommandType);
        returnData.put("sqlId", sqlId);
        return returnData;
	}
	
	/**
	 * 收集sql到服务上下文方便上层获取
	 * @param sql
	 * @param mapperStatamentInfo
	 */
	@SuppressWarnings({ "unchecked"})
	public void putSqlInfoToContext(String sql, Map<String, Object> mapperStatamentInfo) {
		// A map built by getMappedStatementInfo has no dw-mybatis-data-option entry, so the option
		// passed on is null and the private overload decides from the context flags alone.
		Object sqlParameters = mapperStatamentInfo.get("sqlParameters");
        Object optionValue = mapperStatamentInfo.get("dw-mybatis-data-option");
        this.putSqlInfoToContext(sql, (List<Object>)sqlParameters,(IDWSQLOptions)optionValue);
	}
	/**
	 * 收集sql到服务上下文方便上层获取
	 * @param sql
	 * @param parameterMappingList
	 * @param option
	 */
	@SuppressWarnings({ "unchecked"})
	private void putSqlInfoToContext(String sql, List<Object> parameterMappingList, final IDWSQLOptions option) {
		// The decision chain has three steps: isLogRecord must be true, isLogSqlRecord (true when
		// absent) must not be false, and then a DAO option, if present, may turn collection off,
		// with a null option value counting as enabled.
		boolean configOfServiceLogForOperate = Boolean.FALSE;
		boolean combinedConfigValueOfSqlLogForOperate=Boolean.TRUE; // 关联多项配置后的总配置决策。
		boolean daoOptionValueOfOperateLogEnabled = Boolean.TRUE; // DAO选项中的操作日志开关
		boolean collectSqlLogForOperate=Boolean.FALSE; // 收集SQL日志到Map给上层提供的决策。
		Map<String, Object> operateLogMap =  DWServiceContext.getContext().getOperateLog();
		
		// With an empty map or a missing key, service-level logging stays off, and nothing is
		// collected or debug-logged.
		if(MapUtils.isNotEmpty(operateLogMap) 
				&& operateLogMap.containsKey("isLogRecord")
				&& (boolean) operateLogMap.get("isLogRecord")) {
			configOfServiceLogForOperate = Boolean.TRUE;
		}
			
		if(configOfServiceLogForOperate) {
			if(MapUtils.isNotEmpty(operateLogMap) 
					&& operateLogMap.containsKey("isLogSqlRecord")) {
				combinedConfigValueOfSqlLogForOperate =  (boolean) operateLogMap.get("isLogSqlRecord");
			}
			if(combinedConfigValueOfSqlLogForOperate) { // 当且仅当总配置允许采集SQL日志时，子配置才生效。
				if(null != option) {
					daoOptionValueOfOperateLogEnabled = BooleanUtils.toBooleanDefaultIfNull( (Boolean)option.get(DWSQLOptionsBuilder.OPTION_LOG_OPERATION_ENABLED), true);
					collectSqlLogForOperate = daoOptionValueOfOperateLogEnabled;
				}else {
					collectSqlLogForOperate = Boolean.TRUE;
				}
			}	
			
			if(collectSqlLogForOperate) {
				Map<String, Object> currentSqlMap=new HashMap<String, Object>();
				currentSqlMap.put("statement", sql);
				currentSqlMap.put("parameters", parameterMappingList);
				// sqlMap keys are 1-based insertion counters: with keys 1 and 2 present, the next
				// statement goes under key 3; when sqlMap is absent or empty, a new map starting
				// at key 1 is stored in its place.
				Map<Integer, Object> logRecordSqlMap = (Map<Integer, Object>)operateLogMap.get("sqlMap");
				if(MapUtils.isNotEmpty(logRecordSqlMap)) {
					logRecordSqlMap.put(logRecordSqlMap.size() + 1, currentSqlMap);
				}else {
					logRecordSqlMap =  new HashMap<Integer, Object>();
					logRecordSqlMap.put(1, currentSqlMap);
					operateLogMap.put("sqlMap", logRecordSqlMap);
				}
			}
			
			if(_logger.isDebugEnabled())
				_logger.debug(String.format("collectSqlLogForOperate=%b (configOfServiceLogForOperate=%b , combinedConfigValueOfSqlLogForOperate=%b , daoOptionValueOfOperateLogEnabled=%s !)",collectSqlLogForOperate, configOfServiceLogForOperate, combinedConfigValueOfSqlLogForOperate, daoOptionValueOfOperateLogEnabled));
		}
	}
}
