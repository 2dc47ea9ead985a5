package com.obmetra.common;

import java.text.DateFormat;
import java.util.Date;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String dateTimeToString(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
	}

	public static String getValueBetween(String s, String start, String end) {
		int iStart = s.indexOf(start);
		if (iStart < 0) {
			return null;
		}
		iStart += start.length();
		int iEnd = (end == null) ? -1 : s.indexOf(end, iStart);
		return (iEnd < 0) ? s.substring(iStart) : s.substring(iStart, iEnd);
	}
}
