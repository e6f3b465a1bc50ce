/*
 * Parses RRULE text into a RecurrenceRule and computes fire times from it for the trigger classes.
 * The parser fills a rule's fields and rejects unsupported part combinations. getFireTimeAfter
 * walks periods of the rule's frequency from the start, takes each period's dates in order from
 * occurrences, and checks them against COUNT and UNTIL. getFinalFireTime calls getFireTimeAfter
 * repeatedly until it returns null. periodStart aligns times to period boundaries so that whole
 * periods can be skipped.
 */
package org.quartz;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Recurrence rules (RFC 5545 RRULE) for Quartz triggers: parsing and the fire times they give
 * from a start (DTSTART, whose time of day the occurrences keep).
 * Supported: FREQ=MINUTELY|HOURLY|DAILY|WEEKLY|MONTHLY, INTERVAL, COUNT, UNTIL, WKST=MO, BYDAY
 * (weekdays for WEEKLY; weekdays, optionally with an ordinal such as 1MO or -1FR, for MONTHLY) and
 * BYMONTHDAY (1..31 or -31..-1, for MONTHLY). An INTERVAL of 0 counts as 1.
 */
public final class RecurrenceRuleUtils {

	/**
	 * Bounds one search: after this many periods without an answer, getFireTimeAfter returns null.
	 */
	private static final int MAX_PERIODS = 100000;

	private RecurrenceRuleUtils() {
	}

	/**
	 * A parsed rule.
	 */
	public static final class RecurrenceRule implements java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final String expression;
		private ChronoUnit frequency;
		private int interval = 1;
		private Integer count;
		private Date until;
		/**
		 * Each entry is {ISO weekday, 1 for Monday up to 7 for Sunday, ordinal}. An ordinal of 0
		 * means every such weekday in the period, 2 means the second and -1 the last.
		 */
		private final List<int[]> byDay = new ArrayList<>();
		private final List<Integer> byMonthDay = new ArrayList<>();

		private RecurrenceRule(String expression) {
			this.expression = expression;
		}

		public String getExpression() {
			return expression;
		}

		public Integer getCount() {
			return count;
		}

