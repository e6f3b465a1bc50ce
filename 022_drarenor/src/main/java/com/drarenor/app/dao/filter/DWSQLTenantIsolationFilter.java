/*
 * Enforces tenant isolation in four places, each gated by isEnabled, where a per-call option
 * overrides the global switch read once in the static block. For raw SQL it replaces tag tokens in
 * the text with a tenant condition, a column-list entry or a value taken from the session profile.
 * It strips the tags when tenancy is off, or when an ignore tag excuses a missing tenant. For
 * structured queries it adds an equality on the tenant column, and for data rows it forces the
 * tenant column to the session tenant and wraps batch conditions. For join nodes it appends the
 * tenant condition to the ON clause.
 */
package com.drarenor.app.dao.filter;

import com.drarenor.app.dao.DWBatchCondition;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryElement;
import com.drarenor.app.dao.DWQueryExists;
import com.drarenor.app.dao.DWQueryField;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryNotExists;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWSQLOptionsBuilder;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.data.generator.DWTenantsidValueGenerator;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.utils.DWTenantUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Join;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class Name: DWSQLTenantIsolationFilter
 * Description: 在SQL过滤增加tenantsid 处理，需要与 IAM 解码 token 获取 tenantsid 配合
 */
public class DWSQLTenantIsolationFilter implements IDWSQLFilter {

	/**
	 * Key for a per-call Boolean override of tenantEnabled; setEnabledInOptions writes it and
	 * isEnabled reads it.
	 */
	public static String OPTION_TENANT_ENABLED = "tenantEnabled";

	private static Log log = LogFactory.getLog(DWSQLTenantIsolationFilter.class);

	// 是否启用 TenantIso FIlter 与 IAM 授权过滤过滤器，需要配制打开
	private static boolean tenantEnabled;
	// 数据表字段
	private static String tenantColumnName;
	// IAM 解码 用户租户键值
	private static String IAM_TENANTSIDKEY;
	//  IAM 解码 用户租户键值
	private static String IAM_TENANTSID;
	// SQl 语句租户标记
	private static String sqlTenantTag;
	// SQl 语句租户字段标记
	private static String sqlTenantNameTag;
	// SQl 语句租户键值标记
	private static String sqlTenantValueTag;
	// SQl 语句租户忽略标记
	private static String sqlIgnoreTenantTag;
	// SQl 语句租户忽略字段标记
	private static String sqlIgnoreTenantNameTag;
	// SQl 语句租户忽略键值标记
	private static String sqlIgnoreTenantValueTag;
	
	/**
	 * A literal single space: each removed tag becomes a space, so the words on either side of it
	 * stay apart.
	 */
	private static final String _matchQuoteEmpty = Matcher.quoteReplacement(" ");

	static {
		// 是否启用
		tenantEnabled = DWTenantUtils.isTenantenabled();
		// 数据库租户字段
		tenantColumnName = DWTenantUtils.getTenantColumnName();
		// IAM 解码 用户租户键值
		IAM_TENANTSIDKEY=DWTenantUtils.getIAMTenantSidKey();
		// IAM 解码 用户租户键值Web层
		IAM_TENANTSID=DWTenantUtils.getIAMTenantSidKey();
		// SQl语句 租户标记
		sqlTenantTag = DWTenantUtils.getTenantTagByColumnName();
		// The name and value tags mark where the tenant column and its value go in an insert
		// column list and values list.
		sqlTenantNameTag = DWTenantUtils.getSqlTenantNameTag();
		sqlTenantValueTag = DWTenantUtils.getSqlTenantValueTag();
		// SQl 语句租户忽略标记
		sqlIgnoreTenantTag = DWTenantUtils.getTenantIgnoreTagByColumnName();
		// SQl 语句租户忽略字段标记
		sqlIgnoreTenantNameTag = DWTenantUtils.getSqlIgnoreTenantNameTag();
		// SQl 语句租户忽略键值标记
		sqlIgnoreTenantValueTag = DWTenantUtils.getSqlIgnoreTenantValueTag();
	}

	/**
	 * 设定业务执行过程租户过滤,用于设定自定义服务中的命名处理
	 *
	 * @param options 最上游的业务逻辑参数
	 */
	public static void disableInOptions(IDWSQLOptions options) {
		// Turns tenant handling off for every later filter call that gets these same options.
		setEnabledInOptions(options, false);
	}

	public static void setEnabledInOptions(IDWSQLOptions options, boolean enabled) {
		options.set(OPTION_TENANT_ENABLED, enabled);
	}

