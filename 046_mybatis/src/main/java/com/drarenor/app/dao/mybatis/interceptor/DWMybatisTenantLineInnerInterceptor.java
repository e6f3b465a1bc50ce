/*
 * Rewrites MyBatis SQL written with %%{...}%% placeholder tags by hand, and leaves untagged SQL to
 * MyBatis-Plus's automatic tenant line handling in the parent class. beforeQuery and beforePrepare
 * both test the bound SQL for tags. For tagged SQL, beforeQuery does nothing and beforePrepare
 * does the rewrite. The rewrite picks an IDWSQLOptions from the mapper arguments and strips ignore
 * tags. It then either fills tenant tags from the tenant id in the service context profile or
 * strips them, fills or strips management-field tags for INSERT and UPDATE from a configured
 * resolver, and writes the result back into the BoundSql. buildTableExpression serves the parent's
 * automatic path and skips tables ignored by name or alias.
 */
package com.drarenor.app.dao.mybatis.interceptor;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.dao.filter.DWSQLManagementFieldFilter;
import com.drarenor.app.dao.filter.DWSQLTenantIsolationFilter;
import com.drarenor.app.dao.filter.IDWManagementFieldResolver;
import com.drarenor.app.dao.mybatis.DWMybatisConstants;
import com.drarenor.app.dao.mybatis.DWMybatisSqlManagementField;
import com.drarenor.app.dao.mybatis.utils.DWMybatisSqlStatementHelper;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

public class DWMybatisTenantLineInnerInterceptor extends TenantLineInnerInterceptor {

	protected static final Log _logger = LogFactory.getLog(DWMybatisTenantLineInnerInterceptor.class);
    
    /**
     * Prefix put on every log message of this class so its lines can be picked out.
     */
    private static final String _LOGTAG = "["+DWMybatisTenantLineInnerInterceptor.class.getSimpleName()+"]";

    /** SQL日誌長度 */
    private int sqlLogMaxLength = 200;

    /**
     * Column name used inside the tenant tags and in the conditions built from them; read once
     * from DWMybatisConstants when the class loads.
     */
    private static String tenantColumnName = DWMybatisConstants.tenantColumnname;
    /**
     * Profile key under which covertTenantTag looks up the tenant id of the current request.
     */
    private static String IAM_TENANTSIDKEY = DWTenantUtils.getIAMTenantSidKey();

    /**
     * Marker that opens and closes each placeholder tag, so a tag reads %%{...}%%.
     */
    private static String dwMybatisSqlStatementAffix = "%%";
    private static String mybatisBaseTenantTag = "{"+tenantColumnName+"}"; 
    private static String mybatisBaseTenantNameTag = "{tenantName}";
    private static String mybatisBaseTenantValueTag = "{tenantValue}";
	/**
	 * Live tenant tags: when isolation is on, the first becomes an AND condition on the tenant
	 * column, the second a column-list entry and the third a values-list entry; when it is off
	 * each is replaced by a space.
	 */
	private static String sqlTenantTagDD 		= dwMybatisSqlStatementAffix + mybatisBaseTenantTag + dwMybatisSqlStatementAffix;
    private static String sqlTenantNameTagDD 	= dwMybatisSqlStatementAffix + mybatisBaseTenantNameTag + dwMybatisSqlStatementAffix;
    private static String sqlTenantValueTagDD 	= dwMybatisSqlStatementAffix + mybatisBaseTenantValueTag + dwMybatisSqlStatementAffix;
    
    /**
     * The same three tags with a minus after the opening marker; sqlCommandReplace replaces these
     * by a space whatever the tenant setting.
     */
    private static String sqlIgnoreTenantTagDD 		= dwMybatisSqlStatementAffix +"-"+ mybatisBaseTenantTag + dwMybatisSqlStatementAffix;
    private static String sqlIgnoreTenantNameTagDD 	= dwMybatisSqlStatementAffix +"-"+ mybatisBaseTenantNameTag + dwMybatisSqlStatementAffix;
    private static String sqlIgnoreTenantValueTagDD = dwMybatisSqlStatementAffix +"-"+ mybatisBaseTenantValueTag + dwMybatisSqlStatementAffix;
    
