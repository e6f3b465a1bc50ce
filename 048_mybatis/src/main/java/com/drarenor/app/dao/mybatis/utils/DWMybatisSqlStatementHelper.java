/*
 * Detects whether a SQL text contains the DW placeholder tags that mark where tenant columns or
 * management fields belong, using substring checks plus one regular expression for alias-qualified
 * tenant tags. Each tag is a braced name wrapped in the '%%' affix, so for a tenant column X the
 * tags are %%{X}%%, %%{tenantName}%% and %%{tenantValue}%%. An ignore tag adds a '-' after the
 * first affix. The three check methods are static and read only static fields.
 */
package com.drarenor.app.dao.mybatis.utils;

import com.drarenor.app.dao.mybatis.DWMybatisConstants;
import com.drarenor.app.dao.mybatis.DWMybatisSqlManagementField;
import com.drarenor.utils.DWTenantUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.mapping.SqlCommandType;

public class DWMybatisSqlStatementHelper {

	private static String tenantColumnName = DWMybatisConstants.tenantColumnname; 
	private static String IAM_TENANTSIDKEY = DWTenantUtils.getIAMTenantSidKey();

	private static String dwMybatisSqlStatementAffix = "%%"; // sql中dw前后缀	
	private static String mybatisBaseTenantTag = "{" + tenantColumnName + "}"; // sql中租户字段占位符
	private static String mybatisBaseTenantNameTag = "{tenantName}"; // sql中租户字段信息（租户名） 占位符
	private static String mybatisBaseTenantValueTag = "{tenantValue}"; // sql中租户字段信息（租户值） 占位符

	private static String sqlTenantTagDD = dwMybatisSqlStatementAffix + mybatisBaseTenantTag + dwMybatisSqlStatementAffix; // sql中改造过的租户字段占位符
	private static String sqlTenantNameTagDD = dwMybatisSqlStatementAffix + mybatisBaseTenantNameTag + dwMybatisSqlStatementAffix; // sql租户信息（租户名）	占位符 %%{tenantName}%%
	private static String sqlTenantValueTagDD = dwMybatisSqlStatementAffix + mybatisBaseTenantValueTag + dwMybatisSqlStatementAffix; // sql租户信息（租户值）	占位符 %%{tenantValue}%%

	/**
	 * The '-' means an ignore tag such as %%-{X}%% does not contain the plain tag, so
	 * checkTagTenantExist does not count it.
	 */
	private static String sqlIgnoreTenantTagDD = dwMybatisSqlStatementAffix + "-" + mybatisBaseTenantTag + dwMybatisSqlStatementAffix; // sql忽略不使用租户占位符
	private static String sqlIgnoreTenantNameTagDD = dwMybatisSqlStatementAffix + "-" + mybatisBaseTenantNameTag + dwMybatisSqlStatementAffix; // sql忽略租户信息（租户名）占位符
	private static String sqlIgnoreTenantValueTagDD = dwMybatisSqlStatementAffix + "-" + mybatisBaseTenantValueTag + dwMybatisSqlStatementAffix; // sql忽略租户信息（租户值）占位符


	private static final String _matchQuoteEmpty = Matcher.quoteReplacement(" ");
	private static final HashSet<SqlCommandType> MgmtSqlCommandTypeSet = new HashSet<>(Arrays.asList(SqlCommandType.INSERT, SqlCommandType.UPDATE));

	String regEx = "(?s)." + dwMybatisSqlStatementAffix + "\\{.*?" + tenantColumnName + "\\}" + dwMybatisSqlStatementAffix;
	String regExCheckTenantTag = "(?s).*?" + tenantColumnName + "\\}" + dwMybatisSqlStatementAffix;

	static String basePrefixRegexp = "(?s)%{2}\\{";
	static String basePostfixRegexp = "\\}%{2}";


	// 带别名的租户占位符，如 %%{别名.租户字段}%%
	static String regExTagWithAlias = basePrefixRegexp + "[/\\w-]+\\." + tenantColumnName + basePostfixRegexp;
	String postfixRegex = "." + tenantColumnName + basePostfixRegexp;
	/**
	 * Compiled once; it matches %%{alias.X}%% where the alias is made of word characters, '/' or
	 * '-', for example %%{t.X}%%, but not %%{X}%% or %%-{t.X}%%.
	 */
	private static Pattern patternTagWithAlias  = Pattern.compile(regExTagWithAlias);

	public DWMybatisSqlStatementHelper() {
		super();
	}


	/**
	 * Returns true when either tenant or management tags appear, checking tenant tags first and
	 * stopping there on a match. sqlCommand must not be null, since calling contains on null
	 * throws NullPointerException.
	 */
	public static boolean checkTagExist(String sqlCommand){
		boolean returnValue = Boolean.FALSE;

		if(checkTagTenantExist(sqlCommand) || checkTagMgmtExist(sqlCommand)){
			returnValue = Boolean.TRUE;
		}
		return returnValue;
	}

	public static boolean checkTagTenantExist(String sqlCommand){
		boolean returnValue = Boolean.FALSE;
		// 改造后（判断是否含有租户字段 sql中租户字段占位符 租户字段信息占位符）
		if (sqlCommand.contains(sqlTenantTagDD) 
				|| sqlCommand.contains(sqlTenantNameTagDD)
				|| sqlCommand.contains(sqlTenantValueTagDD) 
				|| patternTagWithAlias.matcher(sqlCommand).find()) {
			returnValue = Boolean.TRUE;
		}
		
		return returnValue;
	}

	/**
	 * Runs literal substring checks for the three management-field tags defined by
	 * DWMybatisSqlManagementField; no regex is involved.
	 */
	public static boolean checkTagMgmtExist(String sqlCommand) {
		boolean returnValue = Boolean.FALSE;

		if (sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_COLUMNS) 
				|| sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_PARAMS) 
				|| sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS)) {
			returnValue = Boolean.TRUE;
		} 

		return returnValue;
	}
}
