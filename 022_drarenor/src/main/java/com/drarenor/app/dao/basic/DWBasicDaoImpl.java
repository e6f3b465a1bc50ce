/*
 * Runs SQL through a DbUtils QueryRunner after a dialect turns a statement and its parameters into
 * a DWSqlInfo, rewriting the SQL so that columns named in the options are written encrypted and
 * read back decrypted. Reads parse the SELECT with JSqlParser and wrap matching select items,
 * WHERE operands and ORDER BY terms in MySQL's CAST(AES_DECRYPT(UNHEX(...))). Inserts and updates
 * wrap matching values in HEX(AES_ENCRYPT(...)), and both directions use the key from Aes. Each
 * inner method writes the rewritten SQL back into its sql info by reflection, logs it with the key
 * masked, may append it to the operate log held in DWServiceContext, and then executes it. SQL
 * errors pass through DWDaoExceptionHandler with the DAO properties, and, like checked parse, key
 * and reflection errors, are logged and rethrown as ExecuteException.
 */
package com.drarenor.app.dao.basic;

import com.drarenor.app.dao.DWBatchDataRowSqlInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.dbutils.Aes;
import com.drarenor.app.dao.dbutils.DecryptColumnType;
import com.drarenor.app.dao.dialect.DWMySQLDialect;
import com.drarenor.app.dao.dialect.DWSQLDialect;
import com.drarenor.app.dao.filter.DWResultSetFilterChain;
import com.drarenor.app.dao.filter.IDWResultSetFilter;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.data.DWSQLOptionsBuilder;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDaoExceptionHandler;
import com.drarenor.app.data.exceptions.ExecuteException;
import com.drarenor.app.service.DWServiceContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.RowConstructor;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.expression.operators.relational.NamedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SelectItemVisitor;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.values.ValuesStatement;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.dbutils.DWQueryTimeoutQueryRunner;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 類說明：<br/>
 * DWBasicDaoImpl DrareNorApp資料庫操作實作
 */
public class DWBasicDaoImpl implements DWBasicDao {

	/**
	 * Shared by all instances; stack traces go here, and at debug level so does each executed
	 * statement with its parameters.
	 */
	private static Log log = LogFactory.getLog(DWBasicDaoImpl.class);

	/**
	 * 設定底層 DbUtils QueryRunner 物件
	 * 
	 * @param queryRunner
	 *            QueryRunner 物件
	 */
	public DWBasicDaoImpl(QueryRunner queryRunner) {
		// The runner is kept as given, and getQueryRunner returns it whatever options are passed.
		this.queryRunner = queryRunner;
	}

	/**
	 * 底層 DbUtils 的 QueryRunner
	 */
	private QueryRunner queryRunner;

	/**
	 * 取得 QueryRunner
	 *
	 * @return QueryRunner
	 */
	@Override
	public QueryRunner getQueryRunner() {
		// Delegates with null options, so both getters yield the same runner here.
		return getQueryRunner(null);
	}

	/**
	 * 提供根據 DataSet 的設定選項，取得對應 DataSource 的 QueryRunner
	 */
	@Override
	public QueryRunner getQueryRunner(IDWSQLOptions sqlOptions) {
		// Ignores the options and returns the constructor's runner; every inner method gets its
		// runner through this call, so overriding it changes the runner for all of them.
		return this.queryRunner;
	}

	/**
	 * 資料庫方言
	 */
	private DWSQLDialect dialect;

	/**
	 * 設定資料庫方言
	 *
	 * @param dialect
	 *            資料庫方言物件實例 DWSQLDialect
	 */
	public void setDialect(DWSQLDialect dialect) {
		// Null is refused here, but leaving the dialect unset is allowed, since getDialect then
		// falls back to MySQL.
		if (dialect == null) {
			throw new IllegalArgumentException("dialect is null!");
		}
		this.dialect = dialect;
	}

	/**
	 * 取得設定給這個資料集的資料庫方言
	 *
	 * @return DWSQLDialect
	 */
	@Override
	public DWSQLDialect getDialect() {
		// Created on first use and kept, so later calls return the same dialect instance.
		if (dialect == null) {
			dialect = new DWMySQLDialect();
		}
		return dialect;
	}

	/**
	 * dao設定項
	 */
	private DWDaoProperties properties;

	/**
	 * 設定DAO設定檔
	 * 
	 * @param properties
	 */
	public void setProperties(DWDaoProperties properties) {
		this.properties = properties;
	}

	/**
	 * 取得目前DAO設定檔資訊
	 * 
	 * @return
	 */
	@Override
	public DWDaoProperties getProperties() {
		return this.properties;
	}

	/**
	 * db filter service
	 */
	private IDWResultSetFilter resultSetFilter;

	/**
	 * 設定 ResultSetFilter
	 *
	 * @param resultSetFilter
	 *            IDWResultSetFilter
	 */
	public void setDWResultSetFilter(IDWResultSetFilter resultSetFilter) {
		this.resultSetFilter = resultSetFilter;
	}

