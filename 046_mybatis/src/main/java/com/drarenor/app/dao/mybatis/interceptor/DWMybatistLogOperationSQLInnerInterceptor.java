/*
 * Just before MyBatis prepares each statement, this MyBatis-Plus inner interceptor decides whether
 * to capture the SQL for operation logging, and if so adds the SQL text and its bound parameter
 * values to the operate-log map of the current DWServiceContext. beforePrepare drives the flow.
 * isLogOperation reads the enable flag from an IDWSQLOptions argument found among the mapper
 * parameters. getMappedStatementInfo then resolves each input parameter value, and
 * putSqlInfoToContext checks the service-level flags before storing. The state shared between
 * calls is the context's operate-log map, whose "sqlMap" entry collects statements in call order
 * under the keys 1, 2, 3 and so on.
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

public class DWMybatistLogOperationSQLInnerInterceptor extends JsqlParserSupport implements InnerInterceptor {

    protected static final Log _logger = LogFactory.getLog(DWMybatistLogOperationSQLInnerInterceptor.class);
    /**
     * The class's simple name in brackets, placed at the start of most debug messages below.
     */
    private static final String _LOGTAG = "["+ DWMybatistLogOperationSQLInnerInterceptor.class.getSimpleName()+"]";

    @Override
    public void beforePrepare(StatementHandler sh, Connection connection, Integer transactionTimeout) {

        BoundSql boundSql = sh.getBoundSql();
        // The wrapped handler exposes the MappedStatement, which supplies the statement id,
        // command type and Configuration that getMappedStatementInfo needs.
        PluginUtils.MPStatementHandler mpSh = PluginUtils.mpStatementHandler(sh);
        MappedStatement ms = mpSh.mappedStatement();

        Boolean isLogOperation=isLogOperation(boundSql);
        if(isLogOperation){

            String sql=boundSql.getSql();
            // Every exception is caught, so a failure while collecting log data never stops the
            // statement from being prepared; only the cause is formatted, which is null when the
            // exception has no cause.
            try {
                Map<String,Object> mapperStatamentInfo =getMappedStatementInfo(ms,boundSql);
                //把Sql的信息记录到Context
                putSqlInfoToContext(sql,mapperStatamentInfo);
            } catch (Exception e) {
                _logger.debug(String.format("%s, sql:%s ,exception:%s",_LOGTAG,sql,e.getCause()));
                e.printStackTrace();
            }
        }else{
            if(_logger.isDebugEnabled()){
                _logger.debug(String.format(_LOGTAG+" isLogOperation  is %b ",isLogOperation));
            }
        }


    }
    /**
     *
     * boundSql.getParameterObject 多参数是一个MapperMethod.ParamMap<String,Object>
     * 搜索有无 IDWSQLOption 参数以判断是否记录操作日志；
     *
     * @see {@link com.drarenor.app.data.DWDataSetOperationOption}
     *
     */
    private boolean isLogOperation(BoundSql boundSql){
        boolean isLogOperaton;
        // These default options are used when no IDWSQLOptions argument is found, and their flag
        // lookup then decides the result.
        IDWSQLOptions dataOptions = new DWDataSetOperationOption();
        Object parameterObject = boundSql.getParameterObject();
        // A single non-map argument is never searched, so such statements are judged only by the
        // default options.
        if(parameterObject!=null && parameterObject instanceof MapperMethod.ParamMap){

            MapperMethod.ParamMap<Object> paramMap=(MapperMethod.ParamMap<Object>)parameterObject;
            for(Map.Entry<String,Object> paramEntry:paramMap.entrySet()){

                Object paramValue=paramEntry.getValue();
                if(paramValue instanceof IDWSQLOptions) {
                    dataOptions=(IDWSQLOptions) paramValue;
                    if(_logger.isDebugEnabled()){
                        _logger.debug(String.format("%s dataOptions:%s",_LOGTAG,dataOptions.toString()));
                    }
                    // The first option object met in the map's iteration order wins.
                    break;
                }

            }


        }

        // True is passed as the fallback value, and BooleanUtils.toBoolean turns a null result
        // into false.
        isLogOperaton=BooleanUtils.toBoolean(((Boolean) dataOptions.get(DWSQLOptionsBuilder.OPTION_LOG_OPERATION_ENABLED,true)));

        return isLogOperaton;
    }
    /**
     * Builds a map with "sqlParameters" (the resolved input values in the order of the mappings,
     * which is the order of the "?" placeholders), "sqlCommandType" and "sqlId".
     */
    private Map<String, Object> getMappedStatementInfo(
            MappedStatement mappedStatement,
            BoundSql boundSql) {
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        String sqlId = mappedStatement.getId();

        Object parameterObject = boundSql.getParameterObject();
        List<ParameterMapping> parameterMappings=boundSql.getParameterMappings();
        Configuration configuration = mappedStatement.getConfiguration();
        TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();

        List<Object> paramsForLogOperation = new ArrayList<>();
        if ( CollectionUtils.isNotEmpty(parameterMappings) ) {

            for(int indexOfParamMapping=0; indexOfParamMapping<parameterMappings.size(); indexOfParamMapping++){

                ParameterMapping parameterMapping = parameterMappings.get(indexOfParamMapping);
                // OUT-mode mappings carry no input value, so they are only logged and skipped.
                if (parameterMapping.getMode() != ParameterMode.OUT) {
                    Object value;
                    String propertyName = parameterMapping.getProperty();

                    // Values are resolved in this order. An additional parameter (for example a
                    // foreach item variable) comes first. Next, a null parameter object gives
                    // null. Next, a parameter object whose class has its own type handler, such as
                    // a single Integer argument, is itself the value. Otherwise the property path
                    // is read through a MetaObject, so "user.name" reads the name of the user
                    // property.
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

                    if(_logger.isDebugEnabled()){
                        _logger.debug(String.format("%s parameter %d: %s(%s)",_LOGTAG,indexOfParamMapping, value,value == null ? "null" : value.getClass().getName()));
                    }

                    paramsForLogOperation.add(indexOfParamMapping, value);

                }else {

                    if(_logger.isDebugEnabled()){
                        _logger.debug(String.format("%s parameter %d: mode %s",_LOGTAG,indexOfParamMapping,parameterMapping.getMode()));
                    }

                }
            }
        }else{
            if(_logger.isDebugEnabled()){
                _logger.debug(String.format("%s parameterMappings is null or empty",_LOGTAG));
            }
        }

        Map<String,Object> returnData=new HashMap<>();
        returnData.put("sqlParameters",paramsForLogOperation);
        returnData.put("sqlCommandType",sqlCommandType);
        returnData.put("sqlId",sqlId);

        return returnData;

    }

    /**
     * Unpacks the parameter list and the option stored under "dw-mybatis-data-option" from the
     * map; a missing key gives null, and the private overload treats a null option as logging
     * enabled.
     */
    public void putSqlInfoToContext(String sql,Map<String,Object> mapperStatamentInfo){
        putSqlInfoToContext(sql, (List<Object>) mapperStatamentInfo.get("sqlParameters"), (IDWSQLOptions) mapperStatamentInfo.get("dw-mybatis-data-option"));
    }

    /**
     * 首先根据Service层的配置决定是否记录SqlLog，
     * 再根据MyBatis SQL的Option的配置来决定此条SQL是否记录
     */
    private void putSqlInfoToContext(String sql,List<Object> parameterMappingList, IDWSQLOptions option) {

        boolean collectSqlLogForOperate = false;
        boolean daoOptionValueOfOperateLogEnabled = true;
        boolean combinedConfigValueOfSqlLogForOperate=false;
        boolean configOfServiceLogForOperate=false;


        // The context's map is changed in place, so the "sqlMap" built here is seen by whatever
        // reads the operate log later in the same service call; the map must therefore be mutable.
        Map<String,Object> operateLogMap= (Map<String, Object>) DWServiceContext.getContext().getOperateLog();
        if(MapUtils.isNotEmpty(operateLogMap) && operateLogMap.containsKey("isLogRecord")  ){
            // This is the service-level switch: an empty map or a missing key leaves it false, and
            // then nothing is recorded.
            configOfServiceLogForOperate=(boolean)operateLogMap.get("isLogRecord");
        }

        if(configOfServiceLogForOperate){

            combinedConfigValueOfSqlLogForOperate=true;

            // Once isLogRecord is on, a missing isLogSqlRecord key means SQL is recorded.
            if(MapUtils.isNotEmpty(operateLogMap) && operateLogMap.containsKey("isLogSqlRecord") ){
                combinedConfigValueOfSqlLogForOperate=(boolean)operateLogMap.get("isLogSqlRecord");
            }

            if(combinedConfigValueOfSqlLogForOperate){

                if(option!=null) {
                    // The per-statement option can still veto recording; a null option or a null
                    // flag value counts as true.
                    daoOptionValueOfOperateLogEnabled =BooleanUtils.toBooleanDefaultIfNull(((Boolean) option.get(DWSQLOptionsBuilder.OPTION_LOG_OPERATION_ENABLED)),true);
                }else {
                    daoOptionValueOfOperateLogEnabled=true;
                }
                collectSqlLogForOperate = daoOptionValueOfOperateLogEnabled;
            }

            if(collectSqlLogForOperate){
                Map<String,Object> currentSqlMap = new HashMap<String,Object>();
                currentSqlMap.put("statement",sql);
                currentSqlMap.put("parameters",parameterMappingList);
                Map<Integer,Object> logRecordSqlMap;

                logRecordSqlMap=(Map<Integer, Object>) operateLogMap.get("sqlMap");

                // Entries are keyed 1 to n in execution order; with keys 1 and 2 already present,
                // this statement is stored under 3. An absent or empty sqlMap is replaced by a new
                // map holding this statement under key 1, and that map is stored back into the
                // operate log.
                if(MapUtils.isNotEmpty(logRecordSqlMap)){
                    logRecordSqlMap.put(logRecordSqlMap.size()+1,currentSqlMap);
                }else{
                    logRecordSqlMap=new HashMap<Integer,Object>();
                    logRecordSqlMap.put(1,currentSqlMap);
                    operateLogMap.put("sqlMap",logRecordSqlMap);
                }

            }

            // This is reached only when the service-level switch is on, so nothing is logged for
            // calls with isLogRecord off.
            if(_logger.isDebugEnabled()) {
                _logger.debug(String.format("collectSqlLogForOperate=%b (configOfServiceLogForOperate=%b , combinedConfigValueOfSqlLogForOperate=%b , daoOptionValueOfOperateLogEnabled=%s !)",
                        collectSqlLogForOperate, configOfServiceLogForOperate, combinedConfigValueOfSqlLogForOperate, daoOptionValueOfOperateLogEnabled));
            }
        }

    }


}
