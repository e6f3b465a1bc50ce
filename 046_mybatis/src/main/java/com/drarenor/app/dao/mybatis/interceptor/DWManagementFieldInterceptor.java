/*
 * MyBatis plugin that rewrites INSERT and UPDATE SQL just before a JDBC statement is prepared,
 * appending management columns with values from an IDWManagementFieldResolver. intercept checks
 * the global enable flag, unwraps plugin proxies to reach the mapped statement, and leaves tagged
 * SQL alone. It then parses the SQL with JSqlParser, lets processInsert or processUpdate edit the
 * parsed tree, and writes the regenerated text back into BoundSql. Tables and fields are filtered
 * through DWManagementFieldUtil.isIgnore against both the table name and its alias, and values are
 * inlined as SQL literals rather than bound parameters.
 */
package com.drarenor.app.dao.mybatis.interceptor;

import com.drarenor.app.dao.filter.IDWManagementFieldResolver;
import com.drarenor.app.dao.mybatis.utils.DWManagementFieldUtil;
import com.drarenor.app.dao.mybatis.utils.DWMybatisSqlStatementHelper;
import com.drarenor.app.dao.properties.DWDaoProperties;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.springframework.beans.factory.InitializingBean;

/**
 * prepare runs before the JDBC statement is created from BoundSql, so SQL text changed here is
 * what gets prepared.
 */
@Intercepts({
		@Signature(type = StatementHandler.class, method = "prepare", args = { Connection.class, Integer.class })
	})
public class DWManagementFieldInterceptor implements Interceptor, InitializingBean {
	
	private static Log log = LogFactory.getLog(DWManagementFieldInterceptor.class);

	// Supplies the field names for inserts and updates and each field's value; it is queried again
	// on every intercepted statement.
	IDWManagementFieldResolver resolver;
	
	public DWManagementFieldInterceptor(IDWManagementFieldResolver resolver) {
        this.resolver = resolver;
	}
	
	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		if(log.isDebugEnabled()) {
			log.debug(String.format("DWManagementFieldInterceptor intercept method(name=%s)...", invocation.getMethod().getName()));
		}
		
