package com.drarenor.app.schedule.util;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.DWDistributedScheduleProperties;
import com.drarenor.app.schedule.DWDistributedScheduleWorkersProperties;
import com.drarenor.app.schedule.DWScheduleProperties;
import com.drarenor.app.schedule.entity.DWScheduleQuartzInfo;
import com.drarenor.app.schedule.quartz.RedisTemplateHolder;
import com.drarenor.iam.HttpResponseModel;
import com.google.gson.Gson;
import com.obnenia.component.schedule.api.ScheduleRequestContextProvider;
import com.obnenia.component.schedule.api.ScheduleServiceProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.quartz.CronExpression;
import org.quartz.Trigger;

/**
 * The roles of a node in the distributed scheduler and the work between them.
 * <ul>
 * <li>Not enabled (distributedScheduleEnable): a single node that keeps and runs its schedules.</li>
 * <li>AP: a service node that hands every schedule call to the master (distributedScheduleMasterUrl).</li>
 * <li>Simple master: keeps and runs its schedules itself, without Redis.</li>
 * <li>Master (higher master): keeps the schedules, hands each to a worker through Redis and fans
 * the schedule calls out to the online workers.</li>
 * <li>Worker: announces itself in Redis (key DWQuartz::worker::&lt;name&gt;) and runs the schedules
 * the master gave it, or those of a worker that went offline.</li>
 * </ul>
 */
public class DistributedScheduleUtils {

	/**
	 * A worker key is this prefix plus the worker's name. getAllWorkerIds, getWorkerId and
	 * recoverWorkerData strip or add the prefix, so keep them in step.
	 */
	public static final String WORKER_KEY_PREFIX = "DWQuartz::worker::";
	/**
	 * A hash from schedule id to the key of the worker that schedule is assigned to.
	 */
	public static final String EXECUTORS_KEY = "DWQuartz::config::executors";
	public static final String RECORD_KEY_PREFIX = "DWQuartz::record::";
	private static final String DWSYS_SCHEDULE_SERVICE_PATH = "/restful/service/DWSys/IScheduleService/";

	/**
	 * The online workers: worker key (DWQuartz::worker::&lt;name&gt;) to the worker's address.
	 */
	public static Map<Object, Object> onlineWorkers = Collections.synchronizedMap(new HashMap<>());

	/**
	 * This worker's settings, as the master handed them out.
	 */
	public static DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties workerProperties =
			new DWDistributedScheduleWorkersProperties.DWDistributedScheduleWorkerProperties();

	private static final Gson gson = new Gson();

	private DistributedScheduleUtils() {
	}

	private static DWDistributedScheduleProperties properties() {
		return DWScheduleProperties.getDefaultProperties().getDistributedScheduleProperties();
	}

	/**
	 * A null distributed settings object counts as not enabled, so the checks below never reach a
	 * null.
	 */
	private static boolean isEnabled() {
		return properties() != null && properties().isEnabled();
	}

	public static boolean isWorker() {
		return isEnabled() && properties().isWorker();
	}

	/**
	 * Simple master is not excluded here: a node flagged both ways is a higher master here but not
	 * a master.
	 */
	public static boolean isHigherMaster() {
		return isEnabled() && !properties().isWorker() && properties().isHigherMaster();
	}

	/**
	 * The master that hands the schedules to the workers through Redis: neither worker, simple
	 * master nor AP.
	 */
	public static boolean isMaster() {
		// Given isAp, this is true only for a higher master that is not also a simple master.
		return isEnabled() && !properties().isWorker() && !properties().isSimpleMaster() && !isAp();
	}

	public static boolean isAp() {
		DWDistributedScheduleProperties p = properties();
		return isEnabled() && !p.isWorker() && !p.isHigherMaster() && !p.isSimpleMaster();
	}

	/**
	 * Whether the jobs run in another application (distributedScheduleTargetUrl, module::url).
	 */
	public static boolean isRedirectSchedule() {
		return isEnabled() && StringUtils.isNotBlank(properties().getTargetJobAppUrl());
	}

	/**
	 * @return this worker's key, DWQuartz::worker::&lt;name&gt;
	 */
	public static String getWorkerId() {
		return WORKER_KEY_PREFIX + workerProperties.getWorkName();
	}

	/**
	 * @return the names of the online workers (their keys without the prefix)
	 */
	public static List<String> getAllWorkerIds() {
		List<String> workerIds = new ArrayList<>();
		// Iterating a synchronized map needs its lock held by hand, or a concurrent change can
		// throw ConcurrentModificationException.
		synchronized (onlineWorkers) {
			for (Object each : onlineWorkers.keySet()) {
				String key = String.valueOf(each);
				// A key without the prefix is returned whole.
				workerIds.add(key.startsWith(WORKER_KEY_PREFIX) ? key.substring(WORKER_KEY_PREFIX.length()) : key);
			}
		}
		return workerIds;
	}

