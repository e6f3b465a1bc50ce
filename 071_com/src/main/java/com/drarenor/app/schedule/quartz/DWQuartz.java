/*
 * Holds one static Quartz scheduler for the whole process and wraps it with job, trigger and
 * leader-election helpers. startup builds and starts that scheduler once, standby builds one that
 * does not fire triggers, and both copy its instance id into a static field. The job methods pass
 * straight through to the shared scheduler, while the static create methods build cron,
 * calendar-interval, simple and recurrence-rule triggers for them. electLeader uses the prefixed
 * LOCKS and SCHEDULER_STATE tables to pick one leader per scheduler name and calls startup on the
 * winning node. For that reason standby or startup, and the instance field, must be set before
 * electLeader runs.
 */
package com.drarenor.app.schedule.quartz;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.entity.UpdateBatchPojo;
import com.drarenor.app.schedule.quartz.listener.DWQuartzJobListener;
import com.drarenor.app.schedule.util.DWScheduleExceptionUtils;
import com.drarenor.app.schedule.util.DistributedScheduleUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.RecurrenceRuleScheduleBuilder;
import org.quartz.ScheduleBuilder;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.DWStdScheduler;
import org.quartz.impl.DWStdSchedulerFactory;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.utils.DBConnectionManager;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * DW Quartz Scheduler 工具類別
 *
 */
public class DWQuartz {

	/**
	 * Prefix passed to DWScheduleExceptionUtils.log and put on warnings, so log lines from this
	 * class can be told apart.
	 */
	private static final String CLASS_TAG = "[DWSchedule.DWQuartz]";
	// Logger
	private static final Log log = LogFactory.getLog(DWQuartz.class);
	
	/**
	 * Shared by every DWQuartz object and replaced by each full run of startup(Properties) or
	 * standby(Properties). It stays null until one of them runs, so the job methods and
	 * getSchedulerName need one of them first.
	 */
	private static DWStdScheduler scheduler;
	
	/**
	 * Filled lazily from the Spring bean "DWQuartz" or through setInstance; electLeader calls
	 * startup on it when this node wins.
	 */
	private static DWQuartz instance = null;
	
	/**
	 * Copied from the scheduler by startup and standby. electLeader stores it as the leader's
	 * LOCK_NAME and as INSTANCE_NAME in SCHEDULER_STATE, and compares the stored leader against
	 * it.
	 */
	private static String instanceId = null;

	/**
	 * Read only by shutdown on worker nodes, so it must be assigned from outside before a worker
	 * shuts down.
	 */
	public static RedisTemplate redisTemplate = null;
	
	/**
	 * Static, so the last constructed DWQuartz decides the properties seen by the no-argument
	 * startup and standby, electLeader and isLeaderElectionScheduleEnabled.
	 */
	private static Properties quartzProperties;
	
	public static DWQuartz getInstance() {
		// Returns the cached object when present. Otherwise it caches the Spring bean if the
		// context has one, and returns null if it does not.
		if(instance == null && SpringContextUtils.containsBean("DWQuartz")) {
			instance = (DWQuartz)SpringContextUtils.getBean("DWQuartz");
		}
		return instance;
	}
	
	public static void setInstance(DWQuartz instance) {
		DWQuartz.instance = instance;
	}
	
	public DWQuartz(Properties quartzProperties) throws Exception {
		// Only stores the properties; no scheduler exists until startup or standby runs.
		DWQuartz.quartzProperties = quartzProperties;
	}
	
	/**
	 * Once true, startup returns at once, and electLeader skips the heartbeat insert and the
	 * startup call.
	 */
	private static boolean start_init = false;
	/**
	 * Set by standby and read only at its start.
	 */
	private static boolean standby_init = false;

	/**
	 * 初始化 Quartz Scheduler
	 * @throws Exception 
	 */
	public synchronized void startup() throws Exception{
		// Synchronized on this object, so concurrent calls through the same DWQuartz run one at a
		// time; the static overload itself takes no lock.
		startup(quartzProperties);
	}

