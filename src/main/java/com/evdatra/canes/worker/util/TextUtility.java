/*
 * Converts dates between java.util.Date, eight-digit yyyyMMdd ints and strings through one set of
 * static SimpleDateFormat instances that every caller shares, and holds a few text helpers:
 * phone-number matching, percent formatting, stripping one query parameter from a URL, and a blank
 * check. The int form is what ties the date methods together. dateToInt produces it, intToCalender
 * and getMondayToInt read it back by digit position, and getMondayToInt returns its result through
 * dateToInt again.
 */
package com.evdatra.canes.worker.util;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtility {
	
	@SuppressLint("SimpleDateFormat") 
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	@SuppressLint("SimpleDateFormat") 
	private static SimpleDateFormat sdf_1 = new SimpleDateFormat("yyyyMM");
	@SuppressLint("SimpleDateFormat") 
	private static SimpleDateFormat sdf_2 = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat") 
	private static SimpleDateFormat sdf_3 = new SimpleDateFormat("HH:mm");
	@SuppressLint("SimpleDateFormat") 
	private static SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat") 
	private static SimpleDateFormat ymdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * The yyyyMMdd string is parsed as an int, so a later day always gives a larger number.
	 */
	public static int dateToInt(java.util.Date date){
	    String ys = sdf.format(date);
	    return Integer.parseInt(ys);
	}
	public static int dateToIntByYearMonth(java.util.Date date){
	    String ys = sdf_1.format(date);
	    return Integer.parseInt(ys);
	}
	public static String dateToString(java.util.Date date){
	    return sdf_2.format(date);
	}
	public static String dateToHM(java.util.Date date){
	    return sdf_3.format(date);
	}
	/**
	 * Expects at least eight digits in yyyyMMdd order. Calendar months are zero-based, hence
	 * month-1. The hour, minute and second keep the current time of day from Calendar.getInstance.
	 */
	public static Calendar intToCalender(int idate){
		String ds = Integer.toString(idate);
		int year = Integer.parseInt(ds.substring(0, 4));
		int month = Integer.parseInt(ds.substring(4, 6));
		int date = Integer.parseInt(ds.substring(6, 8));
		Calendar cldr	= Calendar.getInstance();
		cldr.set(year, month-1, date);
		return cldr;
	}
	/**
	 * 传入日期型数据(int),返回当周的周一的日期(int)
	 * @param idate
	 * @return 
	 */
	public static int getMondayToInt(int idate){
		String ds = Integer.toString(idate);
		int year = Integer.parseInt(ds.substring(0, 4));
		int month = Integer.parseInt(ds.substring(4, 6));
		int date = Integer.parseInt(ds.substring(6, 8));
		Calendar cldr	= Calendar.getInstance();
		cldr.set(year, month-1, date);
		// Settles the other fields on that date first, or the week below would be today's.
		cldr.getTime();
		// Moves to the Monday of the same week, the week taken to start on Monday in any locale.
		cldr.setFirstDayOfWeek(Calendar.MONDAY);
		cldr.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return dateToInt(cldr.getTime());
	}
	/**
	 * Returns null when the text does not parse; the ParseException is only printed.
	 */
	public static Date strToDateYMD(String strDate) { 
	    Date strtodate = null;
		try {
			strtodate = ymd.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    return strtodate;
	}
	public static Date strToDateYMDHMS(String strDate) { 
	    Date strtodate = null;
		try {
			strtodate = ymdhms.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    return strtodate;
	}
	public static String dateToStrYMD(java.util.Date date) {
	   return ymd.format(date);
	}
	public static String dateToStrYMDHMS(java.util.Date date) {
		   return ymdhms.format(date);
		}
 	/**
 	 * Matches exactly eleven digits that begin with 13, 15 or 18. A null input throws rather than
 	 * returning false.
 	 */
 	public static boolean isMobilePhone(String input){
  	   Pattern p = Pattern.compile("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");
  	   Matcher m = p.matcher(input);
  	   return m.matches();
  	}
	/**
	 * The "0%" pattern multiplies by 100 and rounds to a whole number, so 0.456 becomes "46%".
	 */
	public static String PrecentToString(double level) {
		DecimalFormat df = new DecimalFormat("0%");
	    return  df.format(level);
	}
	/**
	 * Inserts dashes after the fourth and sixth characters; the input needs at least eight
	 * characters.
	 */
	public static String getYMDDateString(String dateString) {
		String tDateString =dateString.substring(0, 4)+'-'+dateString.substring(4, 6)+'-'+dateString.substring(6, 8);
		return tDateString;
	}
	/**
	 * 过滤url中的token，防止验证错误
	 * @param url
	 * @return
	 */
	public static String filterUrlToken(String url){
		// The pattern includes the leading '&', so a token that is the first parameter after '?'
		// is not matched and the URL comes back unchanged.
		String token = "&token=";
		return filterUrl(url, token);
		
	
	}
	/**
	 * 过滤url中的e，防止验证超时错误
	 * @param url
	 * @return
	 */
	public static String filterUrlE(String url){
		String token = "&e=";
		return filterUrl(url, token);
	
	
	}
	public static String filterUrl(String url,String pattern){
		// Removes the first match plus everything up to the next '&'; for "a=1&token=x&b=2" with
		// "&token=" the result is "a=1&b=2".
		int tokenIndex =url.indexOf(pattern) ;
		if(tokenIndex!=-1){
			int endToken = url.length();
			// Scanning starts after the matched pattern. If no later '&' is found, endToken stays
			// at the length and everything from the match to the end is dropped.
			for (int i = tokenIndex+pattern.length(); i < url.length(); i++) {
				if(url.charAt(i) == '&'){
					endToken = i;
					break;
				}
			}
			// The '&' at endToken is kept, so the next parameter stays separated from the
			// preceding part.
			String returnUrl =url.substring(0,tokenIndex);
			returnUrl += url.substring(endToken, url.length());
			return returnUrl;
		}else{
			return url;
		}
	}
	/**
	 * 判断字符串是否为空或者为空字符串
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str){
		if(str==null||str.equals("")||str.trim()==null||str.trim().equals("")){
			return true;
		}
		return false;
		
	}
	
	
}