	/**
	 * 取得 ResultSetFilter，沒有指定會取得 DWResultSetFilterChain 物件
	 *
	 * @return IDWResultSetFilter
	 */
	public IDWResultSetFilter getDWResultSetFilter() {
		// An empty DWResultSetFilterChain is created lazily, so innerQuery can call doFilter
		// without a null check.
		if (resultSetFilter == null) {
			resultSetFilter = new DWResultSetFilterChain(new ArrayList<IDWResultSetFilter>());
		}
		return resultSetFilter;
	}

	/**
	 * Delegates with null options; the raw cast bridges to the generic return type of the
	 * interface.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<Map<String, Object>> select(String statement, Object... params) {
		return (List) select(null, statement, params);
	}

	/**
	 * 提供使用dialect及options query資料
	 */
	@Override
	public List<Map<String, Object>> select(IDWSQLOptions options, String statement, Object... params) {
		// Null options become the defaults before management fields are disabled, so the builder
		// is not given null here.
		if (options == null) {
			options = DWDataSetOperationOptionBuilder.createDefaultOption();
		}
		// select operation 都可不寫入 managementFields 的欄位
		options = DWDataSetOperationOptionBuilder.disabledManagementFields(options);
		// The dialect produces the final SQL and parameters; decryption is applied afterwards in
		// innerQuery, on the dialect's output.
		DWSqlInfo sqlInfo = getDialect().parse(options, statement, params);
		return innerQuery(sqlInfo, new MapListHandler(), options);
	}

	@Override
	public int update(String statement, Object... params) {
		// Delegates with null options, which the overload below replaces with the defaults.
		return update(null, statement, params);
	}

	@Override
	public int update(IDWSQLOptions options, String statement, Object... params) {
		// Unlike select, management fields are not disabled here; encryption of columns is applied
		// afterwards in innerUpdate.
		if (options == null) {
			options = DWDataSetOperationOptionBuilder.createDefaultOption();
		}
		DWSqlInfo sqlInfo = getDialect().parse(options, statement, params);
		return innerUpdate(sqlInfo, options);
	}

