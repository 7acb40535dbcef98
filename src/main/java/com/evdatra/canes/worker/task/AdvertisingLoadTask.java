/*
 * Loads the advertisement list for one device type and feeds it to a MyAdvertising view in two
 * stages. In the background it first reads the web cache for the list URL and publishes any stored
 * JSON, which onProgressUpdate parses and passes to mas.init. It then posts the request, saves the
 * fresh response to the cache and returns it, and onPostExecute passes it to mas.dataChange.
 * oldjson carries the cached text from the first stage to the last, so the fresh data reaches the
 * view only when it differs from what was already shown.
 */
package com.evdatra.canes.worker.task;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentManager;

import com.evdatra.canes.worker.model.AdvertisingModel;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.WebCacheData;
import com.evdatra.canes.worker.util.WebCacheORMHelper;
import com.evdatra.canes.worker.util.WebUtility;
import com.evdatra.canes.worker.util.exception.HttpErrorException;
import com.evdatra.canes.worker.util.exception.HttpFailException;
import com.evdatra.canes.worker.view.MyAdvertising;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisingLoadTask extends AsyncTask<String, String, String> {

	String requestType;
	
	MyAdvertising mas;
	
	FragmentManager fm;
	
	Activity act;
	
	String oldjson;
	
	/**
	 * On API 11 and up this runs on the cached thread pool shared with BaseTask rather than
	 * AsyncTask's default serial executor, so it does not queue behind other tasks; older versions
	 * fall back to execute.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void taskExecute(AdvertisingLoadTask adl)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adl.executeOnExecutor(BaseTask.getThreadPoolInstance(), new String[]{});
		}else {
			adl.execute("");
		}
	}
	
	public AdvertisingLoadTask(String deviceTpye,MyAdvertising mas,Activity act,FragmentManager fm){
		this.requestType = deviceTpye;
		this.mas = mas;
		this.act = act;
		this.fm = fm;
		// An empty starting value means that with no cache entry, any non-null, non-empty result
		// counts as changed in onPostExecute.
		oldjson = "";
	}
	
	@Override
	protected String doInBackground(String... params) {
		String ret = null;
		String url = Constants.DEFAULT_URL + "api_advertise_list";
		
		try {
			JSONObject request = ConnectionUtil.getInstance(act).getGetConnectParamJson();
			
			request.put("deviceTpye", requestType);
			
			List<NameValuePair> postPara = ConnectionUtil.getInstance(act).getPostConnectParam(request);
			
			// The cache key is the bare URL, so one cached list is shared by every requestType.
			WebCacheData wcd = WebCacheORMHelper.getWebContent(act, url);
			if (wcd != null && wcd.getContent() != null) {
				oldjson = wcd.getContent();
				// The cached copy reaches the UI thread before the network call, so the view has
				// content while the request runs.
				publishProgress(oldjson);
			}
			ret = WebUtility.httpPost(url, postPara, null);
			wcd = new WebCacheData();
			wcd.setUrl(url);
			wcd.setContent(ret);
			wcd.setReflashTime(new Date());
			WebCacheORMHelper.saveWebContent(act, wcd);
			// This holds the task for 1.5 seconds after the fresh data is saved, delaying
			// onPostExecute.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (HttpFailException e) {
			e.printStackTrace();
		} catch (HttpErrorException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// When the post threw, ret is still null and the cached copy is used instead; if that copy
		// was already published it equals oldjson, so onPostExecute skips it.
		if (ret == null) {
			WebCacheData wcd = WebCacheORMHelper.getWebContent(act, url);
			if (wcd != null) {
				ret = wcd.getContent();
			}
		}
		return ret;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// A response without a "data" array still calls init, with an empty list.
		if (values != null && values[0] != null) {
			List<AdvertisingModel> advertList = new ArrayList<AdvertisingModel>();
			try {
				JSONObject jb = new JSONObject(values[0]);
				JSONArray advertArray = jb.optJSONArray("data");
				if (advertArray != null) {
					for (int i = 0; i < advertArray.length(); i++) {
						JSONObject obj = advertArray.optJSONObject(i);
						
						advertList.add(AdvertisingModel.jsonToModel(obj));
					}
				}
				
				mas.init(advertList, fm,true);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		// contentEquals skips results identical to the published cache, so the view is not rebuilt
		// with the same ads.
		if (result != null && !result.contentEquals(oldjson)) {
			List<AdvertisingModel> advertList = new ArrayList<AdvertisingModel>();
			try {
				JSONObject jb = new JSONObject(result);
				JSONArray advertArray = jb.optJSONArray("data");
				
				if (advertArray != null && advertArray.length() > 0) {
					for (int i = 0; i < advertArray.length(); i++) {
						JSONObject obj = advertArray.optJSONObject(i);
						
						advertList.add(AdvertisingModel.jsonToModel(obj));
					}
				}
				
				mas.dataChange(advertList,fm,true);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	

}
