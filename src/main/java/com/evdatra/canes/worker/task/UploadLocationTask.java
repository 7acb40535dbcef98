/*
 * Posts to an endpoint relative to Constants.DEFAULT_URL on its own cached thread pool and hands
 * the response text to a DisplayDataInterface on the UI thread. It has no cache, no dialog and no
 * toasts, and HTTP failures are not reported as markers: the callback receives "{status:500}"
 * instead. Callers construct the task and then call taskExecute.
 */
package com.evdatra.canes.worker.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.WebCacheData;
import com.evdatra.canes.worker.util.WebUtility;
import com.evdatra.canes.worker.util.exception.HttpErrorException;
import com.evdatra.canes.worker.util.exception.HttpFailException;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadLocationTask extends AsyncTask<String, WebCacheData, String>{

	private static final String HttpError = "HttpError";
	private static final String HttpFail = "HttpFail";
	
	/**
	 * This interface is separate from BaseTask.DisplayDataInterface despite the same signature, so
	 * a callback must implement this one to be passed here.
	 */
	public interface DisplayDataInterface{
		public void displayData(String json,boolean isCache,String witchRequest) throws Exception;
	}
	//接口地址
	String url;
	//返回数据结果集
	String retjson;
	//错误信息
	String errinfo;
	//缓存存储key值
	String saveURL;
	//是post请求的参数
	List<NameValuePair> postParams;
	
	DisplayDataInterface ddi;
	
	String witchRequest;
	
	/**
	 * This pool is separate from BaseTask's, so upload tasks and BaseTask requests do not share
	 * threads.
	 */
	private static Executor threadpool;
	
	public static Executor getThreadPoolInstance(){
		if (threadpool == null) {
			threadpool = Executors.newCachedThreadPool();
		}
		return threadpool;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void taskExecute(UploadLocationTask bt)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bt.executeOnExecutor(UploadLocationTask.getThreadPoolInstance(), new String[]{});
		}else {
			bt.execute("");
		}
	}
	
	public UploadLocationTask(DisplayDataInterface ddi,String url,List<NameValuePair> postParams,String witchRequest){
		this.ddi = ddi;
		this.url = url;
		this.postParams = postParams;
		this.witchRequest = witchRequest;
	}
	


	@Override
	protected String doInBackground(String... params) {
		// The exceptions below are only logged, so on failure this default is what reaches the
		// callback.
		retjson = "{status:500}";
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(Constants.DEFAULT_URL);
		urlBuilder.append(url);
		
		try {
			retjson = WebUtility.httpPost(urlBuilder.toString(), postParams, null);
		} catch (HttpErrorException e) {
			e.printStackTrace();
		} catch (HttpFailException e) {
			e.printStackTrace();
		}
		
		return retjson;
	}

	/**
	 * Nothing runs before the request; on cancellation AsyncTask skips onPostExecute, so the
	 * callback never fires.
	 */
	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected void onCancelled() {
		
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// The parse result is discarded; a non-JSON response is only logged, and the callback
			// below runs either way.
			new JSONObject(retjson);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		
		try {
			// isCache is always false here, because this task never reads a cache.
			ddi.displayData(retjson,false,witchRequest);
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	};

	
}
