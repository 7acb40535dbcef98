/*
 * Checks an 18-character ID number in order: length, characters, region code, birth date, then
 * check character. It returns a two-character code for the first rule that fails.
 */
package com.evdatra.canes.worker.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 身份证号码校验（18位）
 */
@SuppressLint("SimpleDateFormat")
public class IDCardUtil {

	//大陆省级行政区代码
	private static final List<String> PROVINCES = Arrays.asList("11", "12", "13", "14", "15", "21", "22", "23",
			"31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52",
			"53", "54", "61", "62", "63", "64", "65");

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

	private static final String CHECK_CHARS = "10X98765432";

	/**
	 * 校验身份证号码
	 * @param idCard 身份证号码，校验位为大写X
	 * @return "00" 有效；"01" 长度不对；"02" 含非法字符；"03" 省份代码不对；"04" 出生日期不对；"05" 校验位不对
	 * @throws ParseException 出生日期无法解析
	 */
	public static String validateIDCardV(String idCard) throws ParseException {
		// A null idCard throws NullPointerException here.
		if (idCard.length() != 18) {
			return "01";
		}
		// A lowercase x as the last character fails here with "02".
		if (!idCard.substring(0, 17).matches("\\d{17}") || !idCard.substring(17).matches("[0-9X]")) {
			return "02";
		}
		// The first two digits must be one of the codes in PROVINCES.
		if (!PROVINCES.contains(idCard.substring(0, 2))) {
			return "03";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// With strict parsing, an impossible date such as a 30th of February throws ParseException
		// instead of returning "04".
		format.setLenient(false);
		// Characters 6 to 13 hold the birth date as yyyyMMdd.
		Date birthday = format.parse(idCard.substring(6, 14));
		// Dates after now or before 1900-01-01 return "04".
		if (birthday.after(new Date()) || birthday.before(format.parse("19000101"))) {
			return "04";
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
		}
		// The weighted sum of the first 17 digits, taken modulo 11, indexes CHECK_CHARS. Example:
		// a remainder of 0 requires '1', and a remainder of 2 requires 'X'.
		if (CHECK_CHARS.charAt(sum % 11) != idCard.charAt(17)) {
			return "05";
		}
		return "00";
	}
}
