/*
 * Formats a date with a given pattern in the default locale.
 */
package com.evdatra.canes.worker.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 */
@SuppressLint("SimpleDateFormat")
public class DateUtil {

	public static String getDate(Date date, String pattern) {
		// A new formatter on each call avoids sharing one SimpleDateFormat between threads.
		return new SimpleDateFormat(pattern).format(date);
	}
}
