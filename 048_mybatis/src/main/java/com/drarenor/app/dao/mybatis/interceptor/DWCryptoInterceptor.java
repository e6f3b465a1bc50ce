/*
 * MyBatis plugin on StatementHandler.prepare that rewrites the bound SQL before it is prepared,
 * wrapping chosen columns in MySQL-style AES functions. It looks up IDWSQLOptions in the parameter
 * object, parses the SQL with JSqlParser, edits the parsed tree in place for an insert, update or
 * plain select, and writes the tree's text back into the BoundSql through MyBatis reflection.
 * Statements without options, or with empty encrypt and decrypt settings, are not parsed and keep
 * their original text.
 */
package com.drarenor.app.dao.mybatis.interceptor;

import com.drarenor.app.dao.dbutils.Aes;
import com.drarenor.app.dao.dbutils.DecryptColumnType;
import com.drarenor.app.data.DWSQLOptionsBuilder;
import com.drarenor.app.data.IDWSQLOptions;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.RowConstructor;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.SystemMetaObject;

/**
 * Column encryption of MyBatis statements, as the DAO does it: the options passed among the mapper
 * arguments name the columns written as HEX(AES_ENCRYPT(value, key)) by inserts
 * and updates (encrypt) and the columns read back through AES_DECRYPT by selects (decrypt). The
 * key is derived from the appId (Aes.getKey).
 */
@Intercepts({ @Signature(type = StatementHandler.class, method = "prepare", args = { Connection.class, Integer.class }) })
public class DWCryptoInterceptor implements Interceptor {

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
		BoundSql boundSql = statementHandler.getBoundSql();
		IDWSQLOptions options = getOptions(boundSql.getParameterObject());
		if (options != null) {
			Set<String> encryptColumns = options.get(DWSQLOptionsBuilder.OPTION_ENCRYPT, Collections.<String>emptySet());
			Map<String, DecryptColumnType> decryptColumns = options.get(DWSQLOptionsBuilder.OPTION_DECRYPT,
					Collections.<String, DecryptColumnType>emptyMap());
			// Parsing happens only when one of the two settings is non-empty, so statements
			// without crypto columns skip JSqlParser entirely.
			if (!encryptColumns.isEmpty() || !decryptColumns.isEmpty()) {
				Statement statement = CCJSqlParserUtil.parse(boundSql.getSql());
				// One key from Aes.getKey is embedded as a string literal in every expression
				// generated for this statement.
				String key = Aes.getKey();
				if (statement instanceof Insert && !encryptColumns.isEmpty()) {
					Insert insert = (Insert) statement;
					List<Column> columns = insert.getColumns();
					// "VALUES (a, b), (c, d)" parses into one list of row constructors, and the rows
					// of a one-column insert, "VALUES (a), (b)", into one list of their values.
					List<Expression> items = ((ExpressionList) insert.getItemsList()).getExpressions();
					// Each entry is a value list taken from the parsed tree (or a subList view of
					// it), so setting an element below changes the statement that is re-rendered
					// at the end.
					List<List<Expression>> rows = new ArrayList<>();
					if (!items.isEmpty() && items.get(0) instanceof RowConstructor) {
						items.forEach(row -> rows.add(((RowConstructor) row).getExprList().getExpressions()));
					} else if (columns.size() == 1) {
						// For a one-column insert of three rows, items holds three values and this
						// makes three single-element views, so column index 0 lines up with each
						// row's value.
						for (int r = 0; r < items.size(); r++) {
							rows.add(items.subList(r, r + 1));
						}
					} else {
						// Otherwise items is taken as one row whose positions match the column
						// list.
						rows.add(items);
					}
					for (List<Expression> values : rows) {
						for (int i = 0; i < columns.size(); i++) {
							// Column names are compared exactly as written in the SQL, including
							// case and any quoting.
							if (encryptColumns.contains(columns.get(i).getColumnName())) {
								values.set(i, encrypt(values.get(i), key));
							}
						}
					}
				} else if (statement instanceof Update && !encryptColumns.isEmpty()) {
					// Each SET group pairs columns and expressions by index, so the i-th
					// expression is replaced when the i-th column is listed.
					for (UpdateSet updateSet : ((Update) statement).getUpdateSets()) {
						for (int i = 0; i < updateSet.getColumns().size(); i++) {
							if (encryptColumns.contains(updateSet.getColumns().get(i).getColumnName())) {
								updateSet.getExpressions().set(i, encrypt(updateSet.getExpressions().get(i), key));
							}
						}
					}
				} else if (statement instanceof Select && ((Select) statement).getSelectBody() instanceof PlainSelect) {
					// Only a plain select's own item list is rewritten; unions and other select
					// bodies are left as parsed, yet still re-rendered below.
					for (SelectItem item : ((PlainSelect) ((Select) statement).getSelectBody()).getSelectItems()) {
						if (item instanceof SelectExpressionItem) {
							SelectExpressionItem expressionItem = (SelectExpressionItem) item;
							// The lookup key is the item's printed expression, so an option entry
							// must match how JSqlParser prints it, for example t.name for a
							// qualified column; any alias on the item is kept.
							DecryptColumnType type = decryptColumns.get(expressionItem.getExpression().toString());
							if (type != null) {
								// For column enc_col and type CHAR this yields
								// CAST(AES_DECRYPT(UNHEX(enc_col), '<key>') AS CHAR), the inverse
								// of what encrypt writes.
								expressionItem.setExpression(CCJSqlParserUtil.parseExpression(String.format(
										"CAST(AES_DECRYPT(UNHEX(%s), '%s') AS %s)", expressionItem.getExpression(), key, type)));
							}
						}
					}
				}
				// BoundSql offers no setter for its SQL, so the field is set reflectively; the
				// statement prepared by proceed then uses the rewritten text.
				SystemMetaObject.forObject(boundSql).setValue("sql", statement.toString());
			}
		}
		return invocation.proceed();
	}

	// The value's SQL text goes inside the call, so a ? placeholder becomes HEX(AES_ENCRYPT(?,
	// '<key>')) and parameter binding order stays the same.
	private static Expression encrypt(Expression value, String key) throws Exception {
		return CCJSqlParserUtil.parseExpression(String.format("HEX(AES_ENCRYPT(%s, '%s'))", value, key));
	}

	/**
	 * The first options among the mapper arguments, as the operation log interceptor finds them.
	 */
	private static IDWSQLOptions getOptions(Object parameterObject) {
		// An options object passed directly as the parameter is used; with several mapper
		// arguments MyBatis passes a Map, and the first options value in its iteration order is
		// taken.
		if (parameterObject instanceof IDWSQLOptions) {
			return (IDWSQLOptions) parameterObject;
		}
		if (parameterObject instanceof Map) {
			for (Object value : ((Map<?, ?>) parameterObject).values()) {
				if (value instanceof IDWSQLOptions) {
					return (IDWSQLOptions) value;
				}
			}
		}
		// Any other parameter, including null, means no crypto handling.
		return null;
	}
}