	/**
	 * Runs a query and returns the handler's result after the result-set filter has seen it. The
	 * SQL is parsed and rewritten only when the options carry a non-empty decrypt map; otherwise
	 * it runs unchanged. The first parsed statement must be a SELECT, because it is cast directly.
	 * Decrypt map keys are compared with the exact text of select expressions, aliases and
	 * operands, so t.name and name count as different keys.
	 */
	protected <T> T innerQuery(DWSqlInfo sqlInfo, ResultSetHandler<T> resultSetHandler, IDWSQLOptions options) {
		String sql = sqlInfo.getSql();
		Object[] params = sqlInfo.getParameters();
		if (options == null) {
			// 補上預設的 options
			options = DWDataSetOperationOptionBuilder.createDefaultOption();
		}
		try {
			// A missing decrypt option yields an empty map, which skips the whole rewrite below.
			Map<String, DecryptColumnType> currentDecryptColumnMap = options.get(DWSQLOptionsBuilder.OPTION_DECRYPT,
					new HashMap<String, DecryptColumnType>());

			// 如果有encrypt column，就需要從db解密
			if (currentDecryptColumnMap.size() != 0) {

				// Only the first statement is rewritten, and newSql is that statement's
				// serialization alone.
				Statements statements = CCJSqlParserUtil.parseStatements(sql);
				Statement statement = statements.getStatements().get(0);
				Select select = (Select) statement;

				// The key is fetched once and inlined as a quoted literal into every rewritten
				// expression; maskKey hides it again in the logs.
				String key = Aes.getKey();

				// 建立一個 column name 及 alias name 的對應表
				Map<String, String> aliasMapping = new HashMap<>();

				// aliasMapping is filled while walking the select items and is read afterwards by
				// the WHERE and ORDER BY passes, so the select list has to be visited first.
				SelectBody selectBody = select.getSelectBody();
				if (selectBody != null) {
					selectBody.accept(new SelectVisitor() {

						@Override
						public void visit(PlainSelect plainSelect) {
							List<SelectItem> selectItems = plainSelect.getSelectItems();
							if (selectItems != null) {
								for (int i = 0; i < selectItems.size(); i++) {
									final SelectItem selectItem = selectItems.get(i);

									selectItem.accept(new SelectItemVisitor() {

										// Star items are skipped: with SELECT * no item text can
										// match the decrypt map, so nothing in it is wrapped.
										@Override
										public void visit(AllColumns allColumns) {
										}

										@Override
										public void visit(AllTableColumns allTableColumns) {
										}

										@Override
										public void visit(SelectExpressionItem selectExpressionItem) {

											// The lookup key is the whole expression text, not a
											// bare column name; an item without an alias maps to
											// the empty string, which later marks it as selected
											// unaliased for ORDER BY.
											String columnName = selectExpressionItem.getExpression().toString();
											String aliasName = "";

											Alias alias = selectExpressionItem.getAlias();
											if (alias != null) {
												aliasName = selectExpressionItem.getAlias().getName();
												aliasMapping.put(columnName, aliasName);
											} else {
												aliasMapping.put(columnName, "");
											}

											// Matching by expression is tried before matching by
											// alias, so an item matching both takes its type from
											// the expression key.
											if (currentDecryptColumnMap.containsKey(columnName)) {
												// 1. 一般 column 欄位名稱 = 要解密的 encrypt column name

												try {
													DecryptColumnType decryptColumnType = currentDecryptColumnMap
															.getOrDefault(columnName, DecryptColumnType.CHAR);

													Expression expression = selectExpressionItem.getExpression();

													// For SELECT name FROM t with {name: CHAR} the item
													// becomes CAST(AES_DECRYPT(UNHEX(name), followed by
													// the quoted key) AS CHAR), the type being written
													// in its string form.
													String newExpressionString = String.format("CAST(AES_DECRYPT(UNHEX(%s), '%s') AS %s)",
															expression.toString(), key, decryptColumnType);
													Expression decryptExpression = CCJSqlParserUtil
															.parseExpression(newExpressionString);
													selectExpressionItem.setExpression(decryptExpression);
													// Without this alias the result column would be
													// labelled by the CAST text; naming it after the
													// column keeps the result key equal to the column
													// name, as in AS name. Non-column expressions stay
													// unaliased.
													if (alias == null && expression instanceof Column) {
														selectExpressionItem.setAlias(new Alias(((Column) expression).getColumnName()));
													}
												} catch (JSQLParserException e) {
													throw new RuntimeException(e);
												}
											} else if (StringUtils.isNotBlank(aliasName)
													&& currentDecryptColumnMap.containsKey(aliasName)) {
												// 2. alias name = 要解密的 encrypt column name

												try {
													// Here the alias picks the type, and the existing
													// alias still names the result column, so none is
													// added.
													DecryptColumnType decryptColumnType = currentDecryptColumnMap
															.getOrDefault(aliasName, DecryptColumnType.CHAR);

													Expression expression = selectExpressionItem.getExpression();

													String newExpressionString = String.format("CAST(AES_DECRYPT(UNHEX(%s), '%s') AS %s)",
															expression.toString(), key, decryptColumnType);
													Expression decryptExpression = CCJSqlParserUtil
															.parseExpression(newExpressionString);
													selectExpressionItem.setExpression(decryptExpression);
												} catch (JSQLParserException e) {
													throw new RuntimeException(e);
												}
											}
										}
									});
								}
							}

							// Parsing where
							final Expression where = plainSelect.getWhere();
							if (where != null) {
								where.accept(new ExpressionVisitorAdapter() {

									// Every binary node is checked, AND and OR included: for a = ?
									// AND b = ? the AND's sides read "a = ?" and "b = ?", match
									// nothing, and super then descends to the comparisons, whose
									// column operands are wrapped. An operand also matches through
									// the alias it was selected under, e.g. WHERE enc = ? when the
									// select list holds enc AS e and the map holds e.
									@Override
									public void visitBinaryExpression(BinaryExpression expr) {
										// 左右兩側的運算式若為要解密的欄位 (或其 alias)，就包上解密函式
										String leftExpressionString = expr.getLeftExpression().toString();
										String leftExpressionAliasName = aliasMapping.getOrDefault(leftExpressionString, "");

										String rightExpressionString = expr.getRightExpression().toString();
										String rightExpressionAliasName = aliasMapping.getOrDefault(rightExpressionString, "");

										if (currentDecryptColumnMap.containsKey(leftExpressionString) ||
												(StringUtils.isNotBlank(leftExpressionAliasName) && currentDecryptColumnMap.containsKey(leftExpressionAliasName))) {
											try {
												// The type comes from the operand's own key when
												// present, otherwise from the key of its alias.
												DecryptColumnType aliasDecryptColumnType = currentDecryptColumnMap
														.get(leftExpressionString);
												if (aliasDecryptColumnType == null) {
													aliasDecryptColumnType = currentDecryptColumnMap
															.get(leftExpressionAliasName);
												}

												DecryptColumnType decryptColumnType = currentDecryptColumnMap
														.getOrDefault(leftExpressionString, aliasDecryptColumnType);

												String newExpressionString = String.format("CAST(AES_DECRYPT(UNHEX(%s), '%s') AS %s)",
														leftExpressionString, key, decryptColumnType);
												Expression decryptExpression = CCJSqlParserUtil
														.parseExpression(newExpressionString);
												expr.setLeftExpression(decryptExpression);
											} catch (JSQLParserException e) {
												throw new RuntimeException(e);
											}
										}

										if (currentDecryptColumnMap.containsKey(rightExpressionString) ||
												(StringUtils.isNotBlank(rightExpressionAliasName) && currentDecryptColumnMap.containsKey(rightExpressionAliasName))) {
											try {
												DecryptColumnType aliasDecryptColumnType = currentDecryptColumnMap
														.get(rightExpressionString);
												if (aliasDecryptColumnType == null) {
													aliasDecryptColumnType = currentDecryptColumnMap
															.get(rightExpressionAliasName);
												}

												DecryptColumnType decryptColumnType = currentDecryptColumnMap
														.getOrDefault(rightExpressionString, aliasDecryptColumnType);

												String newExpressionString = String.format("CAST(AES_DECRYPT(UNHEX(%s), '%s') AS %s)", rightExpressionString, key,
														decryptColumnType);

												Expression decryptExpression = CCJSqlParserUtil
														.parseExpression(newExpressionString);
												expr.setRightExpression(decryptExpression);
											} catch (JSQLParserException e) {
												throw new RuntimeException(e);
											}
										}

										// Recursion runs after the replacement, so it walks the
										// new CAST expression, whose rewrite adds no binary node
										// to wrap again.
										super.visitBinaryExpression(expr);

									}
								});
							}

							// order by
							List<OrderByElement> orderByElements = plainSelect.getOrderByElements();
							if (orderByElements != null) {
								for (int i = 0; i < orderByElements.size(); i++) {
									OrderByElement orderByElement = orderByElements.get(i);

									// Example: SELECT name AS n FROM t ORDER BY name with {name:
									// CHAR} gives mappedAlias n; name is neither an alias value
									// nor selected unaliased, so the ORDER BY term is wrapped.
									// ORDER BY n is skipped instead, since n is an alias value.
									String orderByColumnName = orderByElement.getExpression().toString();

									String mappedAlias = aliasMapping.getOrDefault(orderByColumnName, "");
									// A select alias, or a column selected without one (aliased by its name above), is decrypted already
									boolean isAlias = aliasMapping.containsValue(orderByColumnName) || (aliasMapping.containsKey(orderByColumnName) && mappedAlias.isEmpty());
									if (!isAlias && (currentDecryptColumnMap.containsKey(orderByColumnName) || currentDecryptColumnMap.containsKey(mappedAlias))) {
										try {
											// 1. alias 名稱需從 aliasMapping 中求得 alias name (用 column name 取得)
											String aliasName = aliasMapping.getOrDefault(orderByColumnName, "");

											// The type falls back from the term's own key to its
											// alias key, and then to CHAR.
											DecryptColumnType decryptColumnType = currentDecryptColumnMap
													.getOrDefault(orderByColumnName, currentDecryptColumnMap
															.getOrDefault(aliasName, DecryptColumnType.CHAR));

											// "CAST(AES_DECRYPT(UNHEX(?), ?) AS %s)"; 中 ? 的資料可以填入 column name，但是 column 的 type 無法動態設定
											// value 必須加上單引號，才能讓字串比對進行
											String newExpressionString = String.format("CAST(AES_DECRYPT(UNHEX(%s), '%s') AS %s)",
													orderByColumnName, key, decryptColumnType);
											Expression decryptExpression = CCJSqlParserUtil
													.parseExpression(newExpressionString);
											orderByElement.setExpression(decryptExpression);
											orderByElements.set(i, orderByElement);
										} catch (JSQLParserException e) {
											throw new RuntimeException(e);
										}
									}
								}
							}
						}

						// Set operations, WITH items and VALUES bodies are left as written, so
						// columns inside them are not wrapped.
						@Override
						public void visit(SetOperationList setOpList) {
						}

						@Override
						public void visit(WithItem withItem) {
						}

						@Override
						public void visit(ValuesStatement aThis) {
						}

					});
				}
				// Serializing the modified tree gives the rewritten SQL; the wraps keep every
				// placeholder in its order, so sqlInfo's parameters still line up.
				String newSql = select.toString();

				// The private sql field is overwritten by reflection so that logSqlExecutingInfo,
				// which reads getSql, logs the rewritten statement; renaming that field makes
				// every inner method fail at run time with NoSuchFieldException.
				Field sqlField = DWSqlInfo.class.getDeclaredField("sql");
				sqlField.setAccessible(true);
				sqlField.set(sqlInfo, newSql);

				sql = newSql;

			}

			logSqlExecutingInfo(options, sqlInfo);

			QueryRunner queryRunner = getQueryRunner(options);

			// 設定 query run 時的參數
			T result = null;
			// The timeout runner also receives the options; a plain runner gets only the SQL, the
			// handler and the parameters.
			if (queryRunner instanceof DWQueryTimeoutQueryRunner) {
				// if query timeout is instance of DWQueryTimeoutQueryRunner
				DWQueryTimeoutQueryRunner queryTimeoutQueryRunner = (DWQueryTimeoutQueryRunner) queryRunner;
				result = queryTimeoutQueryRunner.<T>query(sql, resultSetHandler, options, params);

			} else {
				result = queryRunner.<T>query(sql, resultSetHandler, params);
			}

			// The filter sees the result after execution and before it is returned; with no filter
			// set, this is the empty chain.
			getDWResultSetFilter().doFilter(result, options);

			return result;
		} catch (JSQLParserException | NoSuchAlgorithmException | UnsupportedEncodingException | NoSuchFieldException | SecurityException | IllegalArgumentException
				| IllegalAccessException e) {
			// Checked parse, key and reflection failures are logged and wrapped as
			// ExecuteException; a JSQLParserException raised inside a visitor arrives as
			// RuntimeException and is not caught by this clause.
			logStackTrace(e);
			throw new ExecuteException(e);
		} catch (SQLException sqlException) {
			logStackTrace(sqlException);

			// The SQL error is first given to DWDaoExceptionHandler with the DAO properties, and
			// the SQLException it returns is the one that gets wrapped.
			SQLException e = DWDaoExceptionHandler.handle(this.properties, sqlException);

			throw new ExecuteException(e);
		}
	}