    /**
     * A single space escaped for regex replacement, so a removed tag cannot glue together the
     * tokens on either side of it.
     */
    private static final String _matchQuoteEmpty = Matcher.quoteReplacement(" ");
    
    /**
     * Management-field tags are filled or stripped for these statement types; for other types
     * sqlCommandReplace leaves them untouched.
     */
    private static final HashSet<SqlCommandType> MgmtSqlCommandTypeSet = new HashSet<SqlCommandType>(
            Arrays.asList(SqlCommandType.INSERT,SqlCommandType.UPDATE));
    
    String regEx = "(?s).%%\\{.*?"+tenantColumnName+"\\}"+dwMybatisSqlStatementAffix;
    String regExCheckTenantTag = "(?s).*?"+tenantColumnName+"\\}"+dwMybatisSqlStatementAffix;
    
    /**
     * basePrefixRegexp and basePostfixRegexp match the %%{ opener and }%% closer;
     * regExTagWithAlias matches a whole aliased tenant tag such as %%{t.col}%%, where the alias
     * may hold word characters, slashes and hyphens.
     */
    String basePrefixRegexp = "(?s)%{2}\\{";
    String basePostfixRegexp = "\\}%{2}";
    String regExTagWithAlias = basePrefixRegexp+"[/\\w-]+\\."+tenantColumnName+basePostfixRegexp;
    String postfixRegex = "."+tenantColumnName+basePostfixRegexp;
    private Pattern patternTagWithAlias = Pattern.compile(regExTagWithAlias);
    
    /** 租戶攔截處理器 */
    private TenantLineHandler tenantLineHandler;

    public DWMybatisTenantLineInnerInterceptor(TenantLineHandler tenantLineHandler) {
        super(tenantLineHandler);

        // 補充賦值, 子類無法訪問
        this.tenantLineHandler = tenantLineHandler;
    }
    
    /**
     * When any tag is found, the parent's automatic tenant handling is skipped for this statement
     * and the tags are resolved in place, using the mapped statement taken from the handler.
     */
    @Override
    public void beforePrepare(StatementHandler sh, Connection connection, Integer transactionTimeout) {
        // 檢查 Sql 語句中是否有 TAG
        BoundSql boundSql = sh.getBoundSql();
        boolean tagExisted = DWMybatisSqlStatementHelper.checkTagExist(boundSql.getSql());
        if(tagExisted) {
        	PluginUtils.MPStatementHandler mpSh = PluginUtils.mpStatementHandler(sh);
            MappedStatement ms = mpSh.mappedStatement();
            processTenantIsolation(ms, boundSql);
        } else {
        	super.beforePrepare(sh, connection, transactionTimeout);
        }
    }
    