		// The flag is read on each call, so while it is off, every statement proceeds unmodified.
		if(!(DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().isMgmtFieldEnabled())) {
			return invocation.proceed();
		}
		StatementHandler statementHandler = (StatementHandler)realTarget(invocation.getTarget());
        // Reads the "delegate" field by reflection, which expects the unwrapped handler to be
        // MyBatis's RoutingStatementHandler.
        StatementHandler delegateStatementHandler = (StatementHandler) SystemMetaObject.forObject(statementHandler).getValue("delegate");
        MappedStatement mappedStatement = (MappedStatement) SystemMetaObject.forObject(delegateStatementHandler).getValue("mappedStatement");
        // 拦截新增或更新语句
        if (mappedStatement.getSqlCommandType()== SqlCommandType.INSERT || mappedStatement.getSqlCommandType()== SqlCommandType.UPDATE) {
        	BoundSql boundSql = statementHandler.getBoundSql();
        	MetaObject boundSqlMetaObject = SystemMetaObject.forObject(boundSql);
        	String sql = boundSql.getSql();
        	
        	// SQL for which checkTagExist returns true proceeds without being parsed or changed.
        	if(DWMybatisSqlStatementHelper.checkTagExist(boundSql.getSql())) {
        		return invocation.proceed();
        	}
        	
    		// A parse failure throws JSQLParserException out of intercept, so the statement does
    		// not run.
    		Statement statement = CCJSqlParserUtil.parse(sql);
    		
    		if(statement instanceof Insert) {
    			this.processInsert((Insert)statement);
    		}
    		else if(statement instanceof Update) {
    			this.processUpdate((Update)statement);
    		}
    		
    		// BoundSql has no setter for its SQL, so the field is written through MetaObject.
    		boundSqlMetaObject.setValue("sql", statement.toString());
    		
        }
		return invocation.proceed();
	}

	// Unwraps nested plugin proxies down to the actual target object
	public static <T> T realTarget(Object target) {     
        // Each plugin layer is a JDK proxy whose handler keeps the wrapped object in "target", so
        // recursion peels one layer per call until a non-proxy remains.
        if (Proxy.isProxyClass(target.getClass())) {     
            MetaObject metaObject = SystemMetaObject.forObject(target);     
            return realTarget(metaObject.getValue("h.target"));     
        }     
        return (T) target;     
    }
	
	private void processInsert(Insert insert) {
		Table table = insert.getTable();
		
		if((DWManagementFieldUtil.isIgnore(table.getName())) ||
				(table.getAlias() != null && DWManagementFieldUtil.isIgnore(table.getAlias().getName()))) {
			return;
		}
		
		// For ON DUPLICATE KEY UPDATE, each non-ignored update field is also appended as a
		// table-qualified column plus its value.
		if(insert.isUseDuplicate()) {
			String[] updateFields = resolver.getUpdateFields();
			
			for(String fieldsName : updateFields) {
				if(this.isIgnorField(table, fieldsName)) {
					continue;
				}
				
				insert.getDuplicateUpdateColumns().add(new Column(table, fieldsName));
				insert.getDuplicateUpdateExpressionList().add(this.getValueExpression(fieldsName));
			}
		}
		
		List<Column> columns = insert.getColumns();
		
		String[] insertFields = resolver.getInsertFields();

		ItemsList itemsList = insert.getItemsList();
		
		// Example: INSERT INTO t(a) VALUES (1),(2) with insert field "creator" becomes columns a,
		// creator, and each row gets the creator literal appended.
		for(String fieldsName : insertFields) {
			// Inserts without a values list, such as INSERT ... SELECT, or without an explicit
			// column list get no added columns.
			if(insert.getItemsList() == null || columns == null) {
				continue ;
			}
			else if(this.isIgnorField(table, fieldsName)) {
				continue;
			}
			
			columns.add(new Column(fieldsName));
			// A multi-row VALUES list gets the value added to every row; otherwise the list is
			// treated as a single row.
			if(itemsList instanceof MultiExpressionList) {
				((MultiExpressionList)itemsList).getExpressionLists().forEach(el -> {
					el.getExpressions().add(this.getValueExpression(fieldsName));
				});
			}
			else {
				((ExpressionList) itemsList).getExpressions().add(this.getValueExpression(fieldsName));
			}
		}
	}
	
	// Example: UPDATE t SET a=1 WHERE id=2 with update field "modifier" becomes UPDATE t SET a=1,
	// modifier='value' WHERE id=2.
	private void processUpdate(Update update) {
		Table table = update.getTable();
		if((DWManagementFieldUtil.isIgnore(table.getName())) || 
				(table.getAlias() != null && DWManagementFieldUtil.isIgnore(table.getAlias().getName()))) {
			return;
		}
		
		String[] updateFields = resolver.getUpdateFields();
		
		for(String fieldsName : updateFields) {
			if(this.isIgnorField(table, fieldsName)) {
				continue;
			}
			
			update.getUpdateSets().add(new UpdateSet(new Column(fieldsName), this.getValueExpression(fieldsName)));
		}
		
	}
	
	private Expression getValueExpression(String filedName) {
		// A null value from the resolver reaches toString below and throws NullPointerException.
		Object fieldValue = resolver.getFieldValue(filedName);
		
		// Time and Timestamp are checked before Date because both are Date subclasses; any other
		// Date is converted to java.sql.Date.
		if(fieldValue instanceof Time) {
			TimeValue timeValue = new TimeValue();
			return timeValue.withValue((Time)fieldValue);
		}
		else if(fieldValue instanceof Timestamp) {
			TimestampValue timestampValue = new TimestampValue();
			timestampValue.setValue((Timestamp)fieldValue);
			return timestampValue;
		}
		else if(fieldValue instanceof Date) {
			return new DateValue(new java.sql.Date(((Date)fieldValue).getTime()));
		}
		
		// escape single quotes so the value stays a single SQL string literal
		return new StringValue(fieldValue.toString().replace("'", "''"));
	}
	
	// A field is skipped when it is ignored for either the table name or the table's alias.
	private boolean isIgnorField(Table table, String fieldsName) {
		if(DWManagementFieldUtil.isIgnore(table.getName(), fieldsName) ||
				(table.getAlias() != null && DWManagementFieldUtil.isIgnore(table.getAlias().getName(), fieldsName))) {
			return true;
		}
		return false;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		
		
	}

	
}//end class
