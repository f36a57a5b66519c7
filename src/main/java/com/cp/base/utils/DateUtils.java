/*
 * Reads the current hour, weekday, day, month and year from the default Calendar, builds
 * chart-axis label lists that step back from now, computes start and end instants for four time
 * windows, and converts between milliseconds and several text patterns. Each getCurrent call reads
 * the clock on its own, so separate calls can straddle a boundary. The slot builders and
 * getBeginTime use getMonthDays to step back across a month boundary, and the mode constants
 * choose both the window and the display pattern.
 */
package com.cp.base.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 时间格式化
 * 
 */
public class DateUtils {

	/**
	 * Modes for getBeginTime and getTimeStr: HOUR_MODE reaches back 23 hours, WEEK_MODE 7 days,
	 * DAY_MODE 30 days and MONTH_MODE 12 months.
	 */
	public static final int HOUR_MODE = 1;
	public static final int WEEK_MODE = 2;
	public static final int DAY_MODE = 3;
	public static final int MONTH_MODE = 4;

	// 获得当前的小时
	public static int getCurrentHour() {
		Date date = new Date(System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	public static String getLastDate() {
		SimpleDateFormat time = new SimpleDateFormat("yy.MM.dd HH");
		Date date = new Date(System.currentTimeMillis());
		String ctime = time.format(date);
		return ctime;
	}
	
	// 用于表示slot显示，每两小时一个点
	public static List<String> getDaySlot() {
		// Returns 13 labels, with the current hour first and last and eleven earlier hours two
		// apart between them; at hour 5 the list is 5, 7, 9, ..., 23, 1, 3, 5.
		List<String> slot = new ArrayList<String>();
		int temp = getCurrentHour();
		slot.add(temp + "");
		for (int i = 11; i > 0; i--) {
			int hour = temp - 2 * i;
			if (hour >= 0) {
				slot.add(hour + "");
			} else {
				slot.add(hour + 24 + "");
			}
		}
		slot.add(temp + "");
		return slot;
	}

	// 用于表示slot显示，每天一个点
	public static List<String> getWeekSlot() {
		// Returns 8 names, with today first and last; for Tuesday (value 3) the inner values 4..7
		// then 1, 2 give Wednesday through Monday, because 7 is added to values of 0 or below.
		List<String> slot = new ArrayList<String>();
		int temp = getCurrentWeek();
		slot.add(getCurrentWeekString(temp));
		for (int i = 6; i > 0; i--) {
			int w = temp - i;
			if (w > 0) {
				slot.add(getCurrentWeekString(w));
			} else {
				slot.add(getCurrentWeekString(w + 7));
			}
		}
		slot.add(getCurrentWeekString(temp));
		return slot;
	}

	// 获取最近一个月对应的slot，每天一个点
	public static List<String> getMonthSlot() {
		// Returns 32 day numbers: today, the 30 days before it oldest first, then today again.
		List<String> slot = new ArrayList<String>();
		int tempM = getCurrentMonth();
		int tempY = getCurrentYear();
		int temp = getCurrentDay();
		slot.add(temp + "");
		for (int i = 30; i > 0; i--) {
			int day = temp - i;
			if (day > 0) {
				slot.add(day + "");
			} else {
				// 日期落在上个月
				int month = tempM - 1;
				int year = tempY;
				if (month == 0) {
					month = 12;
					year = tempY - 1;
				}
				day = day + getMonthDays(year, month);
				slot.add(day + "");
			}
		}
		slot.add(temp + "");
		return slot;
	}

	// 获取最近一年对应的slot，每月一个点
	public static List<String> getYearSlot() {
		// Returns 13 month numbers in 1..12, with the current month first and last; in March the
		// inner values are 4..12, 1, 2.
		List<String> slot = new ArrayList<String>();
		int temp = getCurrentMonth();
		slot.add(temp + "");
		for (int i = 11; i > 0; i--) {
			int month = temp - i;
			if (month > 0) {
				slot.add(month + "");
			} else {
				slot.add(month + 12 + "");
			}
		}
		slot.add(temp + "");
		return slot;
	}

	// 当前星期
	public static int getCurrentWeek() {
		Date date = new Date(System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	// 获得当前的日期
	public static int getCurrentDay() {
		Date date = new Date(System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	// 获得当前的月份
	public static int getCurrentMonth() {
		Date date = new Date(System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Calendar.MONTH is zero-based, so January becomes 1.
		return cal.get(Calendar.MONTH) + 1;
	}

	// 将数字的星期转换为中文
	public static String getCurrentWeekString(int week) {
		// Values outside Calendar.SUNDAY (1) to SATURDAY (7) give an empty string.
		String w = "";
		switch (week) {
		case Calendar.SUNDAY:
			w = "周日";
			break;
		case Calendar.MONDAY:
			w = "周一";
			break;
		case Calendar.TUESDAY:
			w = "周二";
			break;
		case Calendar.WEDNESDAY:
			w = "周三";
			break;
		case Calendar.THURSDAY:
			w = "周四";
			break;
		case Calendar.FRIDAY:
			w = "周五";
			break;
		case Calendar.SATURDAY:
			w = "周六";
			break;
		default:
			break;
		}
		return w;
	}

	// 获得当前的年份
	public static int getCurrentYear() {
		Date date = new Date(System.currentTimeMillis());
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal.get(Calendar.YEAR);
	}

	// 判断闰年
	public static boolean isLeapYear(int year) {
		return ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0));
	}

	// 获得每个月有多少天
	public static int getMonthDays(int year, int month) {
		// month is 1-based; values outside 1..12 give 0.
		int days = 0;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;
		case 2:
			if (isLeapYear(year)) {
				days = 29;
			} else {
				days = 28;
			}
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			days = 30;
			break;
		default:
			break;
		}
		return days;
	}

	/**
	 * 得到起始的毫秒数 对于不同的模式，返回值对应的含义如下：
	 * 1:表示当前时间减去24(这个应该根据具体的时间段来调整)，也就是24h,毫秒数
	 * 2:表示当前时间减去7天的毫秒数 3:表示当前时间减去30天的毫秒数 4:表示当前时间减去12个月的毫秒数
	 * 
	 * @param mode
	 * @return
	 */
	public static long getBeginTime(int mode) {
		// The chosen field is shifted, then hour, day and month are normalised in that order; in
		// DAY_MODE on the 10th of March in a common year, 10 - 30 = -20 borrows February's 28 days
		// to give the 8th.
		int hour = getCurrentHour();
		int day = getCurrentDay();
		int month = getCurrentMonth();
		int year = getCurrentYear();
		switch (mode) {
		case HOUR_MODE:
			hour = hour - 23;
			break;
		case WEEK_MODE:
			day = day - 7;
			break;
		case DAY_MODE:
			day = day - 30;
			break;
		case MONTH_MODE:
			month = month - 12;
			break;
		default:
			break;
		}
		if(hour < 0){
			hour += 23;
			--day;
		}
		if (day <= 0) {
			month--;
			if (month == 0) {
				month = 12;
				year--;
			}
			day += getMonthDays(year, month);
		}
		// Only MONTH_MODE reaches this with month at or below 0, which wraps to the same month one
		// year earlier.
		if (month <= 0) {
			month += 12;
			year--;
		}

		Calendar calendar = Calendar.getInstance();
		// getInstance holds the current instant and set() changes only the given fields, so
		// seconds, milliseconds and, outside mode 1, the hour and minute stay those of now.
		if (mode == 1) {
			calendar.set(year, month - 1, day, hour, 0);
		} else {
			calendar.set(year, month - 1, day);
		}
		return calendar.getTimeInMillis();
	}
	/**
	 * 将long类型的数字转换为规范的显示形式
	 * @param mode
	 * @param time
	 * @return
	 */
	public static String getTimeStr(int mode, long time) {
		SimpleDateFormat format = null;
		String res = "";
		// DAY_MODE and MONTH_MODE share a pattern; any other mode returns an empty string.
		switch (mode) {
		case DAY_MODE:
			format = new SimpleDateFormat("yyyy.MM.dd");
			break;
		case HOUR_MODE:
			format = new SimpleDateFormat("MM.dd HH:mm");
			break;
		case WEEK_MODE:
			format = new SimpleDateFormat("MM.dd");
			break;
		case MONTH_MODE:
			format = new SimpleDateFormat("yyyy.MM.dd");
			break;
		default:
			break;
		}
		if (format != null) {
			res = format.format(new Date(time));
		}
		return res;
	}

	// 获得结束的毫秒数，就是当前的日期
	public static Long getEndTime(int mode) {
		int hour = getCurrentHour();
		int day = getCurrentDay();
		int month = getCurrentMonth();
		int year = getCurrentYear();

		Calendar calendar = Calendar.getInstance();
		// Mode 1 ends at the start of the current hour; other modes keep the current time of day,
		// so the end is now.
		if (mode == 1) {
			calendar.set(year, month - 1, day, hour, 0);
		} else {
			calendar.set(year, month - 1, day);
		}
		return calendar.getTimeInMillis();
	}

	// 将服务器返回的last chat time转换为long类型
	public static long getLastChatTime(String s) {
		// Empty, null or unparsable input returns 0, which the formatting methods below then
		// render as the epoch in the device time zone.
		long temp = 0;
		if (!TextUtils.isEmpty(s)) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				temp = format.parse(s).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	public static String getLastDate(long l) {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(l);
		String ctime = time.format(date);
		return ctime;
	}
	/**
	 * 网络数据格式为2015-09-28 14:45:22，需要转换为与手机一致的日志，用于从今天开始显示
	 * @param time
	 * @return
	 */
	public static String getDateString(String time) {
		long temp = getLastChatTime(time);
		SimpleDateFormat time1 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		Date date = new Date(temp);
		String ctime = time1.format(date);
		return ctime;
	}

	public static String getCreateDateString(String time) {
		long temp = getLastChatTime(time);
		SimpleDateFormat time1 = new SimpleDateFormat("yyyy.MM.dd");
		Date date = new Date(temp);
		String ctime = time1.format(date);
		return ctime;
	}
	
	public static String getCreateDateString(long temp) {
		SimpleDateFormat time1 = new SimpleDateFormat("yyyy.MM.dd");
		Date date = new Date(temp);
		String ctime = time1.format(date);
		return ctime;
	}
	
	public static String getYesterDay(){
		Calendar cal = Calendar.getInstance();
	    
	    // Calendar.add rolls across month and year boundaries, so on the first of a month this
	    // gives the last day of the previous one.
	    cal.add(Calendar.DATE, -1);
	    String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	    return yesterday;
	}
	public static String getCreate(String s) {
		long temp = getLastChatTime(s);
		SimpleDateFormat time = new SimpleDateFormat("yyyy.MM.dd");
		Date date = new Date(temp);
		String ctime = time.format(date);
		return ctime;
	}
}
