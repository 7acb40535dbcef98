/*
 * Builds request parameters: a JSON object with the login token and current page, posted as the
 * single form field "json". It also keeps paging state. The shared instance's page is shared by
 * all its callers; a fresh instance pages on its own.
 */
package com.evdatra.canes.worker.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求参数与分页：请求体是一个表单字段json，内容为请求的JSON文本
 */
public class ConnectionUtil {

	private static ConnectionUtil instance;

	private Context ctx;
	//当前页，从1开始
	private int pageIndex = 1;
	//总页数，未知时不限，列表返回后再设置
	private int totalPage = Integer.MAX_VALUE;

	private ConnectionUtil(Context ctx) {
		// The application context is kept rather than an Activity, so the singleton does not hold
		// a screen.
		this.ctx = ctx.getApplicationContext();
	}

	/**
	 * 共用的实例，token从最近给的context读取
	 */
	public static synchronized ConnectionUtil getInstance(Context ctx) {
		if (instance == null) {
			instance = new ConnectionUtil(ctx);
		}
		// The context is refreshed on every call, so the token is read through the latest caller's
		// application.
		instance.ctx = ctx.getApplicationContext();
		return instance;
	}

	/**
	 * 新的实例，有自己的分页
	 */
	public static ConnectionUtil getInstance(boolean fresh, Context ctx) {
		// A fresh instance starts at page 1 with an unlimited total page count.
		return fresh ? new ConnectionUtil(ctx) : getInstance(ctx);
	}

	/**
	 * 请求的基本参数：登录token和当前页
	 */
	public JSONObject getGetConnectParamJson() {
		JSONObject json = new JSONObject();
		try {
			// The token is read again on every call, so a new login takes effect at once.
			json.put("token", LoginCacheUtil.getToken(ctx));
			json.put("pageIndex", pageIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * POST表单：一个字段json，值为JSON文本
	 */
	public List<NameValuePair> getPostConnectParam(JSONObject json) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("json", json.toString()));
		return params;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public boolean hasNextPage() {
		// Example: on page 3 of 3 this is false. Before setTotalPage is called the total is
		// Integer.MAX_VALUE, so it stays true.
		return pageIndex < totalPage;
	}
}
