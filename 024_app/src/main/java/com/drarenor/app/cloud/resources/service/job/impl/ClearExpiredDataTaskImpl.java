/*
 * Scheduled job that deletes an indicator's old data through the OM data management service,
 * either everything before a given date or everything older than a number of days. executeJob
 * reads the parameters, picks one cutoff mode, calls the matching service method and puts the
 * service data, as JSON, into a completed result; any failure is logged and rethrown to the
 * scheduler. result() is a separate read path that queries schedule rows after an authority check.
 */
package com.drarenor.app.cloud.resources.service.job.impl;

import com.drarenor.app.cloud.resources.service.AuthorizationUtils;
import com.drarenor.app.cloud.resources.service.job.IClearExpiredDataTask;
import com.drarenor.app.cloud.resources.service.om.IOMDataManagement;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowState;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.service.DWServiceResult;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ClearExpiredDataTaskImpl implements IClearExpiredDataTask {
	private Log log = LogFactory.getLog(StandardCalculatorJobImpl.class);
	public static final String KEY_INDICATOR_ID = "indicatorId";
	public static final String KEY_STORAGE_DAYS = "storageDays";
	public static final String KEY_EXPIRED_DATE = "expiredDate";
	private static final String VIRTUAL_SCHEDULE_ID = "$v-clear-expired-data-task";
	
	@Autowired
	private IOMDataManagement managementService;
	@Autowired
	private DWDao dao;
	@Override
	public DWJobResult executeJob(Map<String, Object> paramMap) throws Exception {
		// The id must be a String; a value of another type fails the cast, and a missing one is
		// rejected just below.
		String indicatorId = (String)paramMap.get(KEY_INDICATOR_ID);
		if(indicatorId == null){
			throw new IllegalArgumentException("indicator id is null!");
		}
		Integer storageDays = null;
		Date expiredDate = null;

		// storageDays takes precedence: when both keys are present, expiredDate is never read.
		if(paramMap.containsKey(KEY_STORAGE_DAYS)){
			String storageDaysString = paramMap.get(KEY_STORAGE_DAYS).toString();
			// Parsed from toString, so both "30" and 30 give 30; non-numeric text throws
			// NumberFormatException.
			storageDays = Integer.parseInt(storageDaysString);
		}
		else if(paramMap.containsKey(KEY_EXPIRED_DATE)){
			String expiredDateString = paramMap.get(KEY_EXPIRED_DATE).toString();
			// The date text is read as JSON with the shared Gson instance, so it must match the
			// date format that instance accepts.
			expiredDate = DWGsonProvider.getGson().fromJson(expiredDateString, Date.class);
		}
		
		// With neither key given, the service-wide storage days setting decides the cutoff.
		if(storageDays == null && expiredDate == null){
			storageDays = this.managementService.getStorageDays();
		}
		
		this.log(indicatorId, storageDays, expiredDate);
		
		DWJobResult result = new DWJobResult();
		String executeTime = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		String executeId = String.format("%s-%s", executeTime, VIRTUAL_SCHEDULE_ID);
		
		try{
			DWServiceResult serviceResult;
			// expiredDate is set only when the storageDays key was absent, so the date mode runs
			// only in that case.
			if(expiredDate != null){
				serviceResult = this.managementService.clearDataBeforeExpiredDate(indicatorId, expiredDate);
			}
			else{
				serviceResult = this.managementService.clearExpiredData(indicatorId, storageDays);
			}
			// The service data, whatever its type, is serialized to JSON to become the result
			// message.
			String message = DWGsonProvider.getGson().toJson(serviceResult.getData());
			result.setExecuteStatus("completed");
			result.setMessage(message);
		}
		catch(Exception e){
			this.log.error("ClearExpiredDataTaskImpl execute failed!", e);
			throw e;
		}
		this.log(indicatorId, "finish!");
    	return result;
	}

	@Override
	public Object result(DWPagableQueryInfo queryInfo) throws Exception {
		// The authority check runs before any query is built.
		AuthorizationUtils.checkDrarenorUserAuthority();
		DWDataSetOperationOption option = new DWDataSetOperationOption();
		// The caller's queryInfo is overwritten: table and page size are forced here, so each call
		// returns one dw_schedule row per page whatever the caller set.
		queryInfo.setTableName("dw_schedule");
		// Tenant filtering is turned off, so rows from all tenants are visible to the query.
		option.setTenantEnabled(false);
		queryInfo.setPageSize(1);
		return dao.select(queryInfo, option);
	}
	
	private void writeScheduleRecordWithRunningState(String scheduleId,String executeId, Map<String, Object> parameters){
		try{
			DWDataSet dataSet = new DWDataSet();
			DWDataRow recordRow = dataSet.newTable("dw_schedule_record").newRow(); 
			recordRow.set("schedule_id", "clear-expired-data-task");
			recordRow.set("execute_id", executeId);
			recordRow.set("execute_status", "running");
			recordRow.set("start_time", new Timestamp(System.currentTimeMillis()));
			recordRow.set("schedule_param", DWGsonProvider.getGson().toJson(parameters));
			recordRow.set("job_name",this.getClass().getSimpleName());
			recordRow.set("schedule_type","X");
			recordRow.set("schedule_name", "ClearExpiredDataTask");
			recordRow.set("is_misfire", "N");
			this.dao.execute(dataSet);
		}
		catch(Exception e){
			this.log.error("ClearExpiredDataTaskImpl.writeScheduleRecordWithRunningState failed!", e);
		}
	}
	
	private void updateScheduleRecordExecuteStatus(String executeId, String status, String message){
		try{
			DWDataSet dataSet = new DWDataSet();
			DWDataRow recordRow = dataSet.newTable("dw_schedule_record").newRow(); 
			recordRow.set("execute_id", executeId).set("execute_status", status).set("message", message);
			DWDataRowState.setRowState(recordRow, "U");
			this.dao.execute(dataSet);
		}
		catch(Exception e){
			this.log.error("ClearExpiredDataTaskImpl.updateScheduleRecordExecuteStatus failed!", e);
		}
	}
	
	private void log(String indicatorId, Integer storageDays, Date expiredDate){
		// For example 30 days and no date logs "[storageDays=30, expiredDate=null]".
		this.log(indicatorId, String.format("[%s=%s, %s=%s]", KEY_STORAGE_DAYS, storageDays, KEY_EXPIRED_DATE, expiredDate));
	}
	private void log(String indicatorId, String info){
		// The thread id prefix lets log lines of concurrent runs be told apart.
		long id = Thread.currentThread().getId();
		this.log.info(String.format("%s-Clear usage details job[indicator id=%s] - %s", id, indicatorId, info));
	}
	

}
