/*
 * Routes schedule management calls (add, update, delete, enable or disable, query, recover, run
 * now) either to another node or to local database services plus the Quartz-facing
 * DWScheduleService, depending on what DistributedScheduleUtils reports about the current node.
 * Contexts live in a static map keyed by data source, and getInstance picks one per request. Most
 * write methods follow the same sequence: forward and return at once when isAp is true, otherwise
 * write the schedule, time and contact rows, then register or remove Quartz jobs, and finally,
 * when isHigherMaster is true, repeat the call on the workers and merge their replies under a
 * "master" entry. The isScheduleJsonOutput flag decides whether plain results are wrapped as
 * {"success": result} and whether some failures are rethrown instead of being returned as false.
 */
package com.drarenor.app.schedule.context;

import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.obnenia.component.schedule.api.ScheduleThrowDWExceptionProvider;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.dao.DWPagableQueryInfo;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataRowCollection;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWDataTableCollection;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.DWScheduleProperties;
import com.drarenor.app.schedule.dataobject.ScheduleContactDO;
import com.drarenor.app.schedule.dataobject.ScheduleTimeDO;
import com.drarenor.app.schedule.dbservice.DWScheduleContactDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleDistributeWorkerConfigService;
import com.drarenor.app.schedule.dbservice.DWScheduleRecordDBService;
import com.drarenor.app.schedule.dbservice.DWScheduleTimeDBService;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.schedule.entity.UpdateBatchPojo;
import com.drarenor.app.schedule.exception.DataSourceAddException;
import com.drarenor.app.schedule.exception.DataSourceSelectException;
import com.drarenor.app.schedule.service.DWJobService;
import com.drarenor.app.schedule.service.DWScheduleService;
import com.drarenor.app.schedule.util.DWScheduleCastUtils;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.DWStdScheduler;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * @descriptions quartz排程执行作业的入口
 */
public class DWScheduleContext {

	/**
	 * Public lookup name of this context; CLASS_TAG builds on it.
	 */
	public static final String BEAN_NAME = "DWScheduleContext";
	/**
	 * Prefix put in front of every log line of this class, giving
	 * "[DWSchedule.DWScheduleContext]".
	 */
	private final static String CLASS_TAG = "[DWSchedule." + BEAN_NAME + "]";
	private final Log log = LogFactory.getLog(CLASS_TAG);

	/**
	 * Registry of contexts keyed by data source name; the anonymous setInstance stores its context
	 * under a null key, which HashMap allows. While the map holds exactly one entry, both
	 * getInstance methods return that entry whatever data source is asked for.
	 */
	private static Map<String, DWScheduleContext> instances = new HashMap<>();

	/**
	 * No-argument constructor; it leaves all six service fields null, so only members that do not
	 * touch them can be used on such an instance.
	 */
	public DWScheduleContext() {
	}
	/**
	 * Fetched once per instance; getWorkerConfig treats a null value here as "not a master node".
	 */
	private DWScheduleDistributeWorkerConfigService distributeWorkerConfigService = DWScheduleDistributeWorkerConfigService.getInstance();

	/**
	 * The six service fields below are set only by the six-argument constructor and are never
	 * reassigned.
	 */
	private DWScheduleDBService scheduleDBService;
	private DWScheduleTimeDBService scheduleTimeDBService;
	private DWScheduleRecordDBService scheduleRecordDBService;
	private DWScheduleContactDBService scheduleContactDBService;
	private DWScheduleService scheduleService;
	private DWJobService jobService;

	// quartz排程的执行有带出成功与否的json字符串
	private boolean isScheduleJsonOutput = false;

	/**
	 * Wires the database services for the schedule, schedule time, execution record and contact
	 * tables, plus the Quartz scheduling service and the job registry service used by
	 * getAvailableJobList.
	 */
	public DWScheduleContext(DWScheduleDBService scheduleDBService, DWScheduleTimeDBService scheduleTimeDBService,
							 DWScheduleRecordDBService scheduleRecordDBService, DWScheduleContactDBService scheduleContactDBService,
							 DWScheduleService scheduleService, DWJobService jobService) {
		super();
		this.scheduleDBService = scheduleDBService;
		this.scheduleTimeDBService = scheduleTimeDBService;
		this.scheduleRecordDBService = scheduleRecordDBService;
		this.scheduleContactDBService = scheduleContactDBService;
		this.scheduleService = scheduleService;
		this.jobService = jobService;
	}