	public synchronized void standby() throws Exception{
		standby(quartzProperties);
	}

	public static void shutdown() throws Exception {
		if (scheduler != null){
			// On a worker node, sets the Redis key named by this worker's id to expire after one
			// second before the scheduler stops. Nothing happens when no scheduler was ever built.
			if (DistributedScheduleUtils.isWorker()) {
				redisTemplate.expire(DistributedScheduleUtils.getWorkerId(), 1, TimeUnit.SECONDS);
			}
			scheduler.shutdown();
		}
	}
	/**
	 * 初始化 Quartz Scheduler
	 * @throws Exception 
	 */
	public static void startup(Properties quartzProperties) throws Exception{

		// After the first success, later calls return here and ignore the properties they are
		// given.
		if (start_init){
			return;
		}

		// Quartz Scheduler
		DWStdSchedulerFactory factory = new DWStdSchedulerFactory(quartzProperties);
		// The factory must return a DWStdScheduler, or the cast throws ClassCastException.
		scheduler = (DWStdScheduler) factory.getScheduler();
		scheduler.start();
		scheduler.getListenerManager().addJobListener(new DWQuartzJobListener());
		// Set only after start and listener registration succeed, so an exception above leaves
		// startup free to try again.
		start_init = true;
		String instanceId = scheduler.getSchedulerInstanceId();
		DWQuartz.instanceId = instanceId;

	}

	/**
	 * 初始化 Quartz Scheduler
	 * @throws Exception
	 */
	public static void standby(Properties quartzProperties) throws Exception{
		if (standby_init){
			String instanceId = scheduler.getSchedulerInstanceId();
			DWQuartz.instanceId = instanceId;
		}

		// Quartz Scheduler
		DWStdSchedulerFactory factory = new DWStdSchedulerFactory(quartzProperties);
		scheduler = (DWStdScheduler) factory.getScheduler();
		// A scheduler in standby does not fire triggers until it is started; electLeader starts it
		// on the node that wins.
		scheduler.standby();
		scheduler.getListenerManager().addJobListener(new DWQuartzJobListener());
		standby_init = true;
		String instanceId = scheduler.getSchedulerInstanceId();
		DWQuartz.instanceId = instanceId;
		log.info("[leaderElectionSchedule] quartz standby");
		log.info("[leaderElectionSchedule] instanceId: " + instanceId);
	}
	
	/**
	 * Replaces any stored job with the same key. The third argument lets Quartz store a
	 * non-durable job that has no trigger yet instead of rejecting it.
	 */
	public void addJob(JobDetail jobDetail) throws Exception {
		scheduler.addJob(jobDetail, true,true);
	}
	
	/**
	 * 觸發 Job 動作，讓 Job 立即被執行一次。
	 * @param jobkey
	 */
	public void triggerJob(JobKey jobkey) {
		try {
			// Failures are logged and swallowed, so the caller gets no sign that the job did not
			// fire.
			scheduler.triggerJob(jobkey);
		} catch (SchedulerException e) {
			// Log排除不必要的Exception
			DWScheduleExceptionUtils.log(log, CLASS_TAG, e);
		}
	}
	
	/**
	 * 新建一個排程 Job 指派給一個排程 trigger
	 * 使用者可透過 manager 指派指定 trigger 並將之註冊
	 * @param trigger
	 * @param jobDetail
	 * @throws Exception
	 */
	public void scheduleJob(Trigger trigger,JobDetail jobDetail) throws Exception {
		
		try {
			scheduler.scheduleJob(jobDetail,trigger);
		} catch (SchedulerException e) {
			// 当存入一个“永不会被触发”的trigger时，跳过异常，输出警告
			if (e.getMessage() != null && e.getMessage().endsWith("' will never fire.")) {
				log.warn(CLASS_TAG + " " + e.getMessage());
			} else {
				throw e;
			}
		}
		
	}
	