	/**
	 * Encrypts listed columns of an INSERT or UPDATE, stores the rewritten SQL back into sqlInfo,
	 * logs it, and returns the affected row count from the runner. Other statement kinds run
	 * unchanged, and errors are handled as in innerQuery.
	 */
	protected int innerUpdate(DWSqlInfo sqlInfo, IDWSQLOptions options) {
		int result = 0;
		Object[] params = sqlInfo.getParameters();
		if (options == null) {
			// 補上預設的 options
			options = DWDataSetOperationOptionBuilder.createDefaultOption();
		}

		try {
			String sql = sqlInfo.getSql();

			// With no encrypt option attachEncrypt returns the text without parsing it, so the
			// reflective write below stores the same SQL.
			String newSql = attachEncrypt(sql, options);
			Field sqlField = DWSqlInfo.class.getDeclaredField("sql");
			sqlField.setAccessible(true);
			sqlField.set(sqlInfo, newSql);

			logSqlExecutingInfo(options, sqlInfo);

			QueryRunner queryRunner = getQueryRunner(options);

			// 設定 query run 時的參數
			if (queryRunner instanceof DWQueryTimeoutQueryRunner) {
				// if query timeout is instance of DWQueryTimeoutQueryRunner
				DWQueryTimeoutQueryRunner queryTimeoutQueryRunner = (DWQueryTimeoutQueryRunner) queryRunner;
				result = queryTimeoutQueryRunner.update(newSql, options, params);

			} else {
				result = queryRunner.update(newSql, params);
			}

			return result;
		} catch (JSQLParserException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			logStackTrace(e);
			throw new ExecuteException(e);
		} catch (SQLException sqlException) {
			logStackTrace(sqlException);

			SQLException e = DWDaoExceptionHandler.handle(this.properties, sqlException);

			throw new ExecuteException(e);
		}
	}