		@Override
		public String toString() {
			return expression;
		}
	}

	/**
	 * @throws IllegalArgumentException for a rule part, value or combination not supported
	 */
	public static RecurrenceRule parseRecurrenceRuleExpression(String expression) {
		if (expression == null || expression.trim().isEmpty()) {
			throw new IllegalArgumentException("empty recurrence rule");
		}
		String text = expression.trim();
		// The RRULE: prefix is optional and matched case-insensitively; the stored expression
		// keeps it.
		if (text.toUpperCase(Locale.ROOT).startsWith("RRULE:")) {
			text = text.substring("RRULE:".length());
		}
		RecurrenceRule rule = new RecurrenceRule(expression.trim());
		for (String part : text.split(";")) {
			if (part.trim().isEmpty()) {
				continue;
			}
			String[] nameValue = part.split("=", 2);
			if (nameValue.length != 2) {
				throw new IllegalArgumentException("bad recurrence rule part: " + part);
			}
			String name = nameValue[0].trim().toUpperCase(Locale.ROOT);
			String value = nameValue[1].trim().toUpperCase(Locale.ROOT);
			switch (name) {
			case "FREQ":
				rule.frequency = frequency(value);
				break;
			case "INTERVAL":
				// Values below 1, such as 0 or -3, become 1.
				rule.interval = Math.max(1, Integer.parseInt(value));
				break;
			case "COUNT":
				rule.count = Integer.parseInt(value);
				break;
			case "UNTIL":
				rule.until = until(value);
				break;
			case "WKST":
				if (!"MO".equals(value)) {
					throw new IllegalArgumentException("only WKST=MO is supported: " + part);
				}
				break;
			case "BYDAY":
				for (String day : value.split(",")) {
					// The last two characters name the weekday and the rest is the ordinal: 1MO
					// gives {1, 1}, -1FR gives {5, -1}, +2TU gives {2, 2} and WE gives {3, 0}.
					String weekday = day.substring(day.length() - 2);
					String ordinal = day.substring(0, day.length() - 2);
					rule.byDay.add(new int[] { weekday(weekday).getValue(), ordinal.isEmpty() ? 0 : Integer.parseInt(ordinal.replace("+", "")) });
				}
				break;
			case "BYMONTHDAY":
				for (String day : value.split(",")) {
					int monthDay = Integer.parseInt(day);
					if (monthDay == 0 || monthDay < -31 || monthDay > 31) {
						throw new IllegalArgumentException("bad BYMONTHDAY: " + day);
					}
					rule.byMonthDay.add(monthDay);
				}
				break;
			default:
				throw new IllegalArgumentException("unsupported recurrence rule part: " + part);
			}
		}
		if (rule.frequency == null) {
			throw new IllegalArgumentException("recurrence rule without FREQ: " + expression);
		}
		boolean monthly = rule.frequency == ChronoUnit.MONTHS;
		// By operator precedence this reads: BYMONTHDAY needs MONTHLY, and BYDAY needs MONTHLY or
		// WEEKLY.
		if (!rule.byMonthDay.isEmpty() && !monthly || !rule.byDay.isEmpty() && !monthly && rule.frequency != ChronoUnit.WEEKS) {
			throw new IllegalArgumentException("unsupported BYDAY/BYMONTHDAY for this FREQ: " + expression);
		}
		if (!monthly && rule.byDay.stream().anyMatch(day -> day[1] != 0)) {
			throw new IllegalArgumentException("an ordinal weekday needs FREQ=MONTHLY: " + expression);
		}
		return rule;
	}

	/**
	 * @return the first occurrence of the rule from the start that is later than afterTime, or
	 *         null when the rule (COUNT, UNTIL) has ended
	 */
	public static Date getFireTimeAfter(RecurrenceRule rule, Date startTime, Date afterTime, ZoneId zone) {
		ZonedDateTime start = startTime.toInstant().atZone(zone);
		long after = afterTime == null ? System.currentTimeMillis() : afterTime.getTime();
		int firstPeriod = 0;
		// Periods are skipped only when there is no COUNT, because COUNT must count every
		// occurrence from the start. Example: a DAILY rule starts on day 1 at 10:00 and afterTime
		// is day 5 at 09:00. Four whole days lie between the period starts, and 4 / 1 - 1 = 3, so
		// the walk begins at day 4 10:00. That time is not after afterTime, so the result is day 5
		// 10:00; the minus one starts the walk one period early as a margin.
		if (rule.count == null && after > startTime.getTime()) {
			ZonedDateTime afterZoned = new Date(after).toInstant().atZone(zone);
			long periods = rule.frequency.between(periodStart(rule, start), periodStart(rule, afterZoned));
			firstPeriod = (int) Math.max(0, Math.min(Integer.MAX_VALUE, periods / rule.interval - 1));
		}
		int seen = 0;
		for (int period = firstPeriod; period < firstPeriod + MAX_PERIODS; period++) {
			for (ZonedDateTime occurrence : occurrences(rule, start, period)) {
				// Occurrences earlier than the start are neither fired nor counted, such as a
				// BYDAY Monday in the start's own week when the start is a Wednesday.
				if (occurrence.isBefore(start)) {
					continue;
				}
				seen++;
				// With COUNT=3 the fourth occurrence ends the rule; an occurrence after UNTIL ends
				// it too, so the result is null rather than a later time.
				if (rule.count != null && seen > rule.count || rule.until != null && occurrence.toInstant().toEpochMilli() > rule.until.getTime()) {
					return null;
				}
				if (occurrence.toInstant().toEpochMilli() > after) {
					return Date.from(occurrence.toInstant());
				}
			}
		}
		return null;
	}

	/**
	 * @return the last occurrence of a rule bounded by COUNT; null for any other rule
	 */
	public static Date getFinalFireTime(RecurrenceRule rule, Date startTime, ZoneId zone) {
		if (rule.count == null) {
			return null;
		}
		Date last = null;
		// Starting one millisecond before the start lets the start itself be the first occurrence.
		// The loop ends because COUNT makes getFireTimeAfter return null after that many
		// occurrences.
		Date next = getFireTimeAfter(rule, startTime, new Date(startTime.getTime() - 1), zone);
		while (next != null) {
			last = next;
			next = getFireTimeAfter(rule, startTime, next, zone);
		}
		return last;
	}

	private static ZonedDateTime periodStart(RecurrenceRule rule, ZonedDateTime time) {
		switch (rule.frequency) {
		case WEEKS:
			return time.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		case MONTHS:
			return time.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
		default:
			return time.truncatedTo(rule.frequency);
		}
	}

	/**
	 * The occurrences, in order, of the period-th interval from the start.
	 */
	private static List<ZonedDateTime> occurrences(RecurrenceRule rule, ZonedDateTime start, int period) {
		// Computed as a long so that a large period times interval cannot overflow an int.
		long steps = (long) period * rule.interval;
		if (rule.frequency != ChronoUnit.WEEKS && rule.frequency != ChronoUnit.MONTHS) {
			return Collections.singletonList(start.plus(steps, rule.frequency));
		}
		List<LocalDate> days = new ArrayList<>();
		if (rule.frequency == ChronoUnit.WEEKS) {
			LocalDate monday = start.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(steps);
			if (rule.byDay.isEmpty()) {
				// Without BYDAY, a weekly rule repeats on the start's weekday.
				days.add(monday.with(TemporalAdjusters.nextOrSame(start.getDayOfWeek())));
			}
			for (int[] day : rule.byDay) {
				days.add(monday.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(day[0]))));
			}
		} else {
			LocalDate first = start.toLocalDate().withDayOfMonth(1).plusMonths(steps);
			int length = first.lengthOfMonth();
			// Without BYDAY or BYMONTHDAY, the start's day of month is kept and months too short
			// for it are skipped: a start on the 31st fires in January and March but not in
			// February or April.
			if (rule.byDay.isEmpty() && rule.byMonthDay.isEmpty() && start.getDayOfMonth() <= length) {
				days.add(first.withDayOfMonth(start.getDayOfMonth()));
			}
			for (int monthDay : rule.byMonthDay) {
				// Negative days count back from the month's end: -1 gives 30 in April, while -31
				// in a 30-day month gives 0 and is dropped.
				int dayOfMonth = monthDay > 0 ? monthDay : length + monthDay + 1;
				if (dayOfMonth >= 1 && dayOfMonth <= length) {
					days.add(first.withDayOfMonth(dayOfMonth));
				}
			}
			for (int[] day : rule.byDay) {
				DayOfWeek weekday = DayOfWeek.of(day[0]);
				if (day[1] == 0) {
					for (LocalDate d = first.with(TemporalAdjusters.nextOrSame(weekday)); d.getMonth() == first.getMonth(); d = d.plusWeeks(1)) {
						days.add(d);
					}
				} else {
					// A positive ordinal past the month's last match, such as 5MO in a month with
					// four Mondays, lands in the next month and is dropped below. A negative
					// ordinal steps back from the last match, so -2FR is one week before the last
					// Friday.
					LocalDate d = day[1] > 0 ? first.with(TemporalAdjusters.dayOfWeekInMonth(day[1], weekday))
							: first.with(TemporalAdjusters.lastInMonth(weekday)).plusWeeks(day[1] + 1);
					if (d.getMonth() == first.getMonth()) {
						days.add(d);
					}
				}
			}
		}
		List<ZonedDateTime> result = new ArrayList<>();
		// Duplicates from overlapping BYDAY and BYMONTHDAY entries are removed and the days
		// sorted; each day gets the start's local time in the start's zone.
		days.stream().distinct().sorted().forEach(day -> result.add(ZonedDateTime.of(day, start.toLocalTime(), start.getZone())));
		return result;
	}

	private static ChronoUnit frequency(String value) {
		switch (value) {
		case "MINUTELY":
			return ChronoUnit.MINUTES;
		case "HOURLY":
			return ChronoUnit.HOURS;
		case "DAILY":
			return ChronoUnit.DAYS;
		case "WEEKLY":
			return ChronoUnit.WEEKS;
		case "MONTHLY":
			return ChronoUnit.MONTHS;
		default:
			throw new IllegalArgumentException("unsupported FREQ: " + value);
		}
	}

	private static DayOfWeek weekday(String value) {
		switch (value) {
		case "MO":
			return DayOfWeek.MONDAY;
		case "TU":
			return DayOfWeek.TUESDAY;
		case "WE":
			return DayOfWeek.WEDNESDAY;
		case "TH":
			return DayOfWeek.THURSDAY;
		case "FR":
			return DayOfWeek.FRIDAY;
		case "SA":
			return DayOfWeek.SATURDAY;
		case "SU":
			return DayOfWeek.SUNDAY;
		default:
			throw new IllegalArgumentException("bad weekday: " + value);
		}
	}

	/**
	 * UNTIL as a date (yyyyMMdd, the whole day), a local date-time (yyyyMMddTHHmmss) or UTC
	 * (yyyyMMddTHHmmssZ).
	 */
	private static Date until(String value) {
		if (value.length() == 8) {
			// A date-only UNTIL includes the whole day, up to 23:59:59 in the JVM's default zone;
			// a date-time without Z also uses that zone.
			LocalDateTime endOfDay = LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).atTime(23, 59, 59);
			return Date.from(endOfDay.atZone(ZoneId.systemDefault()).toInstant());
		}
		boolean utc = value.endsWith("Z");
		LocalDateTime time = LocalDateTime.parse(utc ? value.substring(0, value.length() - 1) : value,
				DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
		return Date.from(time.atZone(utc ? ZoneId.of("UTC") : ZoneId.systemDefault()).toInstant());
	}
}