	/**
	 * A job runs on one worker only: the one the master assigned its schedule to (Redis hash
	 * DWQuartz::config::executors), or, when that worker is offline or none is assigned, the
	 * substitute that every worker works out alike from the online workers.
	 */
	public static boolean isExecuteWorker(Trigger trigger) {
		String scheduleId = trigger.getJobKey().getGroup();
		Object executor = RedisTemplateHolder.redisTemplate.opsForHash().get(EXECUTORS_KEY, scheduleId);
		// The stored value is a worker key, so it is matched against the keys of the online
		// workers.
		if (executor == null || !onlineWorkers.containsKey(String.valueOf(executor))) {
			// Every worker that sees the same online workers reaches the same substitute, so the
			// job still runs on only one of them.
			executor = getSubstituteWorker(scheduleId);
		}
		return getWorkerId().equals(String.valueOf(executor));
	}

	/**
	 * @return the online worker (this one included) that stands in for a schedule's offline
	 *         worker; the same on every worker that sees the same online workers
	 */
	public static String getSubstituteWorker(String scheduleId) {
		// A sorted set gives every worker the same order and drops duplicates. This worker is
		// added even if it does not yet see itself online.
		TreeSet<String> candidates = new TreeSet<>();
		synchronized (onlineWorkers) {
			onlineWorkers.keySet().forEach(key -> candidates.add(String.valueOf(key)));
		}
		candidates.add(getWorkerId());
		List<String> sorted = new ArrayList<>(candidates);
		// floorMod keeps the index in range for negative hash codes. A hash of -7 over 3
		// candidates picks index 2, where % would give -1.
		return sorted.get(Math.floorMod(scheduleId.hashCode(), sorted.size()));
	}

	/**
	 * Hands the schedules of the workers that went offline to their substitutes.
	 */
	public static void refreshStoppedSchedule() {
		// Entries whose worker is still online are left as they are.
		Map<Object, Object> executors = RedisTemplateHolder.redisTemplate.opsForHash().entries(EXECUTORS_KEY);
		for (Map.Entry<Object, Object> entry : executors.entrySet()) {
			if (!onlineWorkers.containsKey(String.valueOf(entry.getValue()))) {
				String scheduleId = String.valueOf(entry.getKey());
				RedisTemplateHolder.redisTemplate.opsForHash().put(EXECUTORS_KEY, scheduleId, getSubstituteWorker(scheduleId));
			}
		}
	}

	/**
	 * Keeps a trigger's last and next fire times in Redis (hash DWQuartz::record::&lt;schedule id&gt;).
	 */
	public static void updateRedisRecord(Trigger trigger) {
		Map<String, Object> record = new HashMap<>();
		// Fields are named per trigger, so one schedule's hash holds the times of all its
		// triggers. A null time is stored as "".
		record.put(trigger.getKey().getName() + "::prev_fire_time", time(trigger.getPreviousFireTime()));
		record.put(trigger.getKey().getName() + "::next_fire_time", time(trigger.getNextFireTime()));
		RedisTemplateHolder.redisTemplate.opsForHash().putAll(RECORD_KEY_PREFIX + trigger.getJobKey().getGroup(), record);
	}

	private static String time(Date date) {
		return date == null ? "" : String.valueOf(date.getTime());
	}

	/**
	 * Whether a schedule fires at most a minute apart: "cron" looks at the seconds, minutes and
	 * hours fields of the cron expression, "frequency" at a calendar interval's unit (1: minute)
	 * and frequency.
	 */
	public static boolean isHot(String type, String cronExp, DWScheduleQuartzInfo quartzInfo) {
		if ("cron".equals(type)) {
			try {
				// The expression holds only the seconds, minutes and hours fields; the rest are
				// filled in as every day. For example, "0 * *" fires every minute and is hot,
				// while "0 0 *" fires hourly and is not.
				CronExpression cron = new CronExpression(cronExp.trim() + " * * ?");
				// getNextValidTimeAfter returns only times strictly after its argument, so the
				// first fire falls after midnight.
				Date first = cron.getNextValidTimeAfter(DWScheduleTimeUtils.getToday());
				Date second = cron.getNextValidTimeAfter(first);
				Date third = second == null ? null : cron.getNextValidTimeAfter(second);
				// Only the first two gaps after midnight are checked. A schedule whose close fires
				// come later in the day counts as not hot.
				return gapAtMostAMinute(first, second) || gapAtMostAMinute(second, third);
			} catch (Exception e) {
				// A null or unparsable expression counts as not hot.
				return false;
			}
		}
		if ("frequency".equals(type) && quartzInfo != null && quartzInfo.getDetail() != null) {
			Integer repeatType = quartzInfo.getDetail().getRepeatType();
			Integer frequency = quartzInfo.getDetail().getFrequency();
			// A minute unit with a frequency of 1 or less, 0 included, is hot. Other units never
			// are.
			return repeatType != null && repeatType == 1 && frequency != null && frequency <= 1;
		}
		return false;
	}