	/**
	 * Runs one statement once per parameter row and returns the runner's per-row counts. The SQL
	 * is rewritten once; because only placeholders are wrapped, every row's values pass through
	 * the same HEX(AES_ENCRYPT(...)) wrapper. No timeout-runner branch exists here, and the
	 * options are not handed to the runner.
	 */
	protected int[] innerBatch(DWBatchDataRowSqlInfo batchSqlInfo, IDWSQLOptions options) {
		int[] batchResult = new int[0];
		if (options == null) {
			// 補上預設的 options
			options = DWDataSetOperationOptionBuilder.createDefaultOption();
		}

		try {
			String sql = batchSqlInfo.getSql();

			String newSql = attachEncrypt(sql, options);
			// The field declared on DWSqlInfo is set on the batch info, and the batch overload of
			// logSqlExecutingInfo is chosen by its static type.
			Field sqlField = DWSqlInfo.class.getDeclaredField("sql");
			sqlField.setAccessible(true);
			sqlField.set(batchSqlInfo, newSql);

			logSqlExecutingInfo(options, batchSqlInfo);

			QueryRunner queryRunner = getQueryRunner(options);

			batchResult = queryRunner.batch(newSql, batchSqlInfo.getBatchParameters());

			return batchResult;
		} catch (JSQLParserException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			logStackTrace(e);
			throw new ExecuteException(e);
		} catch (SQLException sqlException) {
			logStackTrace(sqlException);

			SQLException e = DWDaoExceptionHandler.handle(this.properties, sqlException);

			throw new ExecuteException(e);
		}
	}

	/**
	 * Executes an INSERT through the runner's insert, which returns the generated keys as maps
	 * through MapListHandler, one map per key row.
	 */
	protected List<Map<String, Object>> innerInsert(DWSqlInfo sqlInfo, IDWSQLOptions options) {
		if (options == null) {
			// 補上預設的 options
			options = DWDataSetOperationOptionBuilder.createDefaultOption();
		}

		try {
			String sql = sqlInfo.getSql();

			String newSql = attachEncrypt(sql, options);
			Field sqlField = DWSqlInfo.class.getDeclaredField("sql");
			sqlField.setAccessible(true);
			sqlField.set(sqlInfo, newSql);

			logSqlExecutingInfo(options, sqlInfo);

			QueryRunner queryRunner = getQueryRunner(options);

			// do insert operation
			List<Map<String, Object>> result = queryRunner.insert(newSql, new MapListHandler(), sqlInfo.getParameters());

			return result;
		} catch (JSQLParserException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			logStackTrace(e);
			throw new ExecuteException(e);
		} catch (SQLException sqlException) {
			logStackTrace(sqlException);

			SQLException e = DWDaoExceptionHandler.handle(this.properties, sqlException);

			throw new ExecuteException(e);
		}

	}

