/*
 * Rewrites the SQL string passed as the first argument of an intercepted call, then lets the call
 * proceed. When the server.tenant system property is "true", it requires a tenantSid in the
 * service-context profile and at least one tenant tag in the SQL. It then strips the "-"-prefixed
 * ignore tags and expands the remaining tags into a filter clause, an insert column name and an
 * insert value. Otherwise every tag, ignore or plain, becomes a single space. The result is stored
 * back into the argument array, so the proceeding call sees the rewritten SQL.
 */
package com.drarenor.app.dao;

import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.service.DWServiceContext;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiTenancyInterceptor implements MethodInterceptor {

	private static Log log = LogFactory.getLog(MultiTenancyInterceptor.class);

	/**
	 * Read once at class load. new Boolean(String) is true only for "true" in any case, so any
	 * other value, or no property, takes the non-tenant branch.
	 */
	private static String tenantEnabled = System.getProperty("server.tenant");	
	private static String IAM_TENANTSID = "tenantSid";	
	/**
	 * If this property is unset, string concatenation yields the tag "${null}".
	 */
	private static String tenantColumnName = System.getProperty("server.tenant.columnname");
	private static String tenantName = "tenantName";
	private static String  tenantValue = "tenantValue";
	/**
	 * Instance fields built from the statics when the interceptor is constructed.
	 */
	String sqlTenantTag = "${"+tenantColumnName +"}";
	String sqlTenantNameTag = "${"+tenantName +"}";// ${tenantName}
	String sqlTenantValueTag = "${"+tenantValue +"}";// ${tenantValue}	
	String sqlIgnoreTenantTag = "-"+sqlTenantTag;
	String sqlIgnoreTenantNameTag = "-"+sqlTenantNameTag;// -${tenantName}
	String sqlIgnoreTenantValueTag = "-"+sqlTenantValueTag;// -${tenantValue}
	/**
	 * A single space, quoted so replaceAll treats it literally rather than as a group reference.
	 */
	private static final String _matchQuoteEmpty =  Matcher.quoteReplacement(" ");

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {

		Object[] args = invocation.getArguments();
		String sqlcommand = (String)args[0];
		log.debug("[MultiTenancyInterceptor] TenantEnabled:"+tenantEnabled+",before sql command:"+sqlcommand);
		if(StringUtils.isNotBlank(tenantEnabled) && new Boolean(tenantEnabled).booleanValue()) {
			// offering tenant context
			Map<String, Object> profile = DWServiceContext.getContext().getProfile();			
			// A profile without the tenantSid key aborts the call with code 13012 before any
			// rewriting.
			if ( !profile.containsKey(IAM_TENANTSID) ){
				throw new DWDataException("13012", String.format("[MultiTenancyInterceptor] %s is missing in profile.", tenantColumnName));
			}
			// get tenantSid from profile
			Long tenantSid = (Long) profile.get(IAM_TENANTSID);

			// At least one plain tag must be present. An ignore tag contains its plain tag, so SQL
			// with only "-${tenantName}" also passes this check.
			if (!sqlcommand.contains(sqlTenantTag) && !sqlcommand.contains(sqlTenantNameTag) && !sqlcommand.contains(sqlTenantValueTag)) {
				throw new DWDataException("13014", String.format("[MultiTenancyInterceptor] related tenant tag(%s/%s/%s) is missing in sqlcommand.", sqlTenantTag, sqlTenantNameTag, sqlTenantValueTag));
			}			 
			
			// Ignore tags go first because each one contains its plain tag. Expanding the plain
			// tag first would leave the "-" in front of the injected text.
			sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantTag), _matchQuoteEmpty);
			sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantNameTag), _matchQuoteEmpty);
			sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantValueTag), _matchQuoteEmpty);

			// search(tenant column tag)
			if (sqlcommand.contains(sqlTenantTag)) {
				// 替換符合
				sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlTenantTag), Matcher.quoteReplacement(" and " + tenantColumnName + "= " + tenantSid + " "));								
			}
			// create(${tenantName})
			if (sqlcommand.contains(sqlTenantNameTag)) {
				// inject tenant column name into insert				
				sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlTenantNameTag), Matcher.quoteReplacement(", " + tenantColumnName));
			}
			// create(${tenantValue})
			if (sqlcommand.contains(sqlTenantValueTag)) {
				// inject from profile to insert				
				sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlTenantValueTag),  Matcher.quoteReplacement(", " + tenantSid + " "));								
			}
			// With column tenant_id and tenantSid 7, "${tenant_id}" has become " and tenant_id= 7
			// ", "${tenantName}" has become ", tenant_id" and "${tenantValue}" has become ", 7 ".
			// The string is written into args[0] so proceed() uses it.
			args[0] = sqlcommand;
			log.debug("[MultiTenancyInterceptor] after sql command:"+sqlcommand);
		}else {
			
			// The same order applies here, ignore tags before plain tags, so every tag is blanked
			// and the SQL runs with no tenant filter or column.
			sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantTag), _matchQuoteEmpty);
			sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantNameTag), _matchQuoteEmpty);
			sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlIgnoreTenantValueTag), _matchQuoteEmpty);		
			sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlTenantTag), _matchQuoteEmpty);
			sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlTenantNameTag), _matchQuoteEmpty);
			sqlcommand = sqlcommand.replaceAll(Pattern.quote(sqlTenantValueTag), _matchQuoteEmpty);
			args[0] = sqlcommand;			
			log.debug("[MultiTenancyInterceptor][non-tenant] after sql command:"+sqlcommand);
		}

		// Runs only after args[0] has been replaced, because proceed() reads the argument array.
		Object result = invocation.proceed();
		return result;
	}

}