	/**
	 * 新建一個排程 Job 指派給一個以上排程 trigger
	 * @param triggers
	 * @param jobDetail
	 * @throws Exception
	 */
	public void scheduleJob(Set<Trigger> triggers,JobDetail jobDetail) throws Exception {
		// The replace flag true overwrites an existing job and triggers that have the same keys
		// instead of failing.
		scheduler.scheduleJob(jobDetail,triggers,true);
	}
	/**
	 * 批次新建一個排程 Job 指派給一個以上排程 trigger
	 * @param triggersAndJobs
	 * @throws Exception
	 */
	public void scheduleJobs(Map<JobDetail,Set<? extends Trigger>> triggersAndJobs) throws Exception {
		// Each map key is a job and its value is the triggers for it; existing jobs and triggers
		// with the same keys are replaced.
		scheduler.scheduleJobs(triggersAndJobs,true);
	}

	/**
	 * 批次刪除後再重新保存 Job 與 Trigger
	 * @throws Exception
	 */
	public void deleteBeforeStoreJobsAndTriggers(final List<UpdateBatchPojo> updateBatchPojos) throws Exception {
		scheduler.deleteBeforeStoreJobsAndTriggers(updateBatchPojos, true);
	}

	/**
	 * 取消排程啟動Job的Trigger
	 * 特別注意：當IsDurable為false時，Delete掉最後一個Trigger，也會將JobDetail刪除
	 * @param jobName
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void unScheduleJob(String jobName ,String groupName) throws Exception {
		
		JobKey key = new JobKey(jobName,groupName) ;
		// Each trigger is removed by its own key. When the job has none, the loop does nothing.
		List<? extends Trigger> triggers = scheduler.getTriggersOfJob(key);
		if (triggers.size() > 0){
			for (int i=0;i<triggers.size();i++){
				@SuppressWarnings("rawtypes")
				Trigger tmpTrigger = (Trigger)triggers.get(i);
				scheduler.unscheduleJob(tmpTrigger.getKey());
			}
		}
		
	}
	
	/**
	 * 刪除Job
	 * 提示：當IsDurable為false時，Delete掉最後一個Trigger，也會將JobDetail刪除
	 * @param groupName
	 * @return
	 */
	public boolean deleteJob(String groupName) {
		
		// On an exception the value last assigned is returned, so it stays false if no delete has
		// finished yet.
		boolean result = false;
		
		try {
			
			//取得群組中的所有jobKey
			Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName));
			if (jobKeys != null && jobKeys.size() > 0) {
				// Each pass overwrites result, so only the last key counts. For example, three
				// jobs where the first delete fails and the other two succeed give true.
				for (JobKey jobKey : jobKeys) {
					//利用JobKey來刪除Job
					if (scheduler.deleteJob(jobKey)) {
						result = true;
					} else {
						result = false;
					}
				}
				
			} else {//集合为空时继续run下一行
				// A group with no jobs counts as success.
				result = true;
			}
		} catch (SchedulerException e) {
			// Log排除不必要的Exception
			DWScheduleExceptionUtils.log(log, CLASS_TAG, e);
		}
		
		return result;
	}
	
	/**
	 * 依JobKey刪除Job
	 * @param jobKey
	 * @return
	 */
	public boolean deleteJob(JobKey jobKey) {
		
		try {
			// Quartz returns false when no job has this key; a SchedulerException also yields
			// false after logging.
			return scheduler.deleteJob(jobKey);
		} catch (SchedulerException e) {
			// Log排除不必要的Exception
			DWScheduleExceptionUtils.log(log, CLASS_TAG, e);
			return false;
		}
		
	}

	public static Trigger createTrigger(String triggerName, String groupName, String cronExpression, int misfirePolicy, JobDataMap jobData) 
    {  
        Trigger trigger;
        // Maps the CronTrigger misfire constants to builder instructions: FIRE_ONCE_NOW becomes
        // fire-and-proceed, DO_NOTHING and IGNORE_MISFIRE_POLICY keep their meaning, and any other
        // value, the smart policy included, keeps the builder default. No start time is set, so
        // the trigger starts from the time it is built. An invalid cron expression makes
        // cronSchedule throw a runtime exception.
        switch (misfirePolicy)
        {
	        case CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING:
	        	trigger= TriggerBuilder.newTrigger()
		                .withIdentity(triggerName,groupName)
		                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionDoNothing()).usingJobData(jobData).build();
	            break;  
	        case CronTrigger.MISFIRE_INSTRUCTION_FIRE_ONCE_NOW:
	        	trigger= TriggerBuilder.newTrigger()
		                .withIdentity(triggerName,groupName)
		                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionFireAndProceed()).usingJobData(jobData).build();
	            break;  
	        case CronTrigger.MISFIRE_INSTRUCTION_IGNORE_MISFIRE_POLICY:
	        	trigger= TriggerBuilder.newTrigger()
		                .withIdentity(triggerName,groupName)
		                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression).withMisfireHandlingInstructionIgnoreMisfires()).usingJobData(jobData).build();
	            break;  
	        default :  
	        	trigger= TriggerBuilder.newTrigger()
		                .withIdentity(triggerName,groupName)
		                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).usingJobData(jobData).build();
	            break;  
        }
        return trigger;
	} 

	/**
	 * setJobData replaces the builder's data map with the given one. Durability is left at the
	 * builder default of false, so the job is removed with its last trigger, as the notes on
	 * unScheduleJob describe.
	 */
	@SuppressWarnings("unchecked")
	public JobDetail createJobDetail(String jobName,String groupName,JobDataMap jobDataMap,Class<? extends Job> jobClass) throws ClassNotFoundException
	{
		
		JobDetail jobDetail = JobBuilder.newJob(jobClass)
		.withIdentity(jobName,groupName).setJobData(jobDataMap).build();
		
		return jobDetail;
	}

	public static Trigger createCalendarTrigger(String triggerName, String groupName, int timeInterval, DateBuilder.IntervalUnit unit, Date startTime, Date endTime, JobDataMap jobData) {
		Trigger trigger = null;

		// Unlike createSimpleTrigger, which turns DAY and WEEK into a fixed number of hours, the
		// interval here is given to the builder together with its unit.
		CalendarIntervalScheduleBuilder cb = new DWCalendarIntervalScheduleBuilder();
		cb.withInterval(timeInterval, unit);
		// A null endTime builds a trigger with no end time.
		if(endTime != null){
			trigger=TriggerBuilder.newTrigger()
		                .withIdentity(triggerName,groupName)
		                .withSchedule(cb)
		                .startAt(startTime)
		                .endAt(endTime)
		                .usingJobData(jobData)
		                .build();
		}else{
			trigger=TriggerBuilder.newTrigger()
		                .withIdentity(triggerName,groupName)
		                .withSchedule(cb)
		                .startAt(startTime)
		                .usingJobData(jobData).build();
		}
		
        return trigger;
	}

	public static Trigger createSimpleTrigger(String triggerName, String groupName, int timeInterval, DateBuilder.IntervalUnit unit, Date startTime, Date endTime, Integer repeat, JobDataMap jobData) {
		
		Trigger trigger = null;

		SimpleScheduleBuilder ssb = new DWSimpleScheduleBuilder();

		// MONTH, YEAR and MILLISECOND set no interval. They keep the builder's default interval of
		// zero, which Quartz refuses once the trigger repeats.
		switch(unit){
			case SECOND:
				ssb.withIntervalInSeconds(timeInterval);
				break;
			case MINUTE:
				ssb.withIntervalInMinutes(timeInterval);
				break;
			case HOUR:
				ssb.withIntervalInHours(timeInterval);
				break;
			case DAY: // 以小時計算天數間隔
				// For example, timeInterval 3 becomes 72 hours.
				ssb.withIntervalInHours(24*timeInterval);
				break;
			case WEEK:
				// For example, 2 weeks becomes 336 hours. The int product overflows when
				// timeInterval is above 12,782,640.
				ssb.withIntervalInHours(7*24*timeInterval);
				break;
		}
		// repeat is unboxed for withRepeatCount, so it must not be null. A count of n gives n+1
		// fires, and SimpleTrigger.REPEAT_INDEFINITELY (-1) repeats without end.
		TriggerBuilder builder = TriggerBuilder.newTrigger()
		                .withIdentity(triggerName,groupName)
		                .withSchedule(ssb
							.withRepeatCount(repeat))
		                .startAt(startTime)
		                .usingJobData(jobData);
		// The end time is set only when given, so a null endTime leaves the trigger without one.
		if(endTime != null){
			builder.endAt(endTime);
		}
		trigger=builder.build();

		return trigger;
	}

	public static Trigger createRecurrenceRuleTrigger(String triggerName, String groupName, String rrule, Date startTime, Date endTime, JobDataMap jobData) {
		RecurrenceRuleScheduleBuilder builder = RecurrenceRuleScheduleBuilder.recurrenceRuleSchedule(rrule);;
		// Unlike the calendar and simple builders, endTime is passed on as given, even when it is
		// null.
		Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity(triggerName,groupName)
				.withSchedule(builder)
				.startAt(startTime)
				.endAt(endTime)
				.usingJobData(jobData)
				.build();
		return trigger;
	}
	
	public static String getSchedulerName() throws SchedulerException {
		// A null scheduler name is returned as an empty string.
		return scheduler.getSchedulerName() == null ? "" : scheduler.getSchedulerName();
	}
	
	/**
	 * 更新Job的DataMap
	 * 利用JobKey來抓取JobDetail的物件，之後在修改該JobDataMap的值之後在重新設值與更新回JobKey內
	 * @param jobkey
	 * @param newJobDataMap
	 */
	public boolean updateJobData(JobKey jobkey, Map<String, Object> newJobDataMap) throws Exception {
		
		// The cast requires the stored detail to be a JobDetailImpl. A missing job is skipped, yet
		// the method still returns true.
		JobDetailImpl jobDetail = (JobDetailImpl)scheduler.getJobDetail(jobkey);
		if (jobDetail != null) {
			// Durability lets the replaced job be stored with or without triggers. It also stays
			// durable afterwards, so removing its last trigger no longer deletes it.
			jobDetail.setDurability(true);
			JobDataMap jobDataMap = jobDetail.getJobDataMap();
			// Entries are merged into the existing map: keys in newJobDataMap overwrite old
			// values, and other keys are kept.
			for(Map.Entry<String, Object> newJobData : newJobDataMap.entrySet()) {
				jobDataMap.put(newJobData.getKey().toString(), newJobData.getValue());
			}
			
			// replace true overwrites the stored job under the same key.
			scheduler.addJob(jobDetail, true);
		}
		
		return true;
		
	}

	public static void electLeader() throws Exception {
		// Runs the election under a row lock. It first makes sure a LEADER_ELECTION row exists,
		// then locks it, and reads, keeps or replaces the leader row inside one transaction.
		// Finally, if this node leads and has not started yet, it records a heartbeat and starts
		// the scheduler.
		String instanceName = quartzProperties.getProperty("org.quartz.scheduler.instanceName");
		// lock command sql----------------------------------------------------------------------------------------
		String dataSourceName = quartzProperties.getProperty("org.quartz.jobStore.dataSource");
		String tablePrefix = quartzProperties.getProperty("org.quartz.jobStore.tablePrefix");
		// The INSERT ... SELECT ... WHERE NOT EXISTS adds the LEADER_ELECTION row only when it is
		// missing, so repeated calls insert nothing after the first.
		String insertLockSql = String.format("INSERT INTO %sLOCKS (SCHED_NAME, LOCK_NAME)\n" +
				"SELECT * FROM (SELECT ?, 'LEADER_ELECTION') AS TEMP\n" +
				"WHERE NOT EXISTS (\n" +
				"  SELECT 1\n" +
				"  FROM %sLOCKS\n" +
				"  WHERE SCHED_NAME = ? AND LOCK_NAME = 'LEADER_ELECTION'\n" +
				");\n", tablePrefix, tablePrefix);

		// Uses its own connection, closed in the finally block, separate from the transaction that
		// follows.
		Connection insertLockConnection = DBConnectionManager.getInstance().getConnection(dataSourceName);
		try{
			try (PreparedStatement insertLockPreparedStatement = insertLockConnection.prepareStatement(insertLockSql)) {
				insertLockPreparedStatement.setString(1, instanceName);
				insertLockPreparedStatement.setString(2, instanceName);
				ResultSet insertLockResultSet = insertLockPreparedStatement.executeQuery();
				if (insertLockResultSet != null) {
					insertLockResultSet.close();
				}
			}
		}catch(Throwable e){
			log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
			throw e;
		}finally {
			try {
				if(insertLockConnection != null) {
					insertLockConnection.close();
				}
			}catch (Throwable e) {
				log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
				throw e;
			}
		}
		// lock command sql----------------------------------------------------------------------------------------


		// select for update sql----------------------------------------------------------------------------------------

		Connection connection = DBConnectionManager.getInstance().getConnection(dataSourceName);
		String lockSql = String.format("SELECT SCHED_NAME, LOCK_NAME\n" +
						"FROM %sLOCKS\n" +
						"WHERE SCHED_NAME = ? AND LOCK_NAME = 'LEADER_ELECTION'\n" +
						"FOR UPDATE;\n",
				tablePrefix);

		// With auto-commit off, the row lock taken by SELECT FOR UPDATE is held until commit or
		// rollback. The leader read, delete and insert therefore happen while any other node
		// running electLeader waits on the same row.
		connection.setAutoCommit(false);

		log.debug("[leaderElectionSchedule] start SELECT FOR UPDATE");
		boolean start = false;
		try{
			try (PreparedStatement lockPreparedStatement = connection.prepareStatement(lockSql)) {
				lockPreparedStatement.setString(1, instanceName);
				ResultSet lockResultSet = lockPreparedStatement.executeQuery();
				if (lockResultSet != null) {
					lockResultSet.close();
				}

				String currentLeader = null;
				//查询表中有无现在的执行者
				String selectLeaderSql = String.format("SELECT LOCK_NAME\n" +
								"FROM %sLOCKS\n" +
								"WHERE SCHED_NAME = ? AND LOCK_NAME != 'STATE_ACCESS'\n" +
								"AND LOCK_NAME != 'TRIGGER_ACCESS' AND LOCK_NAME != 'LEADER_ELECTION';\n",
						tablePrefix);
				try(PreparedStatement selectLeaderPreparedStatement = connection.prepareStatement(selectLeaderSql)) {
					selectLeaderPreparedStatement.setString(1, instanceName);
					try(ResultSet selectLeaderResultSet = selectLeaderPreparedStatement.executeQuery()) {
						// When several leader rows exist, the last one read is taken as the
						// leader.
						while (selectLeaderResultSet.next()) {
							currentLeader = selectLeaderResultSet.getString("LOCK_NAME");
						}

						// With no leader row, this instance inserts its own id and becomes leader.
						if (currentLeader == null) {
							// 当前执行者为空，将本实例作为当前执行者保存
							// 没有leader则写入执行者

							log.debug("[leaderElectionSchedule] no currentLeader");
							String insertLeaderSql = String.format("INSERT INTO %sLOCKS (SCHED_NAME, LOCK_NAME) VALUES (?, ?);\n",
									tablePrefix);
							try (PreparedStatement insertLeaderPreparedStatement = connection.prepareStatement(insertLeaderSql)) {
								insertLeaderPreparedStatement.setString(1, instanceName);
								insertLeaderPreparedStatement.setString(2, instanceId);
								ResultSet insertLeaderResultSet = insertLeaderPreparedStatement.executeQuery();
								if (insertLeaderResultSet != null) {
									insertLeaderResultSet.close();
								}
							} catch (Throwable e) {
								throw e;
							}
							start = true;
							log.info("[leaderElectionSchedule] new currentLeader: " + instanceId);
						} else {
							log.debug("[leaderElectionSchedule] currentLeader: " + currentLeader);

							// 当前执行者为本实例
							if (currentLeader.equals(instanceId)) {
								start = true;
							} else {
								// 当前执行者是别人，就要检查上次执行的时间是否已经超过心跳间隔的一定范围

								// 找出此排程執行者對應的資料庫紀錄
								String selectCurrentLeaderLastCheckinTimeSql = String.format("SELECT LAST_CHECKIN_TIME\n" +
												"FROM %sSCHEDULER_STATE\n" +
												"WHERE SCHED_NAME = ? AND INSTANCE_NAME = ?;\n",
										tablePrefix);
								try (PreparedStatement selectCurrentLeaderLastCheckinTimePreparedStatement = connection.prepareStatement(selectCurrentLeaderLastCheckinTimeSql)) {
									selectCurrentLeaderLastCheckinTimePreparedStatement.setString(1, instanceName);
									selectCurrentLeaderLastCheckinTimePreparedStatement.setString(2, currentLeader);
									try (ResultSet selectCurrentLeaderLastCheckinTimeResultSet = selectCurrentLeaderLastCheckinTimePreparedStatement.executeQuery()) {

										Long leaderLastCheckinTime = null;
										// With no SCHEDULER_STATE row for the leader, the time
										// stays null and the leader is treated as gone.
										while (selectCurrentLeaderLastCheckinTimeResultSet.next()) {
											leaderLastCheckinTime = selectCurrentLeaderLastCheckinTimeResultSet.getLong("LAST_CHECKIN_TIME");
										}
										// 檢查該執行者最後心跳更新時的系統時間
										long clusterCheckinInterval = Long.valueOf(quartzProperties.getProperty("org.quartz.jobStore.clusterCheckinInterval", "20000"));
										// 1.5 times the interval with integer division. For
										// example, 20000 gives 30000, and 15001 gives 15001 + 7500
										// = 22501.
										long heartbeat = clusterCheckinInterval + clusterCheckinInterval / 2;
										long now = System.currentTimeMillis();
										log.debug("[leaderElectionSchedule] clusterCheckinInterval: " + clusterCheckinInterval
												+ ", heartbeat: " + heartbeat
												+ ", now: " + now
												+ ", leaderLastCheckinTime: " + leaderLastCheckinTime
												+ ", now - leaderLastCheckinTime: " + (leaderLastCheckinTime == null ? null : now - leaderLastCheckinTime));

										// With heartbeat 30000 and a last check-in at 1,000,000, a
										// now of 1,029,999 keeps the old leader, and 1,030,000
										// replaces it.
										if (leaderLastCheckinTime == null || (now - leaderLastCheckinTime) >= heartbeat) {
											// 执行者无心跳记录或心跳已超过 1.5 倍检查间隔
											// 租约清空重新設置新的執行者

											String deleteLeaderSql = String.format("		DELETE FROM %sLOCKS\n" +
															"WHERE SCHED_NAME = ? AND LOCK_NAME != 'STATE_ACCESS'\n" +
															"AND LOCK_NAME != 'TRIGGER_ACCESS' AND LOCK_NAME != 'LEADER_ELECTION';\n",
													tablePrefix);
											try (PreparedStatement deleteLeaderPreparedStatement = connection.prepareStatement(deleteLeaderSql)) {
												deleteLeaderPreparedStatement.setString(1, instanceName);
												ResultSet deleteLeaderResultSet = deleteLeaderPreparedStatement.executeQuery();
												if (deleteLeaderResultSet != null) {
													deleteLeaderResultSet.close();
												}
											} catch (Throwable e) {
												throw e;
											}

											String insertLeaderSql = String.format("INSERT INTO %sLOCKS (SCHED_NAME, LOCK_NAME) VALUES (?, ?);\n",
													tablePrefix);
											try (PreparedStatement insertLeaderPreparedStatement = connection.prepareStatement(insertLeaderSql)) {
												insertLeaderPreparedStatement.setString(1, instanceName);
												insertLeaderPreparedStatement.setString(2, instanceId);
												ResultSet insertLeaderResultSet = insertLeaderPreparedStatement.executeQuery();
												if (insertLeaderResultSet != null) {
													insertLeaderResultSet.close();
												}
											} catch (Throwable e) {
												throw e;
											}
											start = true;
											log.info("[leaderElectionSchedule] new currentLeader: " + instanceId);
										}
									}
								} catch (Throwable e) {
									throw e;
								}
							}
						}
					}
				} catch (Throwable e) {
					throw e;
				}

				// Commit makes the leader change visible and releases the row lock for waiting
				// nodes.
				connection.commit();
				log.debug("[leaderElectionSchedule] end SELECT FOR UPDATE");

			}
		}catch(Throwable e){
			// Rolling back undoes a delete that lacks its insert and releases the row lock before
			// the error is rethrown.
			connection.rollback();
			log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
			throw e;
		}finally {
			try {
				if(connection != null) {
					connection.close();
				}
			}catch (Throwable e) {
				log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
				throw e;
			}
		}
		// select for update sql----------------------------------------------------------------------------------------

		if (start) {
			// Once this process has started the scheduler, later wins return here, so the
			// heartbeat insert and startup run at most once while start_init stays true.
			if (start_init){
				return;
			}
			// insert command sql----------------------------------------------------------------------------------------
			// 写入本实例的心跳记录后启动排程
			Connection insertSchedulerStateConnection = DBConnectionManager.getInstance().getConnection(dataSourceName);
			// The row gives the staleness check on other nodes a LAST_CHECKIN_TIME for this
			// instance, taken as the current time along with the configured interval.
			String insertSchedulerStateSql = String.format("INSERT INTO %sSCHEDULER_STATE (SCHED_NAME, INSTANCE_NAME, LAST_CHECKIN_TIME, CHECKIN_INTERVAL)\n" +
							"VALUES (?, ?, ?, ?);\n",
					tablePrefix);

			try (PreparedStatement insertSchedulerStateStatement = insertSchedulerStateConnection.prepareStatement(insertSchedulerStateSql)) {
				insertSchedulerStateStatement.setString(1, instanceName);
				insertSchedulerStateStatement.setString(2, instanceId);
				long now = System.currentTimeMillis();
				long clusterCheckinInterval = Long.valueOf(quartzProperties.getProperty("org.quartz.jobStore.clusterCheckinInterval", "20000"));
				insertSchedulerStateStatement.setLong(3, now);
				insertSchedulerStateStatement.setLong(4, clusterCheckinInterval);
				ResultSet insertSchedulerStateResultSet = insertSchedulerStateStatement.executeQuery();
				if (insertSchedulerStateResultSet != null) {
					insertSchedulerStateResultSet.close();
				}
			} catch (Throwable e) {
				log.error("[leaderElectionSchedule] error message: " + e.getMessage(), e);
				throw e;
			}
			// insert command sql----------------------------------------------------------------------------------------

			instance.startup();
			log.info("[leaderElectionSchedule] quartz start");
		}
	}

	/**
	 * 检查是不是开启选举排程功能
	 * @return
	 */
	public static boolean isLeaderElectionScheduleEnabled() {
		// Only "true", in any letter case, enables the feature; a missing property or any other
		// value gives false.
		String leaderElectionScheduleEnabled = String.valueOf(quartzProperties.getProperty("leaderElectionScheduleEnabled", "false"));
		if ("true".equalsIgnoreCase(leaderElectionScheduleEnabled)) {
			return true;
		} else {
			return false;
		}
	}

	
}