	/**
	 * Batch form of innerInsert: the rows from getBatchParameters go to insertBatch, and one
	 * MapListHandler collects the generated keys of all rows.
	 */
	protected List<Map<String, Object>> innerInsertBatch(DWBatchDataRowSqlInfo batchSqlInfo, IDWSQLOptions options) {
		if (options == null) {
			// 補上預設的 options
			options = DWDataSetOperationOptionBuilder.createDefaultOption();
		}

		try {
			String sql = batchSqlInfo.getSql();

			String newSql = attachEncrypt(sql, options);
			Field sqlField = DWSqlInfo.class.getDeclaredField("sql");
			sqlField.setAccessible(true);
			sqlField.set(batchSqlInfo, newSql);

			logSqlExecutingInfo(options, batchSqlInfo);

			QueryRunner queryRunner = getQueryRunner(options);

			// do insert operation
			List<Map<String, Object>> result = queryRunner.insertBatch(newSql, new MapListHandler(),
					batchSqlInfo.getBatchParameters());

			return result;
		} catch (JSQLParserException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			logStackTrace(e);
			throw new ExecuteException(e);
		} catch (SQLException sqlException) {
			logStackTrace(sqlException);

			SQLException e = DWDaoExceptionHandler.handle(this.properties, sqlException);

			throw new ExecuteException(e);
		}
	}

	/**
	 * 提供將 throwable 把stack輸出至 log 系統
	 *
	 * @param throwable
	 *            錯誤資訊或例外
	 */
	protected void logStackTrace(Throwable throwable) {

		// Prints the full stack trace, causes included, into a string so it is logged as a single
		// error entry.
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		throwable.printStackTrace(printWriter);

		String stackTrace = stringWriter.toString();
		log.error(stackTrace);
	}

	/**
	 * 提供將執行中的 sql statement ，及 parameter 及 type 輸出
	 *
	 * @param sqlInfo
	 *            sql statement 及其 parameters
	 *
	 */
	protected void logSqlExecutingInfo(IDWSQLOptions option, DWSqlInfo sqlInfo) {

		// For parameters [5, null, "a"] the text is 5(Integer), null(Unknown), a(String); no comma
		// follows the last item, because seq then equals count. An empty array gives an empty
		// string.
		StringBuilder parameterInfo = new StringBuilder();
		Object[] parameters = sqlInfo.getParameters();
		int seq = 0;
		int count = parameters.length;

		for (Object p : parameters) {
			parameterInfo.append(p);

			// format as p(class name)
			if (p == null) {
				parameterInfo.append("(Unknown)");
			} else {
				parameterInfo.append("(").append(p.getClass().getSimpleName()).append(")");
			}

			// check
			if (++seq != count)
				// concat with comma if seq not equals to count.
				parameterInfo.append(", ");
		}

		// The key literal is masked before the SQL reaches either the debug log or the operate
		// log, since the rewrites inline it into the text.
		String loggedSql = maskKey(sqlInfo.getSql());

		// show log
		if (log.isDebugEnabled()) {
			log.debug("[SQL.statement]" + loggedSql);
			log.debug("[SQL.params]" + parameterInfo.toString());
		}

		operateSqlLogCollector(option, loggedSql, parameters);
	}

	/**
	 * Replaces each occurrence of the key in single quotes with '******', matching the exact form
	 * the rewrites insert. An empty key, or a failure to get one, leaves the SQL as it is; null
	 * stays null.
	 */
	private String maskKey(String sql) {
		if (sql == null) {
			return null;
		}
		try {
			String key = Aes.getKey();
			if (StringUtils.isNotEmpty(key)) {
				return StringUtils.replace(sql, "'" + key + "'", "'******'");
			}
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// key unavailable, nothing to mask
		}
		return sql;
	}

	/**
	 * 提供將執行中的 sql statement ，及 parameter 及 type 輸出
	 *
	 * @param batchSqlInfo
	 *            sql statement 及其各列 parameters
	 *
	 */
	protected void logSqlExecutingInfo(IDWSQLOptions option, DWBatchDataRowSqlInfo batchSqlInfo) {

		// Parameters are grouped by row, e.g. [row=1]1(Integer), x(String)[row=2]2(Integer),
		// y(String), with no separator between rows, and all values are also flattened in order
		// for the operate log.
		StringBuilder parameterInfo = new StringBuilder();

		List<List<Object>> batchRowParameters = batchSqlInfo.getBatchParametersAsList();
		List<Object> totalParameters = new ArrayList<Object>();
		int rowNo = 1;
		for (List<Object> batchRowParameter : batchRowParameters) {

			int seq = 0;
			int count = batchRowParameter.size();

			parameterInfo.append("[row=" + rowNo + "]");

			for (Object p : batchRowParameter) {
				totalParameters.add(p);
				parameterInfo.append(p);

				// format as p(class name)
				if (p == null) {
					parameterInfo.append("(Unknown)");
				} else {
					parameterInfo.append("(").append(p.getClass().getSimpleName()).append(")");
				}

				// check
				if (++seq != count)
					// concat with comma if seq not equals to count.
					parameterInfo.append(", ");
			}

			rowNo++;
		}

		String loggedSql = maskKey(batchSqlInfo.getSql());

		// show log
		if (log.isDebugEnabled()) {
			log.debug("[SQL.statement]" + loggedSql);
			log.debug("[SQL.params]" + parameterInfo.toString());
		}

		operateSqlLogCollector(option, loggedSql, totalParameters.toArray());
	}