    /**
     * Tagged SQL gets no work here, so the parent does not add its own tenant condition to a query
     * whose tags beforePrepare resolves.
     */
    @Override
    public void beforeQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds,
            ResultHandler resultHandler, BoundSql boundSql) throws SQLException {
    	
    	// 檢查 Sql 語句中是否有 TAG
    	boolean tagExisted = DWMybatisSqlStatementHelper.checkTagExist(boundSql.getSql());
    	if(!tagExisted) {
    		super.beforeQuery(executor, ms, parameter, rowBounds, resultHandler, boundSql);
    	}
    }
    
    /**
     * Runs filterSqlStatement and times it for the debug log. Checked exceptions from reflection
     * or from loading the resolver class are rethrown inside a RuntimeException, because
     * beforePrepare declares none.
     */
    private void processTenantIsolation(MappedStatement ms, BoundSql boundSql) {

    	StopWatch stopWatch = new StopWatch();
    	stopWatch.start();
    	
    	try {
    		filterSqlStatement(boundSql,ms);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    	
    	if(_logger.isDebugEnabled()) {
    		_logger.debug(String.format(_LOGTAG+" %s filterSqlStatement() costs %d (ms)", ms.getId(), stopWatch.getTime()));
        }
    	stopWatch.reset();
    }
    
    /**
     * 處理 SQL statement, 將指定的 tag 替換為正確的 sql command.
     * @param boundSql
     * @param mappedStatement
     * @throws Exception 
     */
    private void filterSqlStatement(BoundSql boundSql,MappedStatement mappedStatement) throws Exception {
    	SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
    	
    	String sqlCommand = boundSql.getSql();
    	if(_logger.isDebugEnabled()) {
    		_logger.debug(_LOGTAG+"[filterSqlStatement] TenantEnabled:"+DWTenantUtils.isTenantenabled()+",before sql command:"+sqlCommand);
    	}
    	Object parameterObject = boundSql.getParameterObject();

		// A fresh DWDataSetOperationOption is the fallback when the parameter is not a ParamMap or
		// holds no IDWSQLOptions value.
		IDWSQLOptions dataOptions = new DWDataSetOperationOption();
    	
    	// 取方法參數中第一個 IDWSQLOptions 作為資料選項
    	if(parameterObject != null && parameterObject instanceof MapperMethod.ParamMap) {
    		MapperMethod.ParamMap<?> methodParaMeter = (MapperMethod.ParamMap<?>) parameterObject;
    		// The first IDWSQLOptions value met while iterating wins and the loop stops, so any
    		// further options objects are ignored.
    		for(Map.Entry<String, ?> entry : methodParaMeter.entrySet()) {
    			Object paramValue = entry.getValue();
    			if(paramValue instanceof IDWSQLOptions) {
    				dataOptions = (IDWSQLOptions)paramValue;
    				if(_logger.isDebugEnabled()) {
    		        	_logger.debug(String.format("%s dataOptions:%s",_LOGTAG, dataOptions.toString()));
    		        }
    				break;
    			}
    		}
    	}
        
        sqlCommand = this.sqlCommandReplace(sqlCommandType, sqlCommand, dataOptions);
        
        // BoundSql offers no setter for its SQL text, so the private sql field is written by
        // reflection; later calls to getSql on this BoundSql see the rewritten text.
        Field field = boundSql.getClass().getDeclaredField("sql");
        field.setAccessible(true);
        field.set(boundSql, sqlCommand);
    }
    
    @Deprecated
    private void filterSqlStatementOrg(BoundSql boundSql, Map<String, Object> mapperStatementInfo) throws Exception {
    	SqlCommandType sqlCommandType = (SqlCommandType)mapperStatementInfo.get("sqlCommandType");
    	
    	String sqlCommand = boundSql.getSql();
    	if(_logger.isDebugEnabled()) {
    		_logger.debug(_LOGTAG+"[filterSqlStatement] TenantEnabled:"+DWTenantUtils.isTenantenabled()+",before sql command:"+sqlCommand);
    	}
    	
        IDWSQLOptions dataOptions = (IDWSQLOptions) MapUtils.getObject(mapperStatementInfo, "dataOptions",null);
        
        sqlCommand = this.sqlCommandReplace(sqlCommandType, sqlCommand, dataOptions);
        
        Field field = boundSql.getClass().getDeclaredField("sql");
        field.setAccessible(true);
        field.set(boundSql, sqlCommand);
    }
    
    /**
     * Builds the final SQL in three passes. Ignore tags are always stripped. Tenant tags are
     * filled or stripped depending on whether DWSQLTenantIsolationFilter enables isolation for
     * these options. For INSERT and UPDATE, management-field tags are filled or stripped. Each tag
     * that is removed leaves one space.
     */
    private String sqlCommandReplace(SqlCommandType sqlCommandType, String sqlCommand, IDWSQLOptions dataOptions) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

    	// 移除 Tenant Tag
        sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlIgnoreTenantTagDD), _matchQuoteEmpty);
        sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlIgnoreTenantNameTagDD), _matchQuoteEmpty);
        sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlIgnoreTenantValueTagDD), _matchQuoteEmpty);
            
        boolean tenantEnabled = DWSQLTenantIsolationFilter.isEnabled(dataOptions);
        String tenantLogPrefix = _LOGTAG+"[sqlCommandReplace] tenantEnabled("+tenantEnabled+") ";
        if(tenantEnabled) {
        	sqlCommand = covertTenantTag(sqlCommand);
        }else {
        	// 移除 Tenant Tag
        	sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantTagDD), _matchQuoteEmpty);
        	sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantNameTagDD), _matchQuoteEmpty);
        	sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantValueTagDD), _matchQuoteEmpty);
        	
        	// Aliased tenant tags are not covered by the three fixed strings above, so the pattern
        	// removes them; with isolation off, x=1 %%{t.col}%% becomes x=1 followed by spaces.
        	Matcher matcher = patternTagWithAlias.matcher(sqlCommand);
        	if (matcher.find()) {
                sqlCommand=matcher.replaceAll(_matchQuoteEmpty);
            }
        }
        
        //檢查 sql 是否含有 tag
        if(_logger.isDebugEnabled()) {
        	// Debug only, and the SQL is not changed here; matches tests the whole text, so this
        	// branch is taken when the SQL ends with the tenant column name followed by }%%.
        	if(sqlCommand.matches(regExCheckTenantTag)){
        		_logger.debug(tenantLogPrefix+" after clean tag, something wrong. Full sql:"+sqlCommand);
        	}else {
        		_logger.debug(tenantLogPrefix+" after clean tag, "+StringUtils.abbreviate(sqlCommand, 0,sqlLogMaxLength));
        	}
        }
        
        // for Management Field
    	if(MgmtSqlCommandTypeSet.contains(sqlCommandType)) {
    		
    		String mgmtLogPrefix = _LOGTAG+"[sqlCommandReplace] ";
    		
    		// Management fields are filled only when default DAO properties exist, the feature is
    		// switched on in them, and DWSQLManagementFieldFilter enables it for these options;
    		// otherwise the tags below are simply removed.
    		DWDaoProperties dwDaoProperties = DWDaoProperties.getDefaultProperties();
    		if(dwDaoProperties != null 
    				&& dwDaoProperties.getMgmtFieldProperties().isMgmtFieldEnabled()){
    			boolean mgmtEnabled = DWSQLManagementFieldFilter.isEnabled(dataOptions);
    			mgmtLogPrefix = mgmtLogPrefix + "mgmtEnabled("+mgmtEnabled+") "; 
    			if(mgmtEnabled) {
    				sqlCommand = covertMgmtTag(sqlCommand, dataOptions);
    			}
    		}
    		
    		// Runs whether or not covertMgmtTag was called, turning any management tag still
    		// present into a space; after covertMgmtTag returns, none of these four tags remain.
    		sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_DISABLE_MGMT_FIELDS), _matchQuoteEmpty);
    		sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_COLUMNS), _matchQuoteEmpty);
    		sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_PARAMS), _matchQuoteEmpty);
    		sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS), _matchQuoteEmpty);
    		
    		//檢查 sql 是否含有 tag
            if(_logger.isDebugEnabled()) {
        		_logger.debug(mgmtLogPrefix+" after clean tag, "+StringUtils.abbreviate(sqlCommand, 0,sqlLogMaxLength));
            }
    	}
    	
    	return sqlCommand;
    }
    
    /**
     * Renders each value as a values-list entry with a leading comma. Strings are quoted with
     * inner single quotes doubled, Dates are quoted in their toString form, and anything else,
     * null included, is written as is. For example, the values ab'c and 5 give , 'ab''c' , 5 and
     * an empty list gives an empty string.
     */
    private String getInsertOrUpdateMgmtValueSql(List<Object> insertOrUpdateValues) {
    	
		StringBuffer returnValue = new StringBuffer();
		for(Object rowValue : insertOrUpdateValues) {
			if(rowValue instanceof String) {
				returnValue.append(", '"+((String) rowValue).replace("'", "''")+"' ");
			}else if(rowValue instanceof Date) {
				returnValue.append(", '"+rowValue+"' ");
			}else {
				returnValue.append(", "+rowValue+" ");
			}
		}
		return returnValue.toString();
    }
    
    @Override
    public void setProperties(Properties properties) {
        // Only an all-digit value replaces the log length limit; a missing, negative or
        // non-numeric value keeps the current one, while a digit string beyond int range makes
        // createInteger throw.
        String sqlLogMaxLength = properties.getProperty("sqlLogMaxLength");
        if (NumberUtils.isDigits(sqlLogMaxLength)) {
            this.sqlLogMaxLength = NumberUtils.createInteger(sqlLogMaxLength);
        }
    }

    /**
     * Fills tenant tags with the tenant id read from the current DWServiceContext profile, which
     * must be a Long when present. With id 42 and tenant column col, %%{col}%% becomes and col=
     * 42, %%{tenantName}%% becomes , col and %%{tenantValue}%% becomes , 42, each with the spacing
     * shown in the replacements.
     */
    public String covertTenantTag(String sqlCommand) {
    	
    	Long tenantsid = null;
    	
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        if(profile.containsKey(IAM_TENANTSIDKEY)) {
        	tenantsid = (Long)profile.get(IAM_TENANTSIDKEY);
        }
        
        try {
			Statements statements = CCJSqlParserUtil.parseStatements(sqlCommand);
			Statement statement = statements.getStatements().get(0);
			if (statement instanceof Insert) {
			} else if (statement instanceof Select) {
			} else if (statement instanceof Update) {
			} else if (statement instanceof Delete) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // SQL without a tenant tag is returned unchanged and needs no tenant id; once a tenant tag
        // is present, a missing id raises a DWDataException.
        if(DWMybatisSqlStatementHelper.checkTagTenantExist(sqlCommand)) {
        	// exist '%%{tenantSid}%%' tag
        	if(tenantsid == null) {
        		throw new DWDataException("13013", String.format("[DWSQLTenantIsolationFilter.doFilter] %s is missing in profile.",tenantColumnName)); 
        	}
        	
        	if(sqlCommand.contains(sqlTenantTagDD)) {
        		sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantTagDD), 
            			Matcher.quoteReplacement(" and "+tenantColumnName+"= "+ tenantsid+" "));
            }
            if(sqlCommand.contains(sqlTenantNameTagDD)) {
            	sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantNameTagDD), 
            			Matcher.quoteReplacement(", "+tenantColumnName));
            }
            if(sqlCommand.contains(sqlTenantValueTagDD)) {
            	// 租戶注入值
            	sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantValueTagDD),
                		Matcher.quoteReplacement(", "+tenantsid+" "));
            }
            
            // Aliased tags, traced with id 42: in %%{t.col}%% the opener becomes and followed by a
            // space and the closer becomes = 42, giving and t.col = 42 with no space in front, so
            // the SQL needs one before the tag. The matcher keeps scanning the text it was created
            // on, and each replaceAll changes every copy of that tag, so a repeat found later
            // changes nothing more.
            Matcher matcher = patternTagWithAlias.matcher(sqlCommand);
            while (matcher.find()) {
            	String source = matcher.group();
            	String target = source.replaceAll(basePrefixRegexp, "and ");
            	target = target.replaceAll(basePostfixRegexp, " = "+tenantsid);
            	
            	if(_logger.isDebugEnabled()) {
                	_logger.debug(String.format(_LOGTAG+" replace '%s' to '%s' ", source, target));
                }
            	
            	sqlCommand = sqlCommand.replaceAll(Pattern.quote(source), target);
            }
        }
        
    	if(_logger.isDebugEnabled()) {
    		_logger.debug(_LOGTAG+"[covertTenantTag] result sqlCommand:"+sqlCommand);
    	}
    	
        return sqlCommand;
    }
    
    /**
     * Loads the resolver class named in the DAO properties through DWApplicationClassLoader and
     * creates a new instance on every call. Field names and values come from the resolver that
     * DWSQLManagementFieldFilter hands back. The properties are not null-checked here;
     * sqlCommandReplace calls this only after checking them. Each tag is replaced only if present,
     * and hasTag only feeds the debug log.
     */
    public String covertMgmtTag(String sqlCommand, IDWSQLOptions dataOptions) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    	
    	String mgmtFieldResolverClazz = DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().getMgmtFieldResolver();
    	
    	Class<?> resolverClass = DWApplicationClassLoader.getInstance().loadClass(mgmtFieldResolverClazz);
    	IDWManagementFieldResolver resolver = (IDWManagementFieldResolver)resolverClass.newInstance();
		DWSQLManagementFieldFilter filter = new DWSQLManagementFieldFilter(resolver);
		
		IDWManagementFieldResolver mgmtFieldResolver = filter.getMgmtFieldResolver();
		final String[] insertFields = mgmtFieldResolver.getInsertFields(); 
		final String[] updateFields = mgmtFieldResolver.getUpdateFields();
		
		// With no insert fields, both insert tags collapse to nothing, so the column list and the
		// values list stay in step.
		boolean insertFieldCountZero = insertFields.length == 0;
		
		boolean hasTag = false;
		if(sqlCommand.contains(DWMybatisSqlManagementField.TAG_DISABLE_MGMT_FIELDS)) {
			hasTag = true;
			sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_DISABLE_MGMT_FIELDS), "");
		}
		
		if(sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_COLUMNS)) {
			hasTag = true;
			
			// For example, fields f1 and f2 give , f1, f2 and an empty field array gives an empty
			// string.
			String replacedColumnString = (insertFieldCountZero ? "":", ") + String.join(", ", insertFields);
			
			sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_COLUMNS), replacedColumnString);
		}
		
		if(sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_PARAMS)) {
			hasTag = true;
			
			String paramValues = getInsertOrUpdateMgmtValueSql(mgmtFieldResolver.getInsertFieldValues());
			
			String replacedParameterString = (insertFieldCountZero ? "":paramValues);
			
			sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_PARAMS), Matcher.quoteReplacement(replacedParameterString));
		}
		
		if(sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS)) {
			hasTag = true;
			
			List<String> columnValueSetList = new ArrayList<>();
			// Each update field becomes field=value, prefixed by the alias from the options unless
			// that alias is empty. Values are quoted with inner quotes doubled even when numeric,
			// and null is written bare. With alias t, f1 = 7 and f2 = null, the tag becomes ,
			// t.f1='7', t.f2=null.
			String updateFieldAliasName = DWMybatisSqlManagementField.getManagementFieldAliasName(dataOptions);
			for(String updateField : updateFields) {
				
				Object value = mgmtFieldResolver.getFieldValue(updateField);
				
				String columnValueSet = null;
				if("".equals(updateFieldAliasName)) {
					columnValueSet = updateField+"=";
				}else {
					columnValueSet = updateFieldAliasName +"." +updateField+"=";
				}
				columnValueSet += (value == null?"null":"'"+value.toString().replace("'", "''")+"'");
				columnValueSetList.add(columnValueSet);
			}
			
			String replacedParameterString = (columnValueSetList.size() == 0 ? "":", ") + String.join(", ", columnValueSetList);
			
			sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS), Matcher.quoteReplacement(replacedParameterString));
		}
		
    	if(_logger.isDebugEnabled()) {
    		_logger.debug(_LOGTAG+String.format("[covertMgmtTag] hasTag(%b), result sqlCommand:%s",hasTag, 
    				StringUtils.abbreviate(sqlCommand, 0, sqlLogMaxLength)));
    	}
    	
        return sqlCommand;
    }
    
    /**
     * 建立指定表的租戶條件表達式
     *
     * @param table 表
     * @param where where語句
     */
    @Override
    public Expression buildTableExpression(final Table table, final Expression where, final String whereSegment) {     
    	// Returning null adds no tenant condition for this table; the table name is checked with
    	// ignoreTable first.
    	if (tenantLineHandler.ignoreTable(table.getName())) {
            // 過濾退出執行
            return null;
        }

        if (table.getAlias() == null) {
            return new EqualsTo(getAliasColumn(table), tenantLineHandler.getTenantId());
        }

        // An aliased table is also skipped when its alias alone passes ignoreTable.
        if (tenantLineHandler.ignoreTable(table.getAlias().getName())) {
            // 過濾退出執行
            return null;
        }

        // The condition compares the tenant column, as getAliasColumn builds it for this table,
        // with the handler's tenant id expression, the same as in the no-alias branch above.
        return new EqualsTo(getAliasColumn(table), tenantLineHandler.getTenantId());
    }
}