	private static boolean gapAtMostAMinute(Date earlier, Date later) {
		// Fires exactly 60 seconds apart still count.
		return earlier != null && later != null && later.getTime() - earlier.getTime() <= 60000L;
	}

	/**
	 * An AP hands the current schedule call (its body and token) to the master's DWSys schedule
	 * service.
	 *
	 * @return the "response" of the master's answer
	 */
	public static Object redirectDwsysAsAp(String methodName) throws Exception {
		// A trailing slash on the master URL is dropped so the path does not get a double slash.
		String url = StringUtils.removeEnd(properties().getMasterUrl(), "/") + DWSYS_SCHEDULE_SERVICE_PATH + methodName;
		Map<String, Object> answer = post(url, currentRequestBody());
		// An answer without "response" is returned whole.
		return answer.containsKey("response") ? answer.get("response") : answer;
	}

	/**
	 * A master fans the current schedule call out to every online worker.
	 *
	 * @return worker key to the worker's whole answer; a worker that failed answers its error
	 *         under "response"
	 */
	public static Map<String, Map> redirectDwsysAsHigherMaster(String methodName) throws Exception {
		String body = currentRequestBody();
		Map<Object, Object> workers;
		synchronized (onlineWorkers) {
			// The copy is taken under the lock, so the calls below run without holding it, and
			// workers joining or leaving do not disturb the loop.
			workers = new LinkedHashMap<>(onlineWorkers);
		}
		Map<String, Map> answers = new LinkedHashMap<>();
		for (Map.Entry<Object, Object> worker : workers.entrySet()) {
			try {
				answers.put(String.valueOf(worker.getKey()), post(workerUrl(worker.getValue()) + DWSYS_SCHEDULE_SERVICE_PATH + methodName, body));
			} catch (Exception e) {
				// One worker's failure is recorded under its key, and the remaining workers are
				// still called.
				answers.put(String.valueOf(worker.getKey()), Collections.singletonMap("response", ExceptionUtils.getRootCauseMessage(e)));
			}
		}
		return answers;
	}

	/**
	 * A master sends a schedule's rows to one worker, which adds it again.
	 *
	 * @return the worker's answer
	 */
	public static Object recoverWorkerData(String workerId, String body) throws Exception {
		// Accepts either a worker's name or its full key.
		String key = workerId.startsWith(WORKER_KEY_PREFIX) ? workerId : WORKER_KEY_PREFIX + workerId;
		Object address = onlineWorkers.get(key);
		if (address == null) {
			throw new IllegalStateException("worker " + workerId + " is not online");
		}
		return post(workerUrl(address) + DWSYS_SCHEDULE_SERVICE_PATH + "recoverWorkerData", body);
	}

	/**
	 * A worker's address is stored as "http://host:port" or "name::host:port".
	 */
	static String workerUrl(Object address) {
		String url = String.valueOf(address);
		if (url.contains("::")) {
			// Keeps only what follows the last "::", so "name::host:8080" gives "host:8080".
			url = url.substring(url.lastIndexOf("::") + 2);
		}
		return url.startsWith("http") ? StringUtils.removeEnd(url, "/") : "http://" + url;
	}

	private static String currentRequestBody() {
		ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider) SpringContextUtils.getBean("scheduleRequestContextProvider");
		String body = requestContextProvider.getRequestBody();
		// A missing body is sent as an empty JSON object.
		return body == null ? "{}" : body;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> post(String url, String body) throws Exception {
		ScheduleRequestContextProvider requestContextProvider = (ScheduleRequestContextProvider) SpringContextUtils.getBean("scheduleRequestContextProvider");
		ScheduleServiceProvider serviceProvider = (ScheduleServiceProvider) SpringContextUtils.getBean("scheduleServiceProvider");
		Map<String, String> header = new HashMap<>();
		// Forwarded calls carry an inner token built from the current profile.
		requestContextProvider.addInnerToken(header, requestContextProvider.getProfile());
		header.put("Content-Type", "application/json;charset=UTF-8");
		HttpResponseModel responseModel = serviceProvider.outerInvoke(body, header, url);
		// Any status other than 200 throws, with the response body in the message.
		if (responseModel.getHttpStatusCode() != HttpURLConnection.HTTP_OK) {
			throw new IllegalStateException(url + " answered " + responseModel.getHttpStatusCode() + ": " + responseModel.getResponseBody());
		}
		Map<String, Object> answer = gson.fromJson(responseModel.getResponseBody(), Map.class);
		// An empty body parses to null and becomes an empty map, so callers never get null.
		return answer == null ? new HashMap<>() : answer;
	}
}
