/*
 * Rewrites the SQL of MyBatis INSERT and UPDATE statements just before they are prepared, adding
 * management columns whose names and values come from the injected resolver. intercept unwraps the
 * statement handler to reach the MappedStatement, parses the bound SQL with JSqlParser, and passes
 * the parsed tree to processInsert or processUpdate. Those methods edit the tree in place, and
 * intercept writes its rendering back into the BoundSql before calling proceed. Tables and columns
 * can be excluded by name or alias through DWManagementFieldUtil. The global management-field
 * switch and a skip tag in the SQL can bypass all of this.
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
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.RowConstructor;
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
 * Hooking prepare means the SQL is rewritten after parameter binding has produced the final SQL
 * text, but before the JDBC statement is created from it.
 */
@Intercepts({@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class})})
public class DWManagementFieldInterceptor implements Interceptor,InitializingBean {
    private static Log log = LogFactory.getLog(DWManagementFieldInterceptor.class);

    // Supplies the insert and update field names and a fresh value for each field name.
    IDWManagementFieldResolver resolver;

    public DWManagementFieldInterceptor(IDWManagementFieldResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        if ( log.isDebugEnabled()) {
            log.debug(String.format("DWManagementFieldInterceptor intercept method(name=%s)...",invocation.getMethod().getName()));
        }

        // The switch is read on every call, so toggling the default properties takes effect
        // without re-registering the interceptor.
        if(DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().isMgmtFieldEnabled()) {
            // The handler given to prepare is normally MyBatis's routing handler, which keeps the
            // real handler in its "delegate" field, and that handler holds the MappedStatement.
            StatementHandler statementHandler = (StatementHandler) realTarget(invocation.getTarget());
            StatementHandler delegateStatementHandler = (StatementHandler) SystemMetaObject
                    .forObject(statementHandler).getValue("delegate");
            MappedStatement mappedStatement = (MappedStatement) SystemMetaObject
                    .forObject(delegateStatementHandler).getValue("mappedStatement");
            // Statements typed as anything other than INSERT or UPDATE are never parsed, so their
            // SQL text is passed on unchanged.
            if (!(mappedStatement.getSqlCommandType() == SqlCommandType.INSERT || mappedStatement.getSqlCommandType() == SqlCommandType.UPDATE)) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("not support process statement[type = %s] management field!", mappedStatement.getSqlCommandType()));
                }
                return invocation.proceed();
            }

            // BoundSql exposes no setter for its SQL, so the MetaObject is kept to overwrite the
            // "sql" field by reflection afterwards.
            BoundSql boundSql = statementHandler.getBoundSql();
            MetaObject boundSqlMetaObject = SystemMetaObject.forObject(boundSql);
            String sql = boundSql.getSql();

            //检测是否有需要跳过sql改写的标记位
            if(DWMybatisSqlStatementHelper.checkTagExist(boundSql.getSql())){
                return invocation.proceed();
            }

            // A parse failure throws out of intercept, so the statement is not prepared.
            Statement statement = CCJSqlParserUtil.parse(sql);

            if(statement instanceof Insert){
                if ( log.isDebugEnabled()) {
                    log.debug("process [insert] statement management field...");
                }
                processInsert((Insert)statement);
            }else if(statement instanceof Update){
                if ( log.isDebugEnabled()) {
                    log.debug("process [update] statement management field......");
                }
                processUpdate((Update) statement);
            }else {
                // Even in this case, the SQL written back below is the parser's re-rendering of
                // the statement, so its formatting can differ from the mapper's text.
                if (log.isDebugEnabled()) {
                    log.debug(String.format("not support process statement[type = %s] management field!", mappedStatement.getSqlCommandType()));
                }
            }

            //回填sql到BoundSql中
            boundSqlMetaObject.setValue("sql", statement.toString());
        }else{
            if ( log.isDebugEnabled()) {
                log.debug("default dao properties management field is disabled!");
            }
        }
        return invocation.proceed();
    }

    // Each plugin wraps the target in a JDK proxy whose handler keeps the wrapped object in
    // "target". Recursing through "h.target" peels nested plugin layers until a non-proxy object
    // is reached.
    public static <T> T realTarget(Object target) {
        if (Proxy.isProxyClass(target.getClass())) {
            MetaObject metaObject = SystemMetaObject.forObject(target);
            return realTarget(metaObject.getValue("h.target"));
        }
        return (T) target;
    }

    private void processInsert(Insert insert){
        Table table = insert.getTable();
        // A match on either the table name or its alias skips the whole statement.
        if(DWManagementFieldUtil.isIgnore(table.getName()) || (table.getAlias() != null && DWManagementFieldUtil.isIgnore(table.getAlias().getName())) ){
            if ( log.isDebugEnabled()) {
                log.debug(String.format("management field ignores table(name=%s, alias=%s)!",table.getName(), table.getAlias()));
            }
            return;
        }
        // For ON DUPLICATE KEY UPDATE, columns and expressions are kept as two parallel lists.
        // Each field is added to both so that column i still pairs with expression i.
        if(insert.isUseDuplicate()){
            String[] updateFields = resolver.getUpdateFields();
            for (String fieldsName : updateFields) {
                // The columns here are qualified with the table, unlike the plain columns that
                // processUpdate adds.
                if(!isIgnorField(table,fieldsName)) {
                    insert.getDuplicateUpdateColumns().add(new Column(table, fieldsName));
                    insert.getDuplicateUpdateExpressionList().add(getValueExpression(fieldsName));
                }
            }
        }
        // The parsed column list is modified in place, so added columns appear in the rendered SQL
        // without being set back.
        List<Column> columns = insert.getColumns();
        String[] insertFields = resolver.getInsertFields();
        // An insert without an items list, such as one fed by a SELECT, or without a column list
        // is left as parsed. Any ON DUPLICATE update fields already added above still remain.
        if (insert.getItemsList() == null || columns == null){ //TODO 暂时不支持查询的插入
            return;
        }
        ItemsList itemsList = insert.getItemsList();
        // Each field adds one column and one value to every row, keeping each row's width equal to
        // the column count. For example, with insert field create_by, "INSERT INTO t(a) VALUES
        // (1),(2)" becomes columns (a, create_by) and rows (1, v) and (2, v).
        for (String fieldsName : insertFields) {
            if(!isIgnorField(table,fieldsName)) {
                columns.add(new Column(fieldsName));
                // getValueExpression runs once per row, so the resolver is asked for a value each
                // time.
                if(itemsList instanceof MultiExpressionList){
                    ((MultiExpressionList)itemsList).getExpressionLists().forEach(el -> el.getExpressions().add(getValueExpression(fieldsName)));
                }else if(!((ExpressionList)itemsList).getExpressions().isEmpty() && ((ExpressionList)itemsList).getExpressions().get(0) instanceof RowConstructor){
                    // "VALUES (a, b), (c, d)" parses into one list of row constructors, one a row.
                    ((ExpressionList)itemsList).getExpressions().forEach(row -> ((RowConstructor) row).getExprList().getExpressions().add(getValueExpression(fieldsName)));
                }else{
                    ((ExpressionList)itemsList).getExpressions().add(getValueExpression(fieldsName));
                }
            }
        }
    }

    private void processUpdate(Update update){
        // The ignore rules match those of processInsert: a hit on the table name or alias leaves
        // the UPDATE untouched.
        Table table = update.getTable();
        if(DWManagementFieldUtil.isIgnore(table.getName()) || ( table.getAlias() != null && DWManagementFieldUtil.isIgnore(table.getAlias().getName()) )){
            if ( log.isDebugEnabled()) {
                log.debug(String.format("management field ignores table(name=%s, alias=%s)!",table.getName(), table.getAlias()));
            }
            return;
        }

        String[] updateFields = resolver.getUpdateFields();
        for (String fieldsName : updateFields) {
            if(!isIgnorField(table,fieldsName)) {
                // Each field becomes an extra "column = value" entry appended after the
                // statement's existing SET entries.
                update.getUpdateSets().add(new UpdateSet(new Column(fieldsName), getValueExpression(fieldsName)));
            }
        }
    }

    // The order of the checks matters because java.sql.Time and java.sql.Timestamp both extend
    // java.util.Date. If the Date branch came first, a Timestamp would become a DATE literal and
    // lose its time of day. A java.sql.Date value still takes the Date branch.
    private Expression getValueExpression(String filedName){
        Object fieldValue = resolver.getFieldValue(filedName);
        if(fieldValue instanceof Time){
            TimeValue timeValue = new TimeValue();
            return timeValue.withValue((Time) fieldValue);
        } else if (fieldValue instanceof Timestamp) {
            TimestampValue timestampValue = new TimestampValue();
            timestampValue.setValue((Timestamp) fieldValue);
            return timestampValue;
        } else if (fieldValue instanceof Date) {
            return new DateValue(new java.sql.Date(((Date) fieldValue).getTime()));
        } else if (fieldValue == null) {
            return new NullValue();
        }else {
            // Any other value becomes a quoted string literal. A null field value becomes
            // a SQL NULL above.
            return new StringValue(fieldValue.toString());
        }
    }

    /**
     * 判断表或表字段是否需要跳过管控字段处理，表名或别名仅需一个满足，即跳过处理
     * @param table 所属表
     * @param fieldsName 字段名称
     * @return 是否跳过
     */
    private boolean isIgnorField(Table table, String fieldsName){
        // The field is skipped if the rule matches under either the table name or the alias.
        if(DWManagementFieldUtil.isIgnore(table.getName(), fieldsName) || ( table.getAlias() != null &&  DWManagementFieldUtil.isIgnore(table.getAlias().getName(),fieldsName))){
            return true;
        }
        return false;
    }

    @Override
    public void afterPropertiesSet() throws Exception {

    }
}