	/**
	 * Appends the statement and its parameters to the sqlMap of the operate log in
	 * DWServiceContext, only when that log map holds both isLogRecord and isLogSqlRecord set to
	 * true and the options do not turn operation logging off. Null options, or a missing option
	 * value, count as enabled.
	 */
	@SuppressWarnings("unchecked")
	private void operateSqlLogCollector(IDWSQLOptions dwSqlOption, String sql, Object... params) {

		boolean mergedLogBasicEnabled = false;
		boolean mergedLogSqlEnabled = false;
		Map<String, Object> operateLogMap = DWServiceContext.getContext().getOperateLog();

		if (MapUtils.isEmpty(operateLogMap) || (!operateLogMap.containsKey("isLogRecord") || !operateLogMap.containsKey("isLogSqlRecord"))) {
			// do nothing
			return;
		}

		mergedLogBasicEnabled = (boolean) operateLogMap.get("isLogRecord");
		mergedLogSqlEnabled = (boolean) operateLogMap.get("isLogSqlRecord");

		if (!mergedLogBasicEnabled || !mergedLogSqlEnabled) {
			// do nothing
			if (log.isDebugEnabled())
				log.debug(String.format("mergedLogBasicEnabled=%b mergedLogSqlEnabled=%b ", mergedLogBasicEnabled, mergedLogSqlEnabled));

			return;
		}

		// 當 mergedLogBasicEnabled 及 mergedLogSqlEnabled 都開才需要判斷 dataset sql 是否開啟，否則都選 false
		boolean dataSetOptionLogSqlEnabled = false;
		// Starts true so that the debug line reports enabled when no options are given.
		boolean daoOptionValueOfOperateLogEnabled = true;
		if (dwSqlOption != null) {
			daoOptionValueOfOperateLogEnabled = BooleanUtils
					.toBooleanDefaultIfNull((Boolean) dwSqlOption.get(DWSQLOptionsBuilder.OPTION_LOG_OPERATION_ENABLED), true);
			dataSetOptionLogSqlEnabled = daoOptionValueOfOperateLogEnabled;
		} else {
			dataSetOptionLogSqlEnabled = true;
		}

		if (dataSetOptionLogSqlEnabled) {
			Map<String, Object> currentSqlMap = new HashMap<>();
			currentSqlMap.put("statement", sql);
			// Arrays.asList wraps the params array as a fixed-size list backed by it.
			currentSqlMap.put("parameters", Arrays.asList(params));

			// Entries are numbered from 1 by the current size: with two entries the next key is 3.
			// An absent or empty sqlMap is replaced by a new map, which is stored back into the
			// operate log.
			Map<Integer, Object> logRecordSqlMap = (Map<Integer, Object>) operateLogMap.get("sqlMap");

			if (MapUtils.isNotEmpty(logRecordSqlMap)) {
				logRecordSqlMap.put(logRecordSqlMap.size() + 1, currentSqlMap);
			} else {
				logRecordSqlMap = new HashMap<>();
				logRecordSqlMap.put(1, currentSqlMap);

				operateLogMap.put("sqlMap", logRecordSqlMap);
			}

		}

		if (log.isDebugEnabled()) {
			log.debug(String.format(
					"dataSetOptionLogSqlEnabled=%b (mergedLogBasicEnabled=%b, mergedLogSqlEnabled=%b, daoOptionValueOfOperateLogEnabled=%s !)", dataSetOptionLogSqlEnabled,
					mergedLogBasicEnabled, mergedLogSqlEnabled, daoOptionValueOfOperateLogEnabled));
		}
	}

	/**
	 * Returns the SQL with the values of encrypt columns wrapped, or the original text when no
	 * encrypt columns are set or the first statement is neither INSERT nor UPDATE. Only that first
	 * statement is parsed, and a rewritten result is its serialization alone.
	 */
	private String attachEncrypt(String sql, IDWSQLOptions options) throws JSQLParserException {

		Set<String> encryptColumnNameSet = options.get(DWSQLOptionsBuilder.OPTION_ENCRYPT, new HashSet<String>());

		if (encryptColumnNameSet.size() == 0) {
			// not need to encrypt.
			return sql;
		}

		Statements statements = CCJSqlParserUtil.parseStatements(sql);
		Statement statement = statements.getStatements().get(0);

		if (statement instanceof Insert) {
			Insert insert = (Insert) statement;

			String newSql = attachInsertEncrypt(insert, encryptColumnNameSet);

			return newSql;

		} else if (statement instanceof Update) {
			Update update = (Update) statement;

			String newSql = attachUpdateEncrypt(update, encryptColumnNameSet);

			return newSql;

		}

		return sql;
	}