	/**
	 * 取得DWScheduleContext实例对象
	 * @see DataSourceSelectException 
	 */
	@Deprecated
	public static synchronized DWScheduleContext getInstance() {
		// An empty registry is an error for callers; no context is created on demand.
		if (instances.size() == 0) {
			throw new DataSourceSelectException("no instance");
		}

		// With a single registered context the request's data source is not consulted at all, so
		// single-tenant setups work without a data source in the request.
		if (instances.size() == 1) {
			DWScheduleContext scheduleContext = instances.values().iterator().next();
			return scheduleContext;
		}
		// With several contexts the data source is taken from the current request through the
		// scheduleRequestContextProvider bean; a blank value cannot select a context and is
		// rejected.
		ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider)SpringContextUtils.getBean("scheduleRequestContextProvider");
		String dataSource = requestContextProvider.getDataSource();
		if(StringUtils.isBlank(dataSource)) {
			throw new DataSourceSelectException("missing dataSource in context");
		}
		// getOrDefault with a null default behaves like get; an unregistered data source ends in
		// DataSourceSelectException rather than a null return.
		DWScheduleContext scheduleContext = instances.getOrDefault(dataSource, null);
		if(scheduleContext == null) {
			throw new DataSourceSelectException("instance not found");
		}
		return scheduleContext;
	}

	/**
	 * Anonymous registration is only accepted into an empty registry; after it, the keyed
	 * setInstance can still add more entries, and then lookups by name can never hit the null key.
	 */
	public static void setInstance(DWScheduleContext instance) {
		if (instances.size() != 0) {
			throw new DataSourceAddException("more than one anonymous instance cannot be added");
		}

		// The null key marks the anonymous context; getInstance finds it through the single-entry
		// shortcut.
		instances.put(null, instance);
	}

	/**
	 * 取得DWScheduleContext实例对象
	 * @see DataSourceSelectException 
	 */
	public static synchronized DWScheduleContext getInstance(String dataSource) {
		// Same selection rules as the deprecated getInstance, except the data source comes from
		// the argument instead of the request context.
		if (instances.size() == 0) {
			throw new DataSourceSelectException("no instance");
		}

		// The argument is ignored here: with one context registered under "a", getInstance("b")
		// still returns it.
		if (instances.size() == 1) {
			DWScheduleContext scheduleContext = instances.values().iterator().next();
			return scheduleContext;
		}

		// Several contexts: an exact key match is required, otherwise DataSourceSelectException.
		DWScheduleContext scheduleContext = instances.getOrDefault(dataSource, null);
		if(scheduleContext == null) {
			throw new DataSourceSelectException("instance not found");
		}
		return scheduleContext;
	}

	/**
	 * Replaces any context already stored under the same name without warning and performs no
	 * count check, unlike the anonymous setInstance.
	 */
	public static void setInstance(String dataSource, DWScheduleContext instance) {
		instances.put(dataSource, instance);
	}

	/**
	 * 直接执行quartz排程
	 *
	 * @param quartzInfo
	 * @throws Exception 
	 */
	public Object executeJob(DWScheduleQuartzInfo quartzInfo)  throws Exception {
		// On an AP node nothing runs locally; the call is forwarded under the name "executeJob"
		// and the remote answer is returned unchanged, so the JSON flag does not apply.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("executeJob");
			return response;
		}


		// The existence check is optional and driven by the default DWScheduleProperties;
		// assertExistedSchedule receives a one-element list.
		if (DWScheduleProperties.getDefaultProperties().isExecuteJobCheckExists()) {
			scheduleDBService.assertExistedSchedule(Arrays.asList(quartzInfo.getScheduleId()));
		}

		// A higher master only coordinates: it asks every worker to run the job and reports "no
		// action" for itself.
		if (DistributedScheduleUtils.isHigherMaster()) {//当前节点是master 并且是高版本

			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();

			try {

				//执行集群中的每一个worker,然后获取每一个worker的执行结果
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("executeJob");

				masterResponseMap.put("response", "no action"); // 本地端(master)定时执行不作为
				log.info(CLASS_TAG + " executeJob: master -> no action");
				totalResponseMap.put("master", masterResponseMap);
				// The result has the shape {"master": {"response": "no action"}, <worker key>:
				// <worker reply>, ...}.
				totalResponseMap.putAll(workerResponseMap);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " executeJob message: " + message);
				log.error(CLASS_TAG + " executeJob stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}

		// Plain nodes run the job through DWScheduleService.
		try {
			Object result = scheduleService.executeJob(quartzInfo);	
			// Without JSON output the service result is returned as is.
			if (isScheduleJsonOutput == false){//不是JsonOutput
				return result;
			}
			Map<String,Object> mapResult =new HashMap<String, Object>();		
			mapResult.put("success", result);
			return mapResult;
		} catch (Exception e) {
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " executeJob message: " + message);
			log.error(CLASS_TAG + " executeJob stack trace: " + stackTrace);
			if (isScheduleJsonOutput == true){//是JsonOutput
				throw e;
			}			
			return false;
		}


	}

	/**
	 * 通过scheduleId直接执行job
	 */
	public Object executeSchedule(String scheduleId,String jobName) {
		// No node routing here: the schedule runs on whichever node receives the call; result
		// starts as false so a failure in plain mode reports false.
		Object result = false;
		try {
			// The service call throws no checked exception, which is why the bare rethrow below
			// compiles although this method declares no throws clause.
			result = (Object) scheduleService.executeSchedule(scheduleId,jobName);
		} catch (Exception e) {
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);

			log.error(CLASS_TAG + " executeSchedule message: " + message);
			log.error(CLASS_TAG + " executeSchedule stack trace: " + stackTrace);
			// JSON mode rethrows instead of answering {"success": false}.
			if (isScheduleJsonOutput == true){//是JsonOutput
				throw e;
			}			
			result = false;
		}
		// In JSON mode a successful result is wrapped as {"success": result}.
		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();		
			mapResult.put("success", result);
			return mapResult;
		}

		return result;
	}

	/**
	 * 新增一条schedule记录，并且新增schedule对应想要执行的目标job
	 *
	 * @param quartzInfo
	 * @throws Exception 
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object addSchedule(DWScheduleQuartzInfo quartzInfo) throws Exception {

		// AP nodes forward the whole add to the node selected by redirectDwsysAsAp and return its
		// answer.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("addSchedule");
			return response;
		}

		// Stays true unless the schedule type is outside 1 to 4.
		Object result = true;

		// One DWDataSet collects the schedule row, its time row and its contact rows, all in
		// create mode "C"; each converter receives the dataset built so far and returns it, so the
		// three calls must be chained.
		DWDataSet dataSet = new DWDataSet();
		dataSet = DWScheduleCastUtils.convertScheduleQuartzInfoToScheduleDataSet(dataSet, quartzInfo, "C");
		dataSet = DWScheduleCastUtils.convertScheduleQuartzInfoToScheduleTimeDataSet(dataSet, quartzInfo, "C");
		List<ScheduleContactDO> contactList = quartzInfo.getContactList();
		dataSet = DWScheduleCastUtils.convertScheduleContactDOListToDataSet(dataSet, contactList, "C");

		// Compared with equals("Y"), so a null enable status throws a NullPointerException inside
		// the try below, which is logged and rethrown.
		String enableStatus = quartzInfo.getEnableStatus();
		try {
			// The rows are written before Quartz registration, and both run inside the
			// dw-transactionManager transaction with rollbackFor Exception, so a registration
			// failure that is rethrown rolls the row write back when the call runs in that
			// transaction.
			scheduleDBService.updateScheduleByDataSet(dataSet);
			// The type string must parse as an int, otherwise NumberFormatException is logged and
			// rethrown; each of 1 to 4 picks the matching add method of DWScheduleService.
			switch (Integer.parseInt(quartzInfo.getScheduleType())) {
			case 1:
				// A schedule whose enable status is not "Y" is stored in the database but not
				// registered with Quartz; setScheduleStatus("Y", ...) registers it later.
				if (enableStatus.equals("Y"))
					scheduleService.addScheduleRunAtSpecificTime(quartzInfo);
				break;
			case 2:
				if (enableStatus.equals("Y"))
					scheduleService.addSchedulePeriodically(quartzInfo);
				break;
			case 3:
				if (enableStatus.equals("Y"))
					scheduleService.addScheduleJobByCalendarInterval(quartzInfo);
				break;
			case 4:
				if (enableStatus.equals("Y"))
					scheduleService.addScheduleJobByRecurrenceRule(quartzInfo);
				break;
			// An unknown type such as 5 keeps the written rows (no exception, so no rollback) and
			// only turns the result into false.
			default:
				result = false;
				break;
			}

		} catch (Exception e) {
			//写一段log
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " addSchedule message: " + message);
			log.error(CLASS_TAG + " addSchedule stack trace: " + stackTrace);

			throw e;
		}

		// Only after the local write succeeded does a higher master repeat the call on the
		// workers; its own entry carries the local result.
		if (DistributedScheduleUtils.isHigherMaster()) {//当前节点是master并且版本高
			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();

			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("addSchedule");

				masterResponseMap.put("response", result);
				totalResponseMap.put("master", masterResponseMap);
				totalResponseMap.putAll(workerResponseMap);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " addSchedule message: " + message);
				log.error(CLASS_TAG + " addSchedule stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}

		// Plain nodes in JSON mode wrap the result; without JSON output the Boolean itself is
		// returned.
		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();
			mapResult.put("success", result);
			return mapResult;
		}


		return result;
	}


	/**
	 * 一次新增多条出schedule
	 * 
	 * @param paramMap
	 * @throws Exception 
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object addSchedules(List<Map<String, Object>> paramMap) throws Exception {
		// Batch form of addSchedule: each map becomes a DWScheduleQuartzInfo, rows are written one
		// item at a time, and Quartz registration is collected for one call at the end.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("addSchedules");
			return response;
		}
		Object result = true;
		try {
			// Collects JobDetail to trigger sets from every enabled item; putAll replaces an
			// earlier entry whose JobDetail key is equal, so two items producing the same job
			// leave only the later one.
			Map<JobDetail, Set<? extends Trigger>> totalTriggersAndJobs = new HashMap<>();
			for (Map<String, Object> map : paramMap) {
				// Maps use the same keys convertMapToDWScheduleQuartzInfo expects, such as
				// schedule_id.
				DWScheduleQuartzInfo quartzInfo = DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(map);

				DWDataSet dataSet = new DWDataSet();
				dataSet = DWScheduleCastUtils.convertScheduleQuartzInfoToScheduleDataSet(dataSet, quartzInfo, "C");
				dataSet = DWScheduleCastUtils.convertScheduleQuartzInfoToScheduleTimeDataSet(dataSet, quartzInfo, "C");

				List<ScheduleContactDO> contactList = quartzInfo.getContactList();
				dataSet = DWScheduleCastUtils.convertScheduleContactDOListToDataSet(dataSet, contactList, "C");

				String enableStatus = quartzInfo.getEnableStatus();

				// Each item's rows are written before the next item is converted, so a failure on
				// item three still leaves items one and two written until the rethrow lets the
				// transaction roll back.
				scheduleDBService.updateScheduleByDataSet(dataSet);
				switch (Integer.parseInt(quartzInfo.getScheduleType())) {
				case 1:
					if (enableStatus.equals("Y")) {
						// Unlike addSchedule, only the jobs and triggers are built here; nothing
						// is registered with Quartz yet.
						Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = scheduleService.getScheduleRunAtSpecificTimeTriggersAndJobs(quartzInfo);
						totalTriggersAndJobs.putAll(triggersAndJobs);
					}
					break;
				case 2:
					if (enableStatus.equals("Y")) {
						Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = scheduleService.getSchedulePeriodicallyTriggersAndJobs(quartzInfo);
						totalTriggersAndJobs.putAll(triggersAndJobs);
					}
					break;
				case 3:
					if (enableStatus.equals("Y")) {
						Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = scheduleService.getScheduleJobByCalendarIntervalTriggersAndJobs(quartzInfo);
						totalTriggersAndJobs.putAll(triggersAndJobs);

					}
					break;
				case 4:
					if (enableStatus.equals("Y")) {
						Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = scheduleService.getScheduleJobByRecurrenceRuleTriggersAndJobs(quartzInfo);
						totalTriggersAndJobs.putAll(triggersAndJobs);
					}
					break;
				default:
					// An unknown type marks the whole batch result false but the loop continues
					// with the remaining items.
					result = false;
					break;
				}
			}
			// One registration call for all collected jobs; an empty map is passed when every item
			// was disabled or of unknown type.
			scheduleService.addSchedules(totalTriggersAndJobs);
		} catch (Exception e) {
			//写log
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " addSchedules message: " + message);
			log.error(CLASS_TAG + " addSchedules stack trace: " + stackTrace);
			throw e;
		}


		// Same master fan-out as addSchedule, forwarding under the name "addSchedules".
		if (DistributedScheduleUtils.isHigherMaster()) {//当前节点是master并且版本高
			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();
			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("addSchedules");
				masterResponseMap.put("response", result);
				totalResponseMap.put("master", masterResponseMap);
				totalResponseMap.putAll(workerResponseMap);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " addSchedules message: " + message);
				log.error(CLASS_TAG + " addSchedules stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}

		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();		
			mapResult.put("success", result);
			return mapResult;
		}

		return result;
	}

	/**
	 * 修改指定schedule的信息,不包含修改enablestatus
	 *
	 * @param quartzInfo
	 * @throws Exception 
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object updateScheduleExcludeEnableStatus(DWScheduleQuartzInfo quartzInfo) throws Exception {
		// Forwarded under its own method name when this node is an AP node.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("updateScheduleExcludeEnableStatus");
			return response;
		}

		// Throws through assertExistedSchedule when the id is not stored, before any row is read.
		scheduleDBService.assertExistedSchedule(Arrays.asList(quartzInfo.getScheduleId()));

		try {
			String scheduleId = quartzInfo.getScheduleId();
			// The stored enable_status replaces whatever the caller sent, so this method rewrites
			// the schedule without ever switching it on or off.
			DWDataRow scheduleDataRow = scheduleDBService.getScheduleInfo(scheduleId); // 以原有enable_status为主
			// A missing row calls the exception provider with code 15001 and the id; any exception
			// it raises is caught below and passed to the provider again with code 15003.
			if(scheduleDataRow == null) {
				ScheduleThrowDWExceptionProvider throwDWExceptionProvider = 
						(ScheduleThrowDWExceptionProvider)SpringContextUtils.getBean("scheduleThrowDWExceptionProvider");	
				throwDWExceptionProvider.exec("15001", scheduleId);
			}
			quartzInfo.setEnableStatus((String)scheduleDataRow.get("enable_status"));
		}catch (Exception e) {
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " updateScheduleExcludeEnableStatus message: " + message);
			log.error(CLASS_TAG + " updateScheduleExcludeEnableStatus stack trace: " + stackTrace);
			ScheduleThrowDWExceptionProvider throwDWExceptionProvider = 
					(ScheduleThrowDWExceptionProvider)SpringContextUtils.getBean("scheduleThrowDWExceptionProvider");	
			throwDWExceptionProvider.exec(e,"15003");
		}

		// Shares the update path with updateSchedule, now using the stored enable status.
		boolean result = this.update(quartzInfo);

		if (DistributedScheduleUtils.isHigherMaster()) {//当前节点是master并且版本高
			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();

			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("updateScheduleExcludeEnableStatus");

				masterResponseMap.put("response", result);
				totalResponseMap.put("master", masterResponseMap);
				totalResponseMap.putAll(workerResponseMap);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " updateSchedule message: " + message);
				log.error(CLASS_TAG + " updateSchedule stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}

		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();		
			mapResult.put("success", result);
			return mapResult;
		}

		// Only reached on plain nodes without JSON output, because the master and JSON paths
		// return earlier; the null check therefore never affects the result.
		if (quartzInfo != null) {
			log.info(CLASS_TAG+"invoke updateScheduleExcludeEnableStatus schduleId:  "+quartzInfo.getScheduleId());
		}

		return result;
	}

	/**
	 * 批量修改出schedule
	 *
	 * @param paramMap
	 * @throws Exception 
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object updateSchedulesExcludeEnableStatus(List<Map<String, Object>> paramMap) throws Exception {
		// Batch form of updateScheduleExcludeEnableStatus: rows are rewritten item by item, and
		// Quartz jobs are replaced in one call at the end.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("updateSchedulesExcludeEnableStatus");
			return response;
		}
		Object result = true;
		List<UpdateBatchPojo> updateBatchPojos = new ArrayList<>();
		try {
			for (Map<String, Object> map : paramMap) {
				DWScheduleQuartzInfo quartzInfo = DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(map);
				// Each id is checked here and once more inside updateBatch.
				scheduleDBService.assertExistedSchedule(Arrays.asList(quartzInfo.getScheduleId()));
				try {
					String scheduleId = quartzInfo.getScheduleId();
					// As in the single form, the stored enable_status overrides the one in the
					// map.
					DWDataRow scheduleDataRow = scheduleDBService.getScheduleInfo(scheduleId); // 以原有enable_status为主
					if(scheduleDataRow == null) {
						ScheduleThrowDWExceptionProvider throwDWExceptionProvider = 
								(ScheduleThrowDWExceptionProvider)SpringContextUtils.getBean("scheduleThrowDWExceptionProvider");	
						throwDWExceptionProvider.exec("15001", scheduleId);
					}
					quartzInfo.setEnableStatus((String)scheduleDataRow.get("enable_status"));
				}catch (Exception e) {
					String message = ExceptionUtils.getRootCauseMessage(e);
					String stackTrace = ExceptionUtils.getStackTrace(e);
					log.error(CLASS_TAG + " updateSchedulesExcludeEnableStatus message: " + message);
					log.error(CLASS_TAG + " updateSchedulesExcludeEnableStatus stack trace: " + stackTrace);
					ScheduleThrowDWExceptionProvider throwDWExceptionProvider = 
							(ScheduleThrowDWExceptionProvider)SpringContextUtils.getBean("scheduleThrowDWExceptionProvider");	
					throwDWExceptionProvider.exec(e,"15003");
				}

				// updateBatch writes the rows and builds the new triggers without touching Quartz,
				// returning them with the id, type and enable status.
				UpdateBatchPojo updateBatchPojo = updateBatch(quartzInfo);

				updateBatchPojos.add(updateBatchPojo);
			}

			// All pojos, in input order, are handed over only after every row has been written;
			// any failure up to here is logged and rethrown so the transaction can roll back.
			scheduleService.deleteBeforeStoreJobsAndTriggers(updateBatchPojos);
		} catch (Exception e) {
			//写一段log
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " updateSchedulesExcludeEnableStatus message: " + message);
			log.error(CLASS_TAG + " updateSchedulesExcludeEnableStatus stack trace: " + stackTrace);
			throw e;
		}


		// Higher master repeats the batch on the workers under the same name and reports its own
		// result as the master entry.
		if (DistributedScheduleUtils.isHigherMaster()) {//当前节点是master并且版本高
			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();

			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("updateSchedulesExcludeEnableStatus");

				masterResponseMap.put("response", result);
				totalResponseMap.put("master", masterResponseMap);
				totalResponseMap.putAll(workerResponseMap);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " updateSchedulesExcludeEnableStatus message: " + message);
				log.error(CLASS_TAG + " updateSchedulesExcludeEnableStatus stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}

		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();
			mapResult.put("success", result);
			return mapResult;
		}

		if (paramMap != null && paramMap.size() > 0) {
			// Logs the ids joined by commas; a map without schedule_id shows as "null", so
			// [{"schedule_id":"a"}, {}] logs "a,null".
			log.info(CLASS_TAG+"invoke updateSchedulesExcludeEnableStatus schduleIds:  "+String.join(",",new ArrayList(paramMap.stream().map(item -> (item.get("schedule_id") == null)?"null":item.get("schedule_id").toString()).collect(Collectors.toList()))));
		}

		return result;
	}

	/**
	 * 修改更新
	 *
	 * @param quartzInfo
	 * @throws Exception 
	 */
	private UpdateBatchPojo updateBatch(DWScheduleQuartzInfo quartzInfo) throws Exception {
		// Shared by both batch update methods; it fails fast when the id is not stored.
		scheduleDBService.assertExistedSchedule(Arrays.asList(quartzInfo.getScheduleId()));

		// Same chained conversion as addSchedule, but in update mode "U".
		DWDataSet dataSet = new DWDataSet();
		dataSet = DWScheduleCastUtils.convertScheduleQuartzInfoToScheduleDataSet(dataSet, quartzInfo, "U");
		dataSet = DWScheduleCastUtils.convertScheduleQuartzInfoToScheduleTimeDataSet(dataSet, quartzInfo, "U");

		List<ScheduleContactDO> contactList = quartzInfo.getContactList();
		dataSet = DWScheduleCastUtils.convertScheduleContactDOListToDataSet(dataSet, contactList, "U");

		String enableStatus = quartzInfo.getEnableStatus();

		// Stays empty for a type outside 1 to 4; unlike update, an unknown type is not reported as
		// false.
		Map<JobDetail, Set<? extends Trigger>> triggersAndJobs = new HashMap<>();
		// Parsed before the try, so a non-numeric type throws NumberFormatException without the
		// log lines below.
		int scheduleType = Integer.parseInt(quartzInfo.getScheduleType());
		String scheduleId  = quartzInfo.getScheduleId();
		try {
			// Rows are updated first; the trigger builders only read quartzInfo and do not
			// register anything.
			scheduleDBService.updateScheduleByDataSet(dataSet);
			switch (scheduleType) {
			case 1:

				triggersAndJobs = scheduleService.getScheduleRunAtSpecificTimeTriggersAndJobs(quartzInfo);

				break;
			case 2:
				triggersAndJobs = scheduleService.getSchedulePeriodicallyTriggersAndJobs(quartzInfo);

				break;
			case 3:

				triggersAndJobs = scheduleService.getScheduleJobByCalendarIntervalTriggersAndJobs(quartzInfo);

				break;
			case 4:

				triggersAndJobs = scheduleService.getScheduleJobByRecurrenceRuleTriggersAndJobs(quartzInfo);

				break;
			default:

				break;
			}
		} catch (Exception e) {
			//写一段log
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " updateSchedule message: " + message);
			log.error(CLASS_TAG + " updateSchedule stack trace: " + stackTrace);
			throw e;
		}
		// Carries everything the later deleteBeforeStoreJobsAndTriggers call needs for this
		// schedule: the triggers, the enable status, the type and the id.
		UpdateBatchPojo updateBatchPojo = new UpdateBatchPojo(triggersAndJobs, enableStatus, scheduleType, scheduleId);
		if (quartzInfo != null) {
			log.info(CLASS_TAG+"invoke updateBatch schduleIds:  "+quartzInfo.getScheduleId());
		}

		return updateBatchPojo;

	}

	/**
	 * Single-schedule update used by updateSchedule and updateScheduleExcludeEnableStatus:
	 * rewrites the rows in mode "U", removes the existing Quartz job, and re-adds it only when the
	 * enable status is "Y".
	 */
	private boolean update(DWScheduleQuartzInfo quartzInfo) throws Exception {
		scheduleDBService.assertExistedSchedule(Arrays.asList(quartzInfo.getScheduleId()));
		boolean result = true;

		// Same three-step chained conversion as updateBatch, so schedule, time and contact rows
		// are all rewritten together.
		DWDataSet dataSet = new DWDataSet();
		dataSet = DWScheduleCastUtils.convertScheduleQuartzInfoToScheduleDataSet(dataSet, quartzInfo, "U");
		dataSet = DWScheduleCastUtils.convertScheduleQuartzInfoToScheduleTimeDataSet(dataSet, quartzInfo, "U");

		List<ScheduleContactDO> contactList = quartzInfo.getContactList();
		dataSet = DWScheduleCastUtils.convertScheduleContactDOListToDataSet(dataSet, contactList, "U");

		String enableStatus = quartzInfo.getEnableStatus();

		try {
			// Rows are written before the Quartz change; a Quartz failure is rethrown so the
			// surrounding transaction can roll the row update back.
			scheduleDBService.updateScheduleByDataSet(dataSet);
			switch (Integer.parseInt(quartzInfo.getScheduleType())) {
			case 1:

				// Type 1 is removed through removeSchedule with the whole quartzInfo, while types
				// 2 to 4 are removed by id through deleteJob.
				scheduleService.removeSchedule(quartzInfo);
				// Removal always happens, so saving a schedule with status "N" leaves no Quartz
				// job for it.
				if (enableStatus.equals("Y"))
					scheduleService.addScheduleRunAtSpecificTime(quartzInfo);

				break;
			case 2:
				scheduleService.deleteJob(quartzInfo.getScheduleId());
				if (enableStatus.equals("Y"))
					scheduleService.addSchedulePeriodically(quartzInfo);

				break;
			case 3:
				scheduleService.deleteJob(quartzInfo.getScheduleId());
				if (enableStatus.equals("Y"))
					scheduleService.addScheduleJobByCalendarInterval(quartzInfo);

				break;
			case 4:
				scheduleService.deleteJob(quartzInfo.getScheduleId());
				if (enableStatus.equals("Y"))
					scheduleService.addScheduleJobByRecurrenceRule(quartzInfo);

				break;
			// An unknown type leaves the rows updated and the old job untouched, and only returns
			// false.
			default:
				result = false;
				break;
			}
		} catch (Exception e) {
			//写一段log
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " updateSchedule message: " + message);
			log.error(CLASS_TAG + " updateSchedule stack trace: " + stackTrace);
			throw e;
		}

		// Logged only after a successful update; failures have already been rethrown.
		if (quartzInfo != null) {
			log.info(CLASS_TAG+"invoke update schduleId:  "+quartzInfo.getScheduleId());
		}

		return result;
	}

	/**
	 * 修改更新单条schedule()
	 *
	 * @param quartzInfo
	 * @throws Exception 
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object updateSchedule(DWScheduleQuartzInfo quartzInfo) throws Exception {
		// Unlike updateScheduleExcludeEnableStatus, the caller's enable status is applied as
		// given, so this call can also switch the schedule on or off.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("updateSchedule");
			return response;
		}

		boolean result = this.update(quartzInfo);

		// Same master fan-out as the other writes, forwarding under the name "updateSchedule".
		if (DistributedScheduleUtils.isHigherMaster()) {//当前节点是master并且版本高
			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();

			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("updateSchedule");

				masterResponseMap.put("response", result);
				totalResponseMap.put("master", masterResponseMap);
				totalResponseMap.putAll(workerResponseMap);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " updateSchedule message: " + message);
				log.error(CLASS_TAG + " updateSchedule stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}

		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();		
			mapResult.put("success", result);		
			return mapResult;
		}
		if (quartzInfo != null) {
			log.info(CLASS_TAG+"invoke updateSchedule schduleId:  "+quartzInfo.getScheduleId());
		}
		return result;
	}

	/**
	 * 批量修改出schedule
	 *
	 * @param paramMap
	 * @throws Exception 
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object updateSchedules(List<Map<String, Object>> paramMap) throws Exception {
		// Batch update that keeps the enable status from each map; existence is checked inside
		// updateBatch for each item.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("updateSchedules");
			return response;
		}
		Object result = true;

		List<UpdateBatchPojo> updateBatchPojos = new ArrayList<>();
		try {

			for (Map<String, Object> map : paramMap) {
				DWScheduleQuartzInfo quartzInfo = DWScheduleCastUtils.convertMapToDWScheduleQuartzInfo(map);

				UpdateBatchPojo updateBatchPojo = updateBatch(quartzInfo);

				updateBatchPojos.add(updateBatchPojo);
			}

			// Quartz jobs of all items are replaced in one call after every row update succeeded.
			scheduleService.deleteBeforeStoreJobsAndTriggers(updateBatchPojos);
		} catch (Exception e) {
			//写一段log
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " updateSchedules message: " + message);
			log.error(CLASS_TAG + " updateSchedules stack trace: " + stackTrace);
			throw e;
		}


		if (DistributedScheduleUtils.isHigherMaster()) {//当前节点是master并且版本高
			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();

			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("updateSchedules");

				masterResponseMap.put("response", result);
				totalResponseMap.put("master", masterResponseMap);
				totalResponseMap.putAll(workerResponseMap);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " updateSchedules message: " + message);
				log.error(CLASS_TAG + " updateSchedules stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}

		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();		
			mapResult.put("success", result);

			return mapResult;
		}

		// Same id logging as updateSchedulesExcludeEnableStatus, with missing ids shown as "null".
		if (paramMap != null && paramMap.size() > 0) {
			log.info(CLASS_TAG+"invoke updateSchedules schduleIds:  "+String.join(",",new ArrayList(paramMap.stream().map(item -> (item.get("schedule_id") == null)?"null":item.get("schedule_id").toString()).collect(Collectors.toList()))));
		}

		return result;
	}

	/**
	 * 删除指定scheduleId所有的排程信息
	 * 
	 * @param scheduleIdList
	 * @throws Exception 
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object deleteSchedule(List<String> scheduleIdList) throws Exception {
		// Forwarded to the remote side under the name "removeSchedule", not "deleteSchedule"; the
		// master fan-out below uses the same name.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("removeSchedule");
			return response;
		}
		Object result = true;
		// All ids are checked before anything is removed, so one unknown id stops the whole list.
		scheduleDBService.assertExistedSchedule(scheduleIdList);
		try {
			for (String scheduleId : scheduleIdList) {
				// For each id the Quartz job goes first, then the schedule, time and contact rows;
				// any failure is logged and rethrown so the row deletes can roll back.
				scheduleService.deleteJob(scheduleId);
				scheduleDBService.deleteSchedule(scheduleId);
				scheduleTimeDBService.deleteScheduleTime(scheduleId);
				scheduleContactDBService.deleteScheduleContact(scheduleId);
			}

		} catch (Exception e) {
			//写一段log
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " removeSchedule message: " + message);
			log.error(CLASS_TAG + " removeSchedule stack trace: " + stackTrace);
			throw e;
		}

		if (DistributedScheduleUtils.isHigherMaster()) {
			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();

			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("removeSchedule");
				masterResponseMap.put("response", result);
				totalResponseMap.put("master", masterResponseMap);
				totalResponseMap.putAll(workerResponseMap);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " removeSchedule message: " + message);
				log.error(CLASS_TAG + " removeSchedule stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}

		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();		
			mapResult.put("success", result);

			return mapResult;
		}

		// Only plain nodes without JSON output reach this log line.
		if (scheduleIdList != null && scheduleIdList.size() > 0) {
			log.info(CLASS_TAG+"invoke deleteSchedule schduleIdlst:  "+String.join(",", scheduleIdList));
		}

		return result;
	}

	/**
	 * 设置指定scheduleId的排程的开（Y）关（N）
	 *
	 * @param status
	 * @param scheduleIdList
	 * @throws Exception 
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object setScheduleStatus(String status, List<String> scheduleIdList) throws Exception {
		// Runs before the AP check, so an AP node also verifies the ids before forwarding.
		this.scheduleDBService.assertExistedSchedule(scheduleIdList);
		Object result = true;
		// Only the exact string "Y" enables; any other value, including null or "y", takes the
		// disable branch.
		if ("Y".equals(status)) {//enable开启
			if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
				// Enabling is forwarded under the name "enableSchedule", disabling under
				// "disableSchedule".
				Object response = DistributedScheduleUtils.redirectDwsysAsAp("enableSchedule");
				return response;
			}
			try {
				for (String scheduleId : scheduleIdList) {//利用getScheduleInfo获取信息
					// A missing row calls the exception provider with code 15001; whatever it
					// throws is caught by the outer handler and reported again with code 15003.
					DWDataRow scheduleDataSet = scheduleDBService.getScheduleInfo(scheduleId);
					if(scheduleDataSet == null) {
						ScheduleThrowDWExceptionProvider throwDWExceptionProvider = 
								(ScheduleThrowDWExceptionProvider)SpringContextUtils.getBean("scheduleThrowDWExceptionProvider");	
						throwDWExceptionProvider.exec("15001", scheduleId);
					}
					// Already enabled schedules are skipped, so enabling twice does not register a
					// second Quartz job.
					if ("Y".equals(scheduleDataSet.get("enable_status"))) {
						continue;
					}

					// The Quartz request is rebuilt entirely from stored data: the schedule row,
					// its time row as the detail, and its contact rows.
					DWScheduleQuartzInfo quartzInfo = DWScheduleCastUtils.convertDataRowToScheduleQuartzInfo(scheduleDataSet);

					DWDataRow scheduleTimeDataSet = scheduleTimeDBService.getScheduleTimeInfo(scheduleId);
					ScheduleTimeDO timeDo = DWScheduleCastUtils.convertDataRowToScheduleTimeDo(scheduleTimeDataSet);
					quartzInfo.setDetail(timeDo);

					List<Map<String, Object>> queryContact = (List<Map<String, Object>>)scheduleContactDBService.queryScheduleContactList(scheduleId);
					List<ScheduleContactDO> contactList = DWScheduleCastUtils.convertToScheduleContactList(queryContact);

					quartzInfo.setContactList(contactList);
					// The database flag is set before registration; a registration failure is
					// rethrown through the provider so the flag change can roll back with the
					// transaction.
					scheduleDBService.enableSchedule(scheduleId);
					try {
						// Same type-to-method mapping as addSchedule, but without an enable check
						// because this branch is the enabling itself.
						switch (Integer.parseInt(quartzInfo.getScheduleType())) {
						case 1:
							scheduleService.addScheduleRunAtSpecificTime(quartzInfo);

							break;
						case 2:
							scheduleService.addSchedulePeriodically(quartzInfo);

							break;
						case 3:
							scheduleService.addScheduleJobByCalendarInterval(quartzInfo);

							break;
						case 4:
							scheduleService.addScheduleJobByRecurrenceRule(quartzInfo);

							break;
						default:
							result = false;
							break;
						}
					} catch (ObjectAlreadyExistsException e) {
						String message = ExceptionUtils.getRootCauseMessage(e);
						String stackTrace = ExceptionUtils.getStackTrace(e);
						log.error(CLASS_TAG + " enableSchedule message: " + message);
						log.error(CLASS_TAG + " enableSchedule stack trace: " + stackTrace);
						ScheduleThrowDWExceptionProvider throwDWExceptionProvider = 
								(ScheduleThrowDWExceptionProvider)SpringContextUtils.getBean("scheduleThrowDWExceptionProvider");	
						throwDWExceptionProvider.exec(e,"15002",scheduleId);
					}

				}
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " enableSchedule message: " + message);
				log.error(CLASS_TAG + " enableSchedule stack trace: " + stackTrace);
				ScheduleThrowDWExceptionProvider throwDWExceptionProvider = 
						(ScheduleThrowDWExceptionProvider)SpringContextUtils.getBean("scheduleThrowDWExceptionProvider");	
				throwDWExceptionProvider.exec(e,"15003");
			}

			// Higher master repeats the enable on the workers after its own succeeded.
			if (DistributedScheduleUtils.isHigherMaster()) {
				Map<Object, Object> totalResponseMap = new HashMap<>();
				Map<Object, Object> masterResponseMap = new HashMap<>();
				try {
					Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("enableSchedule");
					masterResponseMap.put("response", result);
					totalResponseMap.put("master", masterResponseMap);
					totalResponseMap.putAll(workerResponseMap);
				} catch (Exception e) {
					String message = ExceptionUtils.getRootCauseMessage(e);
					String stackTrace = ExceptionUtils.getStackTrace(e);
					log.error(CLASS_TAG + " enableSchedule message: " + message);
					log.error(CLASS_TAG + " enableSchedule stack trace: " + stackTrace);

					masterResponseMap.put("response", stackTrace);
					totalResponseMap.put("master", masterResponseMap);
				}
				return totalResponseMap;
			}

		} else {//enable关闭
			if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
				Object response = DistributedScheduleUtils.redirectDwsysAsAp("disableSchedule");
				return response;
			}
			// Each id is disabled in the database and its Quartz job deleted; the first failure is
			// passed to the provider with code 15003, which ends the loop if the provider throws.
			for (String scheduleId : scheduleIdList) {
				try {
					scheduleDBService.disableSchedule(scheduleId);
					scheduleService.deleteJob(scheduleId);
				} catch (Exception e) {
					//写一段log
					String message = ExceptionUtils.getRootCauseMessage(e);
					String stackTrace = ExceptionUtils.getStackTrace(e);
					log.error(CLASS_TAG + " disableSchedule message: " + message);
					log.error(CLASS_TAG + " disableSchedule stack trace: " + stackTrace);
					ScheduleThrowDWExceptionProvider throwDWExceptionProvider = 
							(ScheduleThrowDWExceptionProvider)SpringContextUtils.getBean("scheduleThrowDWExceptionProvider");	
					throwDWExceptionProvider.exec(e,"15003");
				}
			}

			if (DistributedScheduleUtils.isHigherMaster()) {
				Map<Object, Object> totalResponseMap = new HashMap<>();
				Map<Object, Object> masterResponseMap = new HashMap<>();
				try {
					Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("disableSchedule");
					masterResponseMap.put("response", result);
					totalResponseMap.put("master", masterResponseMap);
					totalResponseMap.putAll(workerResponseMap);
				} catch (Exception e) {
					String message = ExceptionUtils.getRootCauseMessage(e);
					String stackTrace = ExceptionUtils.getStackTrace(e);
					log.error(CLASS_TAG + " disableSchedule message: " + message);
					log.error(CLASS_TAG + " disableSchedule stack trace: " + stackTrace);

					masterResponseMap.put("response", stackTrace);
					totalResponseMap.put("master", masterResponseMap);
				}
				return totalResponseMap;
			}
		}
		// Shared tail of both branches for plain nodes; result is false only when an enabled
		// schedule had an unknown type.
		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();		
			mapResult.put("success", result);

			return mapResult;
		}

		if (scheduleIdList != null && scheduleIdList.size() > 0) {
			log.info(CLASS_TAG+"invoke setScheduleStatus schduleIdlst:  "+String.join(",", scheduleIdList)+" status:"+status);
		}

		return result;
	}

	/**
	 * 通过scheduleId获取指定schedule_id的信息(除天、时、分)
	 * @param scheduleId
	 * @return
	 * @throws Exception
	 */
	public Object getScheduleInfo(String scheduleId) throws Exception{
		// AP nodes forward the lookup under the same method name.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("getScheduleInfo");
			return response;
		}

		// A higher master picks one worker's copy: the reply with the latest next_execute_time
		// wins, otherwise the one with the latest last_success_time, otherwise the first reply
		// that carries data.
		if (DistributedScheduleUtils.isHigherMaster()) {
			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("getScheduleInfo");
				Set<Entry<String, Map>> entrySet = workerResponseMap.entrySet();
				Date lastLastSuccessDate = null;
				Map lastLastSuccessDataMap = null;
				Date lastNextExecuteDate = null;
				Map lastNextExecuteDataMap = null;
				Map anyDataMap = null;
				// Both time fields must match this pattern; a value that does not parse throws
				// ParseException, which the catch below turns into a master stack trace map.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				for (Entry<String, Map> entry : entrySet) {
					Map dapResponseMap = entry.getValue();
					// Worker replies without a "response", whose response is not a Map, or without
					// "data" are ignored.
					if(!dapResponseMap.containsKey("response")) {
						continue;
					}
					Object response = dapResponseMap.get("response");
					if(!(response instanceof Map )) {
						continue;
					}
					Map respnoseMap = (Map)response;
					if(!respnoseMap.containsKey("data")) {
						continue;
					}
					Map dataMap = (Map)respnoseMap.get("data");
					// Remembers the first usable reply in the worker map's iteration order as the
					// last fallback.
					if(anyDataMap == null) {
						anyDataMap = respnoseMap;
					}
					Object lastSuccessTime = dataMap.getOrDefault("last_success_time", null);
					if(lastSuccessTime != null) {
						String lastSuccessTimeString = String.valueOf(lastSuccessTime);
						if(StringUtils.isNotBlank(lastSuccessTimeString)){
							Date date = simpleDateFormat.parse(lastSuccessTimeString);
							if(lastLastSuccessDate == null) {
								lastLastSuccessDate = date;
								lastLastSuccessDataMap = respnoseMap;
							}else {
								// Only a strictly later time replaces the current pick, so on
								// equal times the reply seen first is kept.
								if(date.compareTo(lastLastSuccessDate) > 0) {
									lastLastSuccessDate = date;
									lastLastSuccessDataMap = respnoseMap;
								}
							}
						}
					}

					Object nextExecuteTime = dataMap.getOrDefault("next_execute_time", null);
					if(nextExecuteTime != null) {
						String nextExecuteTimeString = String.valueOf(nextExecuteTime);
						if(StringUtils.isNotBlank(nextExecuteTimeString)) {
							Date date = simpleDateFormat.parse(nextExecuteTimeString);
							if(lastNextExecuteDate == null) {
								lastNextExecuteDate = date;
								lastNextExecuteDataMap = respnoseMap;
							}else {
								if(date.compareTo(lastNextExecuteDate) > 0) {
									lastNextExecuteDate = date;
									lastNextExecuteDataMap = respnoseMap;
								}
							}
						}
					}
				}
				// Example: if worker A's next_execute_time is one hour later than worker B's, A's
				// reply is returned even when B has the later last_success_time.
				if(lastNextExecuteDate != null) {
					return lastNextExecuteDataMap;
				}
				// No reply had a last_success_time either, so the first usable reply is returned,
				// or null when none had data.
				if(lastLastSuccessDate == null) {
					return anyDataMap;
				}
				return lastLastSuccessDataMap;
			}catch (Exception e) {
				Map<Object, Object> totalResponseMap = new HashMap<>();
				Map<Object, Object> masterResponseMap = new HashMap<>();
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " getScheduleInfo message: " + message);
				log.error(CLASS_TAG + " getScheduleInfo stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);

				return totalResponseMap;
			}
		}
		// Plain nodes read the schedule row directly from the local database.
		DWDataRow result = scheduleDBService.getScheduleInfo(scheduleId);
		return result;
	}
	/**
	 * 通过scheduleId获取指定schedule_id的信息(除天、时、分)
	 * @param scheduleIds
	 * @return
	 * @throws Exception
	 */
	public Object getScheduleInfos(List<String> scheduleIds) throws Exception{
		// Same routing as getScheduleInfo, forwarding under the name "getScheduleInfos".
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("getScheduleInfos");
			return response;
		}

		// A higher master does not merge: it returns the last worker response that is a List in
		// the map's iteration order, or null when no worker sent one.
		if (DistributedScheduleUtils.isHigherMaster()) {
			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("getScheduleInfos");
				Set<Entry<String, Map>> entrySet = workerResponseMap.entrySet();
				List anyDataList = null;
				for (Entry<String, Map> entry : entrySet) {
					Map dapResponseMap = entry.getValue();
					if(!dapResponseMap.containsKey("response")) {
						continue;
					}
					Object response = dapResponseMap.get("response");
					if(!(response instanceof List )) {
						continue;
					}
					List respnoseList = (List)response;
					anyDataList = respnoseList;
				}
				return anyDataList;
			}catch (Exception e) {
				Map<Object, Object> totalResponseMap = new HashMap<>();
				Map<Object, Object> masterResponseMap = new HashMap<>();
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " getScheduleInfos message: " + message);
				log.error(CLASS_TAG + " getScheduleInfos stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);

				return totalResponseMap;
			}
		}
		// Plain nodes look up each id through getScheduleInfo, so the result list follows the
		// input order and keeps one entry, possibly null, per id.
		List<Object> results = new ArrayList<>();
		for(String scheduleId : scheduleIds) {
			Object result = this.getScheduleInfo(scheduleId);
			results.add(result);
		}
		return results;
	}


	/**
	 * 通过scheduleId（唯一）去指定获取想要的schedule_time信息（天、星期、月）
	 * @param scheduleId
	 * @return
	 * @throws Exception
	 */
	public Object getScheduleTimeInfo(String scheduleId) throws Exception{
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("getScheduleTimeInfo");
			return response;
		}

		DWDataRow result = scheduleTimeDBService.getScheduleTimeInfo(scheduleId);
		return result;
	}

	/**
	 * 查询Schedule资料，若多次执行查询schedule，有多次执行schedule_records和最近执行最后一笔success时间以回传最新的。
	 * @param param
	 * @return
	 */
	public Object getScheduleList(DWPagableQueryInfo param) throws Exception{
		// AP nodes read the raw request body; a blank body means no filter was sent.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider)SpringContextUtils.getBean("scheduleRequestContextProvider");
			String body = requestContextProvider.getRequestBody();
			if(StringUtils.isBlank(body)) {//没有过滤参数,只回传program_code清单
				Set programCodeSet = new HashSet();

				// Without a filter only the program codes are fetched and placed in a HashSet,
				// which drops duplicates and does not keep their order.
				List programCodeList = (List)DistributedScheduleUtils.redirectDwsysAsAp("getProgramCodeList");
				for(Object programCode : programCodeList) {
					programCodeSet.add(programCode);
				}
				// The codes are returned as a dw_schedule dataset whose rows hold only
				// program_code, so callers receive the same dataset form as a filtered list.
				DWDataSet dataSet = mockProgramCodeDataSet(programCodeSet);
				return dataSet;
			}
			// With a filter the full list request is forwarded under the same method name.
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("getScheduleList");
			return response;
		}

		if (DistributedScheduleUtils.isHigherMaster()) {//当前节点是master并且版本高
			try {
				ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider)SpringContextUtils.getBean("scheduleRequestContextProvider");
				String body = requestContextProvider.getRequestBody();
				// A higher master without a filter merges the program code lists of every worker
				// that answered with a List.
				if(StringUtils.isBlank(body)) {//没有过滤参数,只回传program_code清单
					Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("getProgramCodeList");
					Set<Entry<String, Map>> entrySet = workerResponseMap.entrySet();
					Set programCodeSet = new HashSet();
					for (Entry<String, Map> entry : entrySet) {
						Map dapResponseMap = entry.getValue();
						if(!dapResponseMap.containsKey("response")) {
							continue;
						}
						Object response = dapResponseMap.get("response");
						if(!(response instanceof List)) {
							continue;
						}
						List programCodeList = (List)response;
						for(Object programCode : programCodeList) {
							programCodeSet.add(programCode);
						}
					}
					DWDataSet dataSet = mockProgramCodeDataSet(programCodeSet);
					return dataSet;
				}else {
					// With a filter each worker's dw_schedule rows are grouped by schedule_id and
					// one row per id is chosen.
					Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("getScheduleList");
					Set<Entry<String, Map>> entrySet = workerResponseMap.entrySet();
					Map<String, DWScheduleElementWrapper> scheduleElementWrapperMap = new HashMap<>();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					for (Entry<String, Map> entry : entrySet) {
						Map dapResponseMap = entry.getValue();
						if(!dapResponseMap.containsKey("response")) {
							continue;
						}
						Object response = dapResponseMap.get("response");
						if(!(response instanceof Map )) {
							continue;
						}
						Map respnoseMap = (Map)response;
						if(!respnoseMap.containsKey("dw_schedule")) {
							continue;
						}
						List<Map> dataList = (List)respnoseMap.get("dw_schedule");

						for(Map dataMap :dataList) {
							// String.valueOf turns a missing schedule_id into "null", so all rows
							// without an id fall into one group.
							String scheduleId = String.valueOf(dataMap.get("schedule_id"));

							// A fresh wrapper is created for an unseen id; it is stored back at
							// the end of the loop body, so later rows for the same id update the
							// same wrapper.
							DWScheduleElementWrapper elementWrapper = scheduleElementWrapperMap.getOrDefault(scheduleId, new DWScheduleElementWrapper());

							// The first row seen for an id is kept as the fallback when no row has
							// usable times.
							if(elementWrapper.getAnyDataMap() == null) {
								elementWrapper.setAnyDataMap(dataMap);
							}
							Object lastSuccessTime = dataMap.getOrDefault("last_success_time", null);
							if(lastSuccessTime != null) {
								String lastSuccessTimeString = String.valueOf(lastSuccessTime);
								if(StringUtils.isNotBlank(lastSuccessTimeString)){
									Date date = simpleDateFormat.parse(lastSuccessTimeString);
									Date lastLastSuccessDate = elementWrapper.getLastLastSuccessDate();
									if(lastLastSuccessDate == null) {
										elementWrapper.setLastLastSuccessDate(date);
										elementWrapper.setLastLastSuccessDataMap(dataMap);
									}else {
										// Only a strictly later last_success_time replaces the
										// pick, so ties keep the earlier worker's row.
										if(date.compareTo(lastLastSuccessDate) > 0) {
											elementWrapper.setLastLastSuccessDate(date);
											elementWrapper.setLastLastSuccessDataMap(dataMap);
										}
									}
								}
							}

							Object nextExecuteTime = dataMap.getOrDefault("next_execute_time", null);
							if(nextExecuteTime != null) {
								String nextExecuteTimeString = String.valueOf(nextExecuteTime);
								if(StringUtils.isNotBlank(nextExecuteTimeString)) {
									Date date = simpleDateFormat.parse(nextExecuteTimeString);
									Date lastNextExecuteDate = elementWrapper.getLastNextExecuteDate();
									if(lastNextExecuteDate == null) {
										elementWrapper.setLastNextExecuteDate(date);
										elementWrapper.setLastNextExecuteDataMap(dataMap);
									}else {
										if(date.compareTo(lastNextExecuteDate) > 0) {
											elementWrapper.setLastNextExecuteDate(date);
											elementWrapper.setLastNextExecuteDataMap(dataMap);
										}
									}
								}
							}
							scheduleElementWrapperMap.put(scheduleId, elementWrapper);
						}
					}

					// The master answer is a map from schedule_id to the chosen row, not a dataset
					// like the local path returns.
					Map totalResponseMap = new HashMap<>();

					Set<Entry<String, DWScheduleElementWrapper>> scheduleElementWrapperMapEntrySet = scheduleElementWrapperMap.entrySet();
					for(Entry<String, DWScheduleElementWrapper> entry :scheduleElementWrapperMapEntrySet) {
						String key = entry.getKey();
						DWScheduleElementWrapper value = entry.getValue();
						// Preference per id: latest next_execute_time row, else latest
						// last_success_time row, else the first row seen; this matches the choice
						// in getScheduleInfo.
						totalResponseMap.put(key, value.getAnyDataMap());
						Date lastNextExecuteDate = value.getLastNextExecuteDate();
						if(lastNextExecuteDate != null) {
							Map lastNextExecuteDataMap = value.getLastNextExecuteDataMap();
							totalResponseMap.put(key, lastNextExecuteDataMap);
						}else {
							Date lastLastSuccessDate = value.getLastLastSuccessDate();
							if(lastLastSuccessDate != null) {
								Map lastLastSuccessDataMap = value.getLastLastSuccessDataMap();
								totalResponseMap.put(key, lastLastSuccessDataMap);
							}
						}
					}
					return totalResponseMap;
				}
			}catch (Exception e) {
				Map<Object, Object> totalResponseMap = new HashMap<>();
				Map<Object, Object> masterResponseMap = new HashMap<>();
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " getScheduleList message: " + message);
				log.error(CLASS_TAG + " getScheduleList stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);

				return totalResponseMap;
			}
		}



		// Plain nodes query the local schedule table with the paging and filter parameters as
		// given.
		Object result = scheduleDBService.getScheduleList(param);
		return result;
	}
	/**
	 * Per-schedule accumulator for getScheduleList: the date and row of the latest
	 * last_success_time, the date and row of the latest next_execute_time, and the first row seen;
	 * each date is set together with its row.
	 */
	private class DWScheduleElementWrapper{
		private Date lastLastSuccessDate = null;
		private Map lastLastSuccessDataMap = null;
		private Date lastNextExecuteDate = null;
		private Map lastNextExecuteDataMap = null;
		private Map anyDataMap = null;
		public Date getLastLastSuccessDate() {
			return lastLastSuccessDate;
		}
		public void setLastLastSuccessDate(Date lastLastSuccessDate) {
			this.lastLastSuccessDate = lastLastSuccessDate;
		}
		public Map getLastLastSuccessDataMap() {
			return lastLastSuccessDataMap;
		}
		public void setLastLastSuccessDataMap(Map lastLastSuccessDataMap) {
			this.lastLastSuccessDataMap = lastLastSuccessDataMap;
		}
		public Date getLastNextExecuteDate() {
			return lastNextExecuteDate;
		}
		public void setLastNextExecuteDate(Date lastNextExecuteDate) {
			this.lastNextExecuteDate = lastNextExecuteDate;
		}
		public Map getLastNextExecuteDataMap() {
			return lastNextExecuteDataMap;
		}
		public void setLastNextExecuteDataMap(Map lastNextExecuteDataMap) {
			this.lastNextExecuteDataMap = lastNextExecuteDataMap;
		}
		public Map getAnyDataMap() {
			return anyDataMap;
		}
		public void setAnyDataMap(Map anyDataMap) {
			this.anyDataMap = anyDataMap;
		}
	}
	// 以反射组出只含program_code栏位的dw_schedule资料集
	private DWDataSet mockProgramCodeDataSet(Set programCodeSet) throws Exception {
		// Builds the dataset by setting private fields through reflection: the collection's
		// dataSet back-reference, the table's owner, the collection's tables map and the dataset's
		// tables.
		DWDataSet dataSet = new DWDataSet();
		DWDataTableCollection tables = new DWDataTableCollection();
		// getDeclaredField throws NoSuchFieldException when a field with that exact name is
		// absent; the exception propagates to getScheduleList, whose master path turns it into a
		// stack trace map.
		Field dataSetField = DWDataTableCollection.class.getDeclaredField("dataSet");
		dataSetField.setAccessible(true);
		dataSetField.set(tables, dataSet);
		DWDataTable table = new DWDataTable("dw_schedule");
		Field ownerField = DWDataTable.class.getDeclaredField("owner");
		ownerField.setAccessible(true);
		// The owner link is set before any row is added through newRow.
		ownerField.set(table, tables);
		// One row per distinct program code, each holding only the program_code column; an empty
		// set gives an empty dw_schedule table.
		for(Object programCode : programCodeSet) {
			Map<String, Object> orgData = new HashMap<>();
			orgData.put("program_code", programCode);
			table.newRow(orgData);
		}
		// The single table is registered under the name dw_schedule, which is the table name
		// callers read.
		Map<String, DWDataTable> tablesMap = new ConcurrentHashMap<>();
		tablesMap.put("dw_schedule", table);
		Field tablesField = DWDataTableCollection.class.getDeclaredField("tables");
		tablesField.setAccessible(true);
		tablesField.set(tables, tablesMap);

		Field dataSetTablesField = DWDataSet.class.getDeclaredField("tables");
		dataSetTablesField.setAccessible(true);
		dataSetTablesField.set(dataSet, tables);
		return dataSet;
	}


	/**
	 * 查询符合参数的排程执行结果（group）
	 * @param param
	 * @return
	 */
	public Object getScheduleRecordList(DWPagableQueryInfo param) throws Exception{
		// AP nodes forward under the name "getResultList"; a higher master refuses the call
		// instead of merging worker records.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("getResultList");
			return response;
		}
		if (DistributedScheduleUtils.isHigherMaster()) {//当前节点是master并且版本高
			throw new UnsupportedOperationException();
		}

		// Plain nodes read execution records from the local record table.
		Object result = scheduleRecordDBService.getResultList(param);
		return result;
	}

	/**
	 * 查看排程执行详情
	 * @param param
	 * @return
	 */
	public Object getScheduleRecordInfo(DWPagableQueryInfo param) throws Exception{
		// AP nodes forward under the name "getResult"; a higher master refuses, as in
		// getScheduleRecordList.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("getResult");
			return response;
		}
		if (DistributedScheduleUtils.isHigherMaster()) {//当前节点是master并且版本高
			throw new UnsupportedOperationException();
		}

		Object result = scheduleRecordDBService.getResult(param);
		return result;
	}

	/**
	 * 获取程式排程执行注册信息(getAvailableJobList)
	 * 
	 * @return
	 * @throws Exception 
	 */
	public Object getAvailableJobList() throws Exception {
		// AP nodes refuse; every other node role answers from its local job service.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			throw new UnsupportedOperationException();
		}
		Object result = jobService.getAvailableJobList();
		return result;
	}


	/**
	 * master将指定schedule作业资料重新导入指定的worker
	 * @param workerId
	 * @param scheduleId
	 * @throws Exception 
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object recover(String workerId, String scheduleId) throws Exception {

		// AP nodes forward the recover request; only a higher master builds and sends the data,
		// any other node role gets UnsupportedOperationException.
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("recover");
			return response;
		}

		if (DistributedScheduleUtils.isHigherMaster()) {

			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();
			String body = null;
			try {
				Map<String,Object> paramMap = new HashMap<>();
				// Reads the stored schedule; an unknown id fails with DWException before anything
				// is sent.
				DWDataRow scheduleInfoDataRow = scheduleDBService.getScheduleInfo(scheduleId);
				if(scheduleInfoDataRow == null) {
					throw new DWException("no scheduleId: "+scheduleId);
				}

				Map<String, Object> scheduleInfoSourceMap = scheduleInfoDataRow.getDWDataSet().getSourceMap();
				// Takes the first row of the dw_schedule table from the row's dataset source map
				// and copies its columns into the parameter map.
				Map scheduleInfoMap = (Map)((List)scheduleInfoSourceMap.get("dw_schedule")).get(0);
				paramMap.putAll(scheduleInfoMap);		

				DWDataRow scheduleTimeDataRow = scheduleTimeDBService.getScheduleTimeInfo(scheduleId);
				Map<String, Object> scheduleTimeSourceMap = scheduleTimeDataRow.getDWDataSet().getSourceMap();
				// The first dw_schedule_time row is merged into the same map, so a time column
				// with the same name as a schedule column overwrites it.
				Map scheduleTimeMap =(Map)((List)scheduleTimeSourceMap.get("dw_schedule_time")).get(0);
				paramMap.putAll(scheduleTimeMap);

				List<Map<String, Object>> contactList = new ArrayList<>();
				List<Map<String, Object>> queryScheduleContactList = (List<Map<String, Object>>)scheduleContactDBService.queryScheduleContactList(scheduleId);
				for(Map<String, Object> scheduleContact:queryScheduleContactList) {
					Set<Entry<String, Object>> entrySet = scheduleContact.entrySet();
					Map<String, Object> newScheduleContact = new HashMap<>();
					for(Entry<String, Object> entry :entrySet) {
						String key = entry.getKey();
						Object value = entry.getValue();
						// The contact row's "id" column is dropped so the worker creates its own
						// contact ids.
						if("id".equals(key)) {
							continue;
						}
						try {
							// Every other contact value is sent as a string; a null value becomes
							// the text "null", because String.valueOf(Object) returns it for null.
							newScheduleContact.put(key,String.valueOf(value));
						}catch (Exception ignore) {
							newScheduleContact.put(key,value);
						}
					}
					contactList.add(newScheduleContact);
				}
				paramMap.put("contact_list", contactList);
				Set<Entry<String, Object>> entrySet = paramMap.entrySet();
				Map<String, Object> newParamMap = new HashMap<>();
				for(Entry<String, Object> entry :entrySet) {
					String key = entry.getKey();
					Object value = entry.getValue();
					// Top-level nulls are dropped entirely, unlike contact values: {"a": null,
					// "b": 3} becomes {"b": "3"}.
					if(value == null) {
						continue;
					}
					// contact_list is skipped in the string copy. It is a list of maps, so
					// String.valueOf would flatten it into one string, and it is copied into
					// newParamMap as it is.
					if("contact_list".equals(key)) {
						newParamMap.put(key, value);
						continue;
					}
					try {
						newParamMap.put(key,String.valueOf(value));
					}catch (Exception ignore) {
						newParamMap.put(key,value);
					}
				}
				// The body sent to the worker has the shape {"paramMap": {...}}.
				Map<String, Object> bodyMap = new HashMap<>();
				bodyMap.put("paramMap", newParamMap);
				JSONObject jo = new JSONObject(bodyMap);
				// JSONObject escapes quotes inside string values, and the body is sent to the
				// worker as it is.
				body = jo.toString();
			}catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " recover message: " + message);
				log.error(CLASS_TAG + " recover stack trace: " + stackTrace);
				throw e;
			}
			try {
				// Only the named worker receives the data; its answer is stored under the worker
				// id next to the master entry.
				Object workerResponse = DistributedScheduleUtils.recoverWorkerData(workerId,body);
				masterResponseMap.put("response", true);
				totalResponseMap.put("master", masterResponseMap);
				totalResponseMap.put(workerId, workerResponse);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " recover message: " + message);
				log.error(CLASS_TAG + " recover stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}else {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * worker端进行数据recover,先删除原有排程再以单次调用新增
	 * @param quartzInfo
	 * @throws Exception 
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object recoverWorkerData(DWScheduleQuartzInfo quartzInfo) throws Exception {

		// Only a worker accepts recovered data; other node roles get
		// UnsupportedOperationException.
		if(!DistributedScheduleUtils.isWorker()) {
			throw new UnsupportedOperationException();
		}

		try {
			// The existing Quartz job and the schedule, time and contact rows are deleted first,
			// then the same quartzInfo is added again through addSchedule.
			String scheduleId = quartzInfo.getScheduleId();
			scheduleService.deleteJob(scheduleId);
			scheduleDBService.deleteSchedule(scheduleId);
			scheduleTimeDBService.deleteScheduleTime(scheduleId);
			scheduleContactDBService.deleteScheduleContact(scheduleId);

			// addSchedule's return value is ignored, so an unknown schedule type still ends with
			// true; its own node checks run again inside.
			addSchedule(quartzInfo);
			if (isScheduleJsonOutput == true){
				Map<String,Object> mapResult =new HashMap<String, Object>();		
				mapResult.put("success", true);
				return mapResult;
			}
			return true;
		}catch (Exception e) {
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " recover message: " + message);
			log.error(CLASS_TAG + " recover stack trace: " + stackTrace);
			throw e;
		}
	}

	/**
	 * Switches every later call on this context between plain results and {"success": ...} maps,
	 * including whether executeJob and executeSchedule rethrow.
	 */
	public void setScheduleJsonOutput(boolean isScheduleJsonOutput) {
		this.isScheduleJsonOutput = isScheduleJsonOutput;
	}

	/**
	 * 取得 worker的zone room 和 worker：zone 的对应信息
	 * @return
	 */
	public Object getWorkerConfig() {
		// The success value is the string "true" or "false", not a Boolean; data is null when no
		// worker config service was obtained.
		Map<String, Object> resultData = new HashMap<>();
		if(distributeWorkerConfigService == null) {
			resultData.put("message", "this is not a master node!");
			resultData.put("success", "false");
			resultData.put("data", null);
		}else {
			resultData.put("message", "success");
			resultData.put("success", "true");
			resultData.put("data", distributeWorkerConfigService.getWorkerConfig());
		}
		return resultData;
	}

	/**
	 * Deletes schedules given as (schedule_id, tenantsid) pairs, passing the tenant to the
	 * cross-tenant delete of each table; routing and master fan-out follow deleteSchedule,
	 * forwarding under the name "removeScheduleCrossTenant".
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object deleteScheduleCrossTenant(List<Map<String, Object>> paramList) throws Exception {
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("removeScheduleCrossTenant");
			return response;
		}
		Object result = true;

		try {
			for(Map<String, Object> param : paramList) {
				// MapUtils.getString and getObject return null for a missing key, and the tenant
				// id is passed on as an untyped object.
				String scheduleId = MapUtils.getString(param, "schedule_id");
				Object tenantId = MapUtils.getObject(param, "tenantsid");
				// Per pair the Quartz job goes first, then the three table deletes; no existence
				// check runs before them.
				scheduleService.deleteJob(scheduleId);
				scheduleDBService.deleteScheduleCrossTenant(scheduleId, tenantId);
				scheduleTimeDBService.deleteScheduleTimeCrossTenant(scheduleId, tenantId);
				scheduleContactDBService.deleteScheduleContactCrossTenant(scheduleId, tenantId);
				log.info("cross tenant delete schedule:" + scheduleId +"::" + tenantId);
			}

		} catch (Exception e) {
			//写一段log
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " removeSchedule message: " + message);
			log.error(CLASS_TAG + " removeSchedule stack trace: " + stackTrace);
			throw e;
		}

		if (DistributedScheduleUtils.isHigherMaster()) {
			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();

			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("removeScheduleCrossTenant");
				masterResponseMap.put("response", result);
				totalResponseMap.put("master", masterResponseMap);
				totalResponseMap.putAll(workerResponseMap);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " removeSchedule message: " + message);
				log.error(CLASS_TAG + " removeSchedule stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}

		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();		
			mapResult.put("success", result);

			return mapResult;
		}

		return result;
	}

	/**
	 * Deletes every schedule matched by the query condition, forwarding under the name
	 * "removeScheduleByCondition" on AP nodes.
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Object deleteScheduleByCondition(DWQueryCondition condition) throws Exception {
		if (DistributedScheduleUtils.isAp()) {//当前节点是AP(be service节点&前端节点)
			Object response = DistributedScheduleUtils.redirectDwsysAsAp("removeScheduleByCondition");
			return response;
		}
		Object result = true;

		List<String> scheduleIdList = null;
		try {
			// A null or empty match deletes nothing and still reports true.
			DWDataRowCollection dataRows = scheduleDBService.getDeleteScheduleInfos(condition);
			if(dataRows != null && dataRows.size() > 0) {
				// Each schedule_id is cast to String, so a non-string id value throws
				// ClassCastException, which is logged and rethrown.
				scheduleIdList = dataRows.stream().map(dataRow->(String)dataRow.get("schedule_id")).collect(Collectors.toList());
				// Same per-id order as deleteSchedule: Quartz job, then schedule, time and contact
				// rows.
				for (String scheduleId : scheduleIdList) {
					scheduleService.deleteJob(scheduleId);
					scheduleDBService.deleteSchedule(scheduleId);
					scheduleTimeDBService.deleteScheduleTime(scheduleId);
					scheduleContactDBService.deleteScheduleContact(scheduleId);
				}
			}
		} catch (Exception e) {
			//写一段log
			String message = ExceptionUtils.getRootCauseMessage(e);
			String stackTrace = ExceptionUtils.getStackTrace(e);
			log.error(CLASS_TAG + " removeSchedule message: " + message);
			log.error(CLASS_TAG + " removeSchedule stack trace: " + stackTrace);
			throw e;
		}

		// Master fan-out runs after the local delete, so workers evaluate the same condition
		// against their own data.
		if (DistributedScheduleUtils.isHigherMaster()) {
			Map<Object, Object> totalResponseMap = new HashMap<>();
			Map<Object, Object> masterResponseMap = new HashMap<>();

			try {
				Map<String, Map> workerResponseMap = DistributedScheduleUtils.redirectDwsysAsHigherMaster("removeScheduleByCondition");
				masterResponseMap.put("response", result);
				totalResponseMap.put("master", masterResponseMap);
				totalResponseMap.putAll(workerResponseMap);
			} catch (Exception e) {
				String message = ExceptionUtils.getRootCauseMessage(e);
				String stackTrace = ExceptionUtils.getStackTrace(e);
				log.error(CLASS_TAG + " removeSchedule message: " + message);
				log.error(CLASS_TAG + " removeSchedule stack trace: " + stackTrace);

				masterResponseMap.put("response", stackTrace);
				totalResponseMap.put("master", masterResponseMap);
			}
			return totalResponseMap;
		}

		if (isScheduleJsonOutput == true){//是JsonOutput
			Map<String,Object> mapResult =new HashMap<String, Object>();		
			mapResult.put("success", result);

			return mapResult;
		}

		if (scheduleIdList != null && scheduleIdList.size() > 0) {
			log.info(CLASS_TAG+"invoke deleteSchedule schduleIdlst:  "+String.join(",", scheduleIdList));
		}

		return result;
	}


	/**
	 * Registers a simple-trigger job directly through the schedule service, with no node routing,
	 * no schedule rows and no JSON wrapping.
	 */
	@Transactional(value = "dw-transactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void addSimpleTrigger(String jobName,String triggerName,String groupName,Date startDate,Date endDate, String internalTime,JobDataMap jobDataMap,Class<? extends Job> jobClass) throws Exception {
		scheduleService.addSimpleTriggerJob( jobName, triggerName, groupName,startDate, endDate, internalTime, jobDataMap, jobClass);
	}		

	/**
	 * Both record update methods hand the dataset to the same record service call.
	 */
	public void updateRecordByDataSet(DWDataSet dataSet) throws Exception {
		scheduleRecordDBService.updateByDataSet(dataSet);
	}
	public void updateScheduleAndRecordByDataSet(DWDataSet dataSet) throws Exception {
		scheduleRecordDBService.updateByDataSet(dataSet);
	}

	/**
	 * Pass-through to the schedule database service with no node routing.
	 */
	public DWDataRowCollection getHotScheduleInfos() {
		DWDataRowCollection hotScheduleInfos =scheduleDBService.getHotScheduleInfos();
		return hotScheduleInfos;
	}

	/**
	 * Pass-through to the schedule database service, mirroring getHotScheduleInfos.
	 */
	public DWDataRowCollection getNormalScheduleInfos() {
		DWDataRowCollection normalScheduleInfos =scheduleDBService.getNormalScheduleInfos();
		return normalScheduleInfos;
	}

	/**
	 * Returns the name reported by the scheduler held in the schedule service; SchedulerException
	 * is passed on.
	 */
	public String getSchedulerName() throws SchedulerException {	
		String executor = scheduleService.getSchedulerName();

		return executor;
	}
	/**
	 * Returns the scheduler instance held by this context's schedule service.
	 */
	public DWStdScheduler getScheduler() {	
		DWStdScheduler scheduler = scheduleService.getScheduler();
		return scheduler;
	}

	/**
	 * Collects one scheduler per registered context, including the anonymous one under the null
	 * key, in the registry map's iteration order.
	 */
	public static List<DWStdScheduler> getAllScheduler() {
		List<DWStdScheduler> allScheduler = new ArrayList<DWStdScheduler>();
		instances.values().forEach(value->{
			DWStdScheduler scheduler =value.getScheduler();
			allScheduler.add(scheduler);
		});
		return allScheduler;
	}
}