	/**
	 * 整个系统启用构成为租户多租户授权处理状态
	 */
	public static boolean isEnabled(IDWSQLOptions options) {
		// 检查可获得的参数
		if(options == null) {
			// With no options, the global switch read in the static block decides; otherwise an
			// option set in the options wins over it.
			return tenantEnabled;
		}
		// 检查业务调用传递的参数(如果有)
		boolean enabled = options.get(OPTION_TENANT_ENABLED, tenantEnabled);
		return enabled;
	}

	/**
	 * 添加租户授权控制(数据库是否有tenantsid需要在服务器配置)
	 */
	@Override
	public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {
		// When enabled and the profile holds a tenant id, the tags are replaced and the method
		// returns. When enabled without a tenant id, only an ignore tag lets it go on. Otherwise
		// all tags are stripped and the SQL runs without a tenant condition.
		String sqlcommand = sqlInfo.getSql();
		// 获取并设定参数
		List<Object> parameters = sqlInfo.getParametersAsList();

		log.debug("[DWSQLTenantIsolationFilter.doFilter] TenantEnabled:"+tenantEnabled+",before sql command:" + sqlcommand);

		// 执行对租户的操作(检查是否需要针对租户进行资料控制，如果忽略需要检查是否包含昵称字段及键值标记)
		boolean tenantenabled = isEnabled(options);
		Long tenantSid;
		if (tenantenabled) {
			// 如果启用租户多租户控制（系统全局配置或当前业务环境需要开启），需要执业务处理
			Map<String, Object> profile=DWServiceContext.getContext().getProfile();
			// E.g. with column tenantsid and session tenant 42, the condition tag becomes " and
			// tenantsid= 42 ", the name tag ", tenantsid" and the value tag ", 42 ". The id is
			// cast to Long and written into the SQL text, while the parameter list passes through
			// unchanged.
			if (Objects.nonNull(profile) && profile.containsKey(IAM_TENANTSIDKEY)) {
				// 获取会话租户键值
				tenantSid = (Long) profile.get(IAM_TENANTSIDKEY);
				// 命令中需要包含租户标记，否则执行异常
				if (sqlcommand.contains(sqlTenantTag) || sqlcommand.contains(sqlTenantNameTag) || sqlcommand.contains(sqlTenantValueTag)) {
					// 如果有包含租户忽略标记键值租户字段、键值租户控制标记，则用空字符填充
					sqlcommand=sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantTag), _matchQuoteEmpty);
					// Ignore tags are blanked before the tenant tags are expanded, so a statement
					// that carries both ends up with only the tenant clauses.
					sqlcommand=sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantNameTag), _matchQuoteEmpty);
					sqlcommand=sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantValueTag), _matchQuoteEmpty);
					// 替换为租户控制条件
					if (sqlcommand.contains(sqlTenantTag))
						sqlcommand=sqlcommand.replaceAll(Pattern.quote(sqlTenantTag), Matcher.quoteReplacement(" and "+tenantColumnName+"= " + tenantSid + " "));
					// 替换为插入租户字段,可定制
					if (sqlcommand.contains(sqlTenantNameTag))
						sqlcommand=sqlcommand.replaceAll(Pattern.quote(sqlTenantNameTag), Matcher.quoteReplacement(", "+tenantColumnName));
					// 替换为插入租户控制键值,可定制
					if (sqlcommand.contains(sqlTenantValueTag))
						sqlcommand=sqlcommand.replaceAll(Pattern.quote(sqlTenantValueTag), Matcher.quoteReplacement(", " + tenantSid + " "));
				} else { // 动作完成时，不包含租户键值存在异常
					// With a session tenant present, SQL that has none of the three tenant tags
					// fails with code 13014 instead of running unfiltered.
					throw new DWDataException("13014", String.format("[DWSQLTenantIsolationFilter.doFilter] related tenant tag(%s/%s/%s) is missing in sqlcommand.", sqlTenantTag, sqlTenantNameTag, sqlTenantValueTag));
				}
				// 更新sql执行者和参数
				sqlInfo.setSqlAndParameters(sqlcommand, parameters);
				log.debug("[DWSQLTenantIsolationFilter.doFilter] after sql command:" + sqlcommand);
				// Returning here keeps the replaced clauses; the strip pass below serves only the
				// non-tenant path.
				return;
			}
			// 包含租户忽略标记时按非租户处理，否则异常
			if (!sqlcommand.contains(sqlIgnoreTenantTag)) {
				// Enabled but no tenant in the profile: only an ignore tag in the SQL lets the
				// statement run without a tenant condition; otherwise code 13013 is thrown.
				throw new DWDataException("13013", String.format("[DWSQLTenantIsolationFilter.doFilter] %s is missing in profile.", tenantColumnName));
			}
		}
		// 删除 SQl语句租户忽略标记
		sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantTag), _matchQuoteEmpty);
		// Every tag kind is blanked, so the SQL that is run carries no leftover markers, whether
		// tenancy was off or excused.
		sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantNameTag), _matchQuoteEmpty);
		sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantValueTag), _matchQuoteEmpty);
		// 删除原租户的SQl语句标记
		sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlTenantTag), _matchQuoteEmpty);
		sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlTenantNameTag), _matchQuoteEmpty);
		sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlTenantValueTag), _matchQuoteEmpty);

		// 更新sql执行者和参数
		sqlInfo.setSqlAndParameters(sqlcommand, parameters);
		log.debug("[DWSQLTenantIsolationFilter.doFilter][non-tenant] after sql command:" + sqlcommand);
	}

	/**
	 * True when the options list this table, compared ignoring case, under the tenant-disabled
	 * table names key; null options or a null table name mean no exemption.
	 */
	private boolean isTenantDisabled(String tableName, IDWSQLOptions options) {
		if(options != null && tableName != null) {
			return options.get(DWSQLOptionsBuilder.OPTION_TENANT_DISABLED_TABLE_NAMES, Collections.<String>emptyList()).stream().anyMatch(tableName::equalsIgnoreCase);
		}
		return false;
	}
	
	@Override
	public void doFilterOthers(Object otherObject, IDWSQLOptions options) {
		// 检查是否启用多租户功能
		if (!(isEnabled(options))) {
			return;
		}
		
		// 可能将条件放在关联条件里
		Join join = null;
		Table joinTable = null;
		// Only join nodes are handled; any other object passes through untouched.
		if (otherObject instanceof Join) {
			join = (Join) otherObject;
			if(join.getRightItem() instanceof Table) {
				joinTable = (Table) join.getRightItem();
			}
			// A join whose right side is an exempt table gets no tenant condition.
			if(joinTable != null && isTenantDisabled(joinTable.getName(), options)) {
				return;
			}
			// 获取租户提供参数
			Map<String, Object> profile = DWServiceContext.getContext().getProfile();
			// 尝试获取租户编号
			Object tenantSidValue = profile.get(IAM_TENANTSID);
			// 构造等于条件
			Column tenantSidColumn = new Column(joinTable, tenantColumnName);
			// 构造条件
			EqualsTo tenantColumnExpression = new EqualsTo();
			tenantColumnExpression.setLeftExpression(tenantSidColumn);
			// The profile value is printed and parsed as a long literal, so its text must be an
			// integer.
			tenantColumnExpression.setRightExpression(new LongValue(tenantSidValue.toString()));
			// 修改原关联条件，添加租户条件
			AndExpression expressionWithTenantsidCondition = new AndExpression(join.getOnExpression(), tenantColumnExpression);
			// 构造条件列表后设置回sql中
			ArrayList newOnList = new ArrayList();
			newOnList.add(expressionWithTenantsidCondition);
			// The ON list is replaced by a single entry: the old ON expression ANDed with the
			// tenant column, qualified by the joined table, equal to the tenant id.
			join.setOnExpressions(newOnList);
			return;
		}
		
	}

	/**
	 * Skipped when tenancy is disabled, when the query has its own from-info, or when the table is
	 * exempt; past this point the profile must hold a tenant id or code 13013 is thrown.
	 */
	@Override
	public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {
		// 检查是否启用多租户功能
		if (!(isEnabled(options) && queryInfo.getFromInfo() == null && !isTenantDisabled(queryInfo.getTableName(), options))) {
			return;
		}

		DWQueryCondition fixedCondition = queryInfo.getFixedCondition();
		boolean isExistTenantCondition = false;

		//获取租户
		Map<String,Object> profile=DWServiceContext.getContext().getProfile();
		if(profile.containsKey(IAM_TENANTSID)) {
			String tableName=queryInfo.getTableName();
			String tenantFullColunmName=tenantColumnName;
			if(StringUtils.isNotBlank(tableName)) {
				// E.g. table order_head and column tenantsid give order_head.tenantsid, the name
				// that is both searched for and added.
				tenantFullColunmName=tableName+"."+tenantColumnName;
			}
			if(fixedCondition != null && fixedCondition.size() > 0) {
				for (DWQueryElement element : fixedCondition.getItems()) {
					if (element instanceof DWQueryField) {
						DWQueryField field = (DWQueryField) element;
						// Only top-level fields with an exact, case-sensitive name match count;
						// nested conditions are not looked into.
						if (field.getName().equals(tenantFullColunmName)) {
							isExistTenantCondition = true;
						}
					}
				}
			}
            if (!isExistTenantCondition) {
				// The equality is added only when none was found, so a tenant condition the caller
				// supplied is kept as it is.
				fixedCondition.addEqualInfo(tenantFullColunmName, profile.get(IAM_TENANTSID));
			}
		}else {
			throw new DWDataException("13013", String.format("[DWDAO]DWSQLTenantIsolationFilter.doFilter: %s is missing in profile", IAM_TENANTSID));
		}
	}

	/**
	 * 复制查询条件体
	 * @param queryCondition
	 * @return
	 */
	private DWQueryCondition copyCondition(DWQueryCondition queryCondition){
		// Makes a deep copy of nested conditions and fields. Exists and not-exists elements keep
		// their own kind; items of other types are dropped.
		if(Objects.isNull(queryCondition)){
			return null;
		}
		// Keeping the join operator makes the copied tree combine its items the same way as the
		// source.
		DWQueryCondition copyedCondition = new DWQueryCondition(queryCondition.getJoinOperator());
		for (DWQueryElement queryElement:queryCondition.getItems()) {
			if(queryElement instanceof DWQueryCondition){
				copyedCondition.addCondition(copyCondition((DWQueryCondition)queryElement));
			}else if(queryElement instanceof DWQueryField){
				copyedCondition.addFieldInfo(((DWQueryField)queryElement).getName(), ((DWQueryField)queryElement).getOperator(), ((DWQueryField)queryElement).getValues());
			}else if(queryElement instanceof DWQueryNotExists){
				copyedCondition.addNotExists(((DWQueryNotExists)queryElement).getSubQueryInfo());
			}else if(queryElement instanceof DWQueryExists){
				copyedCondition.addExists(((DWQueryExists)queryElement).getSubQueryInfo());
			}
		}
		return copyedCondition;
	}
	
	@Override
	public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {
		// 检查是否启用多租户功能
		if (!(isEnabled(options))) {
			return;
		}

		Map<String,Object> profile=DWServiceContext.getContext().getProfile();

		//在数据资料行更改为较大的"OR"语句时阻止影响其它租户资料
		if(dataRow.getCondition() instanceof DWBatchCondition){
			// 将原有条件封装后，添加一个tenantsid条件
			DWQueryCondition wrapperCodition = new DWQueryCondition();
			// 将原有查询条件封装在And中
			DWQueryCondition copyCondition = copyCondition(dataRow.getCondition());
			// The copied batch condition becomes one child of a new condition, with the tenant
			// equality as its sibling, so the tenant check covers the whole batch and not just one
			// branch.
			wrapperCodition.addCondition(copyCondition);

			if(profile.containsKey(IAM_TENANTSID)) {
				// The value comes from DWTenantsidValueGenerator, the same source used for the
				// row's tenant column below.
				wrapperCodition.addEqualInfo(tenantColumnName, new DWTenantsidValueGenerator().generate(dataRow));
			}else{
				throw new DWDataException("13012",String.format("[DWDAO]DWSQLTenantIsolationFilter.doFilter: %s is missing in profile", IAM_TENANTSID));
			}

			// Only batch conditions are swapped; other row conditions stay as they are.
			dataRow.setCondition(wrapperCodition);
		}

		//资料行的租户sid字段以当前会话租户为准
		if (profile.containsKey(IAM_TENANTSID)) {
			// 获取当前租户编号
			Long tenantSid = (Long) new DWTenantsidValueGenerator().generate(dataRow);

			// 编号指定字段将当前编号传入
			dataRow.set(tenantColumnName, tenantSid);
		} else if (!dataRow.getData().containsKey(tenantColumnName)) {
			// Without a session tenant, the row still passes if it already carries the tenant
			// column; otherwise code 13012 is thrown.
			throw new DWDataException("13012", String.format("[DWDAO]DWSQLTenantIsolationFilter.doFilter: %s is missing in profile", IAM_TENANTSID));
		}
	}

}
