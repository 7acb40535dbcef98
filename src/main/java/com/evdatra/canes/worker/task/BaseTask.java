/*
 * Runs one GET or POST request with optional caching, a wait dialog and error toasts, and reports
 * results to a DisplayDataInterface. The constructor builds a cache key from the URL plus the
 * request parameters with "token" removed. doInBackground publishes the cached copy, or null, then
 * fetches, caches the fresh text and returns it or a failure marker. onProgressUpdate either shows
 * the cached data with isCache true or opens the dialog. onPostExecute dismisses the dialog, shows
 * toasts for failures, and otherwise passes the result on with isCache false. The flag setters
 * must be called before taskExecute, because onPreExecute and doInBackground read the flags.
 */
package com.evdatra.canes.worker.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.fragment.ProgressDialogFragment;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.TextUtility;
import com.evdatra.canes.worker.util.WebCacheData;
import com.evdatra.canes.worker.util.WebCacheORMHelper;
import com.evdatra.canes.worker.util.WebUtility;
import com.evdatra.canes.worker.util.exception.HttpErrorException;
import com.evdatra.canes.worker.util.exception.HttpFailException;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTask extends AsyncTask<String, WebCacheData, String>{

	/**
	 * These markers are returned in place of a body so onPostExecute can tell the two failure
	 * kinds apart; a body equal to either would be taken as a failure.
	 */
	private static final String HttpError = "HttpError";
	private static final String HttpFail = "HttpFail";
	
	public interface DisplayDataInterface{
		public void displayData(String json,boolean isCache,String witchRequest) throws Exception;
	}
	//设置缓存
	boolean doCache = true;
	//设置提示
	boolean doTips = true;
	//设置是否显示等待动画框
	boolean showProgress = true;
	//缓存存储key值
	String saveURL;
	//接口地址
	String url;
	//返回数据结果集
	String retjson;
	//错误信息
	String errinfo;
	//是否是get请求
	boolean isGet = true;
	//是get请求的参数
	String getParams;
	//是post请求的参数
	List<NameValuePair> postParams;
	
	FragmentManager fm;
	
	DisplayDataInterface ddi;
	
	Context act;
	
	String witchRequest;
	
	String oldjson;
	
	private static Executor threadpool;
	
	/**
	 * The pool is created on first use and shared by every caller of this method, including
	 * AdvertisingLoadTask.
	 */
	public static Executor getThreadPoolInstance(){
		if (threadpool == null) {
			threadpool = Executors.newCachedThreadPool();
		}
		return threadpool;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void taskExecute(BaseTask bt)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bt.executeOnExecutor(BaseTask.getThreadPoolInstance(), new String[]{});
		}else {
			bt.execute("");
		}
	}
	
	ProgressDialogFragment pdf;
	
	public BaseTask(DisplayDataInterface ddi,Context act,FragmentManager fm,String url,String getParams,List<NameValuePair> postParams,String witchRequest){
		this.ddi = ddi;
		this.act = act;
		this.getParams = getParams;
		this.fm = fm;
		this.url = url;
		this.postParams = postParams;
		this.witchRequest = witchRequest;
		// A null getParams selects POST, and then postParams must hold at least one pair whose
		// first value is JSON; a null or empty list throws here, because only JSONException is
		// caught.
		if (getParams == null) {
			this.isGet = false;
		}else {
			this.isGet = true;
		}
		
		JSONObject paramObject = null;
		try {
			if (isGet) {
				paramObject = new JSONObject(getParams);
			}else {
				paramObject = new JSONObject(postParams.get(0).getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The object is parsed fresh, so the token is dropped only from the key, not from the
		// request sent; for url "list" and params {"page":1,"token":"x"} the key is
		// list{"page":1}, the same across logins.
		if (paramObject != null && paramObject.has("token")) {
			paramObject = rmJSONToken(paramObject);
		}
		
		if (paramObject != null) {
			this.saveURL = this.url + paramObject.toString();
		}else {
			this.saveURL = this.url;
		}

		if (pdf != null)
			pdf.setCancelable(true);
		
		oldjson = "";
	}
	
	private JSONObject rmJSONToken(JSONObject jb){
		if (jb == null) {
			return null;
		}
		jb.remove("token");
		return jb;
	}
	
	public void setDoCache(boolean doCache) {
		this.doCache = doCache;
	}
	
	public void setDoTips(boolean doTips) {
		this.doTips = doTips;
	}

	public void setProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	@Override
	protected String doInBackground(String... params) {
		retjson = "{result:-1}";
		Log.d(Constants.DEBUG_INFO, url);
		if (doCache) {
			WebCacheData wcd = WebCacheORMHelper.getWebContent(act, saveURL);
			if (wcd != null && wcd.getContent() != null) {
				oldjson = wcd.getContent();
				publishProgress(wcd);
			}else {
				// Publishing null still calls onProgressUpdate, which then opens the wait dialog,
				// so with caching on the dialog appears only when there is no cached copy.
				publishProgress((WebCacheData[])null);
			}
		}else {
			publishProgress((WebCacheData[])null);
		}
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(Constants.DEFAULT_URL);
		urlBuilder.append(url);
		
		try {
			if (isGet) {
				// The one-argument URLEncoder.encode uses the platform default charset, and the
				// encoded JSON is appended directly after the endpoint path.
				urlBuilder.append(URLEncoder.encode(getParams));
				retjson = WebUtility.httpGet(urlBuilder.toString(), null);
			}else {
				retjson = WebUtility.httpPost(urlBuilder.toString(), postParams, null);
			}
			
			//后台保存下接口返回的数据
			if (doCache) {
				WebCacheData wcd = new WebCacheData();
				wcd.setUrl(saveURL);
				wcd.setContent(retjson);
				wcd.setReflashTime(new Date());
				WebCacheORMHelper.saveWebContent(act, wcd);
			}
			
		} catch (HttpErrorException e) {
			e.printStackTrace();
			retjson = HttpError;
		} catch (HttpFailException e) {
			e.printStackTrace();
			retjson = HttpFail;
		}
		
		return retjson;
	}

	@Override
	protected void onPreExecute() {
		
		// With caching off the dialog opens here, and the non-null pdf stops onProgressUpdate from
		// opening a second one.
		if (!doCache && showProgress) {
			pdf = new ProgressDialogFragment();
			pdf.show(fm, "等待动画框");
		}
	}

	@Override
	protected void onCancelled() {
		if (showProgress && pdf != null) {
			try {
				// Any exception from dismissing the dialog is ignored, so the result handling
				// below still runs.
				pdf.dismiss();
			} catch (Exception e) {
			}
		}
		
		if (doTips) {
			Toast.makeText(act, R.string.request_cancel, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (showProgress && pdf != null) {
			try {
				pdf.dismiss();
			} catch (Exception e) {
			}
		}
		if (HttpError.contentEquals(retjson)) {
			if (doTips) {
				Toast.makeText(act, R.string.http_error_hint, Toast.LENGTH_SHORT).show();
			}
		}else if (HttpFail.contentEquals(retjson)) {
			if (doTips) {
				Toast.makeText(act, R.string.http_fail_hint, Toast.LENGTH_SHORT).show();
			}
		}else {
			
			//状态为500且msg中含有token时，提示重新登录
			try {
				JSONObject json = new JSONObject(retjson);
				// A status of 500 whose msg contains "token" in any case shows a toast saying the
				// login has expired and the user should log in again, regardless of doTips; the
				// response is still passed to displayData.
				if (json.optInt("status") == 500) {
					String msg = json.optString("msg");
					if (!TextUtility.isEmpty(msg) && msg.toLowerCase().contains("token")) {
						Toast.makeText(act, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}catch (Exception e){
				e.printStackTrace();
			}
			try {
				ddi.displayData(retjson,false,witchRequest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onProgressUpdate(WebCacheData... values) {
		// A null values array comes from the null publish in doInBackground; a cached entry with
		// no content also falls through to the dialog branch.
		if (values != null && values[0] != null && values[0].getContent() != null) {
			try {
				ddi.displayData(values[0].getContent(),true,witchRequest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (showProgress && pdf == null) {
			pdf = new ProgressDialogFragment();
			pdf.show(fm, "等待动画框");
		}
	}
	
}
