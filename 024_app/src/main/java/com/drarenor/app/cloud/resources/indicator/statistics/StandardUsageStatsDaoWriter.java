/*
 * Stores stats rows in the indicator's stats table for the context's area, and deletes rows for a
 * time period, acting as both writer and cleaner. An insert runs after the parent has attached ISV
 * tenant ids: fixNullValue fills absent key columns with empty strings, then the rows are wrapped
 * in a data table and executed through the DAO. clear builds a DELETE whose WHERE clause and
 * parameters come from the time period's condition on the usage-date column. Both paths name the
 * table with getName(area), so they target the same table.
 */
package com.drarenor.app.cloud.resources.indicator.statistics;

import com.drarenor.app.cloud.resources.component.ISVInfoProvider;
import com.drarenor.app.cloud.resources.indicator.calculator.UsageStatsCalculateContext;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardDetailsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StandardStatsTableInfo;
import com.drarenor.app.cloud.resources.indicator.pojo.StatsTableInfo;
import com.drarenor.app.cloud.resources.service.time.DateTimePeriod;
import com.drarenor.app.cloud.resources.service.time.TimePeriod;
import com.drarenor.app.cloud.resources.service.time.YearMonthTimePeriod;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWDataTableBuilder;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandardUsageStatsDaoWriter extends AbstractUsageStatsISVProviderWriter implements UsageStatsCleaner{

	private static Log log = LogFactory.getLog(StandardUsageStatsDaoWriter.class);

	private DWDao dao;

	public StandardUsageStatsDaoWriter(DWDao dao, ISVInfoProvider infoProvider) {

		super(infoProvider);
		// super has already checked the provider, so only the DAO is checked here.
		Objects.requireNonNull(dao);
		this.dao = dao;
	}

	@Override
	protected boolean writeCore(UsageStatsCalculateContext context, List<Map<String, Object>> statsData) throws Exception {

		// Insert stats data
		fixNullValue(context, statsData);
		// Resolves the real table name from the base name and the area, the same way clear does.
		String tableName = context.getIndicator().getDataSourceInfo().getStatsTableInfo().getName(context.getArea());
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		DWDataTable dt = new DWDataTableBuilder().setName(tableName).addRowOrgDatas(statsData, "C").create();
		dao.execute(dt.getDataSet(), option);
		return true;
	}

	/**
	 * For each row, a key that is absent or mapped to null becomes an empty string, because
	 * Map.putIfAbsent also replaces null values. Example: a row with appId null and no tenant key
	 * gets both set to "".
	 */
	protected void fixNullValue(UsageStatsCalculateContext context, List<Map<String, Object>> statsData){

		StandardStatsTableInfo statsTableInfo = (StandardStatsTableInfo)context.getIndicator().getDataSourceInfo().getStatsTableInfo();
		StandardDetailsTableInfo detailsTableInfo = (StandardDetailsTableInfo) context.getIndicator().getDataSourceInfo().getDetailsTableInfo();
		boolean hasResourceOwnerAppIdColumn = statsTableInfo.hasResourceOwnerAppIdColumn();
		// Returns early only when all four conditions hold; any nullable id, or a resource-owner
		// or call-tenant column, forces the fill loop.
		if (!hasResourceOwnerAppIdColumn && !detailsTableInfo.isAppIdValueAllowNull() && !detailsTableInfo.isTenantIdValueAllowNull()
				&& !detailsTableInfo.hasCallTenantIdColumn()) {
			return ;
		}

		String appColumnName = statsTableInfo.getAppIdColumnName();
		String tenantIdColumnName = statsTableInfo.getIsvTenantIdColumnName();
		String resourceOwnerColumnName = statsTableInfo.getResourceOwnerAppIdColumnName();
		String callTenantIdColumnName = statsTableInfo.getCallTenantIdColumnName();
		for (Map<String, Object> row : statsData) {
			row.putIfAbsent(appColumnName, "");
			row.putIfAbsent(tenantIdColumnName, "");
			// The call-tenant column is filled only when the stats table names one.
			if (callTenantIdColumnName != null) {
				row.putIfAbsent(callTenantIdColumnName, "");
			}
			if(hasResourceOwnerAppIdColumn) {
                if (row.get(resourceOwnerColumnName) == null) {
                    row.put(resourceOwnerColumnName, "");
                }
            }
		}
	}

	@Override
	public void clear(UsageStatsCalculateContext context) throws Exception {

		// Delete the stats data for the given time period
		TimePeriod timePeriod = context.getTimePeriod();
		// Only DateTimePeriod and YearMonthTimePeriod are accepted; any other period type throws
		// before any SQL runs.
		if (!(timePeriod instanceof DateTimePeriod) && !(timePeriod instanceof YearMonthTimePeriod)) {
			throw new DWRuntimeException(
					String.format("StandardUsageStatsDaoWriter is not support this timePeriod=%s", timePeriod.getClass().getSimpleName()));
		}
		StatsTableInfo tableInfo = context.getIndicator().getDataSourceInfo().getStatsTableInfo();
		StandardStatsTableInfo standardTableInfo = (StandardStatsTableInfo) tableInfo;
		DWSqlInfo timePeriodConditionSQL = timePeriod.parseDateStringCondition(standardTableInfo
				.getUsageDateColumnName());
		// execute the sql
		StringBuilder sql = new StringBuilder();
		// Only the table name is concatenated into the SQL; the period values stay as bound
		// parameters taken from the condition object.
		sql.append("DELETE FROM ").append(tableInfo.getName(context.getArea())).append(" WHERE ").append(timePeriodConditionSQL.getSql());
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		option.setTenantEnabled(false);
		option.setManagementFieldEnabled(false);
		dao.update(option, sql.toString(), timePeriodConditionSQL.getParameters());
	}
}