	/**
	 * Collects the positions of listed columns whose bare name is in the encrypt set, then wraps
	 * the value at each position. Example: INSERT INTO t (id, pwd) VALUES (?, ?) with {pwd}
	 * targets index 1 and yields HEX(AES_ENCRYPT(?, k)) in that slot, k being the quoted key.
	 * Matching ignores the table qualifier and is case-sensitive.
	 */
	private String attachInsertEncrypt(Insert insert, Set<String> encryptColumnNameSet) throws JSQLParserException {

		List<Column> columns = insert.getColumns();

		final Set<Integer> targetIndexs = new HashSet<>();

		for (int i = 0; i < columns.size(); i++) {
			Column column = columns.get(i);
			String columnName = column.getColumnName();
			if (encryptColumnNameSet.contains(columnName)) {
				// 在需要 encrypt 的 columnName
				targetIndexs.add(i);
			}
		}

		// Visitor methods cannot throw checked exceptions, so failures are collected here and the
		// first one is rethrown after the walk.
		List<JSQLParserException> jSQLParserExceptionList = new ArrayList<>();

		// insert value 有時會是 expression list
		insert.getItemsList().accept(new ItemsListVisitor() {

			// INSERT ... SELECT and named expression lists are not rewritten.
			@Override
			public void visit(SubSelect subSelect) {
			}

			@Override
			public void visit(ExpressionList expressionList) {
				// VALUES of several rows hold one row constructor a row
				if (!expressionList.getExpressions().isEmpty() && expressionList.getExpressions().get(0) instanceof RowConstructor) {
					// Multi-row VALUES parsed as a list of row constructors are handled by
					// visiting each row's own list, so each row gets the same index-based
					// wrapping.
					for (Expression row : expressionList.getExpressions()) {
						visit(((RowConstructor) row).getExprList());
					}
					return;
				}
				try {
					String key = Aes.getKey();

					for (int targetIndex : targetIndexs) {
						// Indexes assume each row gives one value per named column in the same
						// order; a shorter row makes get throw IndexOutOfBoundsException.
						Expression expression = expressionList.getExpressions().get(targetIndex);

						Expression encryptExpression = CCJSqlParserUtil
								.parseExpression(String.format("HEX(AES_ENCRYPT(%s, '%s'))", expression.toString(), key));

						expressionList.getExpressions().set(targetIndex, encryptExpression);
					}
				} catch (JSQLParserException e) {
					jSQLParserExceptionList.add(e);
				} catch (NoSuchAlgorithmException e) {
					jSQLParserExceptionList.add(new JSQLParserException(e));
				} catch (UnsupportedEncodingException e) {
					jSQLParserExceptionList.add(new JSQLParserException(e));
				}
			}

			@Override
			public void visit(NamedExpressionList namedExpressionList) {
			}

			@Override
			public void visit(MultiExpressionList multiExprList) {
				// The other multi-row form: each row's list goes to the single-list visit above.
				for (ExpressionList expressionList : multiExprList.getExprList()) {
					visit(expressionList);
				}
			}
		});

		if (jSQLParserExceptionList.size() > 0) {
			JSQLParserException e = jSQLParserExceptionList.get(0);

			throw e;
		}

		String newSql = insert.toString();

		return newSql;
	}

	/**
	 * Applies the same index matching to the SET list: UPDATE t SET pwd = ?, id = ? with {pwd}
	 * wraps only the first value. The WHERE clause is not rewritten.
	 */
	private String attachUpdateEncrypt(Update update, Set<String> encryptColumnNameSet) throws JSQLParserException {

		List<Column> columns = update.getColumns();

		Set<Integer> targetIndexs = new HashSet<>();

		for (int i = 0; i < columns.size(); i++) {
			Column column = columns.get(i);
			String columnName = column.getColumnName();
			if (encryptColumnNameSet.contains(columnName)) {
				// 在需要 encrypt 的 columnName
				targetIndexs.add(i);
			}
		}

		List<Expression> expressions = update.getExpressions();

		try {
			String key = Aes.getKey();

			for (int targetIndex : targetIndexs) {
				Expression expression = expressions.get(targetIndex);

				Expression encryptExpression = CCJSqlParserUtil.parseExpression(String.format("HEX(AES_ENCRYPT(%s, '%s'))", expression.toString(), key));

				expressions.set(targetIndex, encryptExpression);
			}

		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Key failures are rethrown as JSQLParserException, so callers handle one checked
			// type; the inner methods then wrap it as ExecuteException.
			throw new JSQLParserException(e);
		}

		String newSql = update.toString();

		return newSql;
	}
}
