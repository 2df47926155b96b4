/*
 * Static conversions between strings, numbers and dates for display and parsing; parse failures
 * give 0 or null, and a null date formats as an empty string.
 */
package com.tornevel.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 字符串、日期、数字转换工具
 * 
 * @packname com.tornevel.utils
 * @filename StringUtils.java
 */
public class StringUtils {

	public static final String DATE_PATTERN = "yyyy-MM-dd";

	public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static boolean isNull(String str) {
		// Text made only of whitespace also counts as empty.
		return str == null || str.trim().length() == 0;
	}

	public static String null2Str(String str) {
		return str == null ? "" : str;
	}

	public static int str2Int(String str) {
		try {
			// Null, blank or non-numeric text, and values outside the int range, all give 0.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String int2Str(int value) {
		return String.valueOf(value);
	}

	/**
	 * @param showZero 为false时0显示为空
	 */
	public static String int2Str(int value, boolean showZero) {
		return value == 0 && !showZero ? "" : String.valueOf(value);
	}

	public static BigDecimal doubleRound(double value, int scale) {
		// Going through Double.toString rounds the decimal as printed: 2.675 becomes 2.68 with
		// HALF_UP, whereas new BigDecimal(2.675) would hold 2.67499… and round to 2.67.
		return new BigDecimal(Double.toString(value)).setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public static String double2Str(double value, int scale) {
		return doubleRound(value, scale).toPlainString();
	}

	public static String date2Str(Date date) {
		return date2Str(date, DATE_PATTERN);
	}

	public static String datetime2Str(Date date) {
		return date2Str(date, DATETIME_PATTERN);
	}

	public static String date2Str(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}

	public static Date str2Date(String str) {
		return str2Date(str, DATE_PATTERN);
	}

	public static Date str2Date(String str, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 日期加减
	 */
	public static Date modifyDate(Date date, int years, int months, int days, int hours,
			int minutes, int seconds) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Units are added largest first, so a month added to the 31st is clamped to the last day
		// of a shorter month before the days are added.
		c.add(Calendar.YEAR, years);
		c.add(Calendar.MONTH, months);
		c.add(Calendar.DATE, days);
		c.add(Calendar.HOUR_OF_DAY, hours);
		c.add(Calendar.MINUTE, minutes);
		c.add(Calendar.SECOND, seconds);
		return c.getTime();
	}

	/**
	 * 两个日期跨越的月份数（含首尾月）
	 */
	public static int getMonths(Date begin, Date end) {
		Calendar b = Calendar.getInstance();
		b.setTime(begin);
		Calendar e = Calendar.getInstance();
		e.setTime(end);
		// Example: beginning in November and ending in February of the next year gives 1*12 + 1 -
		// 10 + 1 = 4, counting both end months; days are ignored.
		return (e.get(Calendar.YEAR) - b.get(Calendar.YEAR)) * 12
				+ e.get(Calendar.MONTH) - b.get(Calendar.MONTH) + 1;
	}

	/**
	 * LAST_MONTHN_LAST_DATE：上月最后一天
	 */
	public static Date getDateByDefine(String define) {
		if ("LAST_MONTHN_LAST_DATE".equals(define)) {
			Calendar c = Calendar.getInstance();
			// Moving to day 1 and then back one day gives the last day of the previous month at
			// the current time of day; any other define gives null.
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.DATE, -1);
			return c.getTime();
		}
		return null;
	}
}
