/*
 * Shows the signed-in user's messages as a paged list with pull-to-refresh and load-more. The two
 * gestures, onCreate and each later onResume set the page index held by the shared ConnectionUtil
 * and then call loadMessageList, which posts the request. The reply arrives in ddi, which fills
 * messageList and calls notifyDataSetChanged; messageList is the same list the adapter draws from.
 * Page one replaces the list, later pages append to it, and an empty first page shows mNodataView
 * as a header. Tapping a row opens MessageInfoActivity with that message's id.
 */
package com.evdatra.canes.worker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.listener.XListListener;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.LoginCacheUtil;
import com.evdatra.canes.worker.view.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity{

	/**
	 * Backing list of the adapter; each row maps "id", "content", "time" and "state" to strings.
	 * Changes reach the screen only after notifyDataSetChanged.
	 */
	List<Map<String, String>> messageList;
	ConnectionUtil mConnectionUtil;
	XListView mMessageListView;
	LinearLayout mNodataView;
	MessageListAdapter mAdapter;
	/**
	 * True while mNodataView is attached as a header, so it is added at most once and removed only
	 * when present.
	 */
	boolean isNotdataAdded = false;
	XListListener mListListener;
	boolean isLoadMoreAdded = false;
	/**
	 * Set while onCreate's load is the latest one, so the resume right after it asks no second
	 * time.
	 */
	boolean isJustCreated = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isNotdataAdded = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		setTitle(getResources().getString(R.string.messages_list));
		messageList = new ArrayList<Map<String, String>>();
		mConnectionUtil = ConnectionUtil.getInstance(MessageActivity.this);
		mConnectionUtil.setPageIndex(1);
		mAdapter = new MessageListAdapter(MessageActivity.this, 0, messageList);
		mMessageListView = (XListView) findViewById(R.id.message_list_container);
		mMessageListView.setAdapter(mAdapter);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNodataView = (LinearLayout) inflater.inflate(R.layout.cv_no_data_tips, null);
		mListListener = new XListListener(this, refresh, loadMore);
		
		mMessageListView.setXListViewListener(mListListener);
		mMessageListView.setRecyclerListener(mAdapter);
		mMessageListView.setOnScrollListener(mAdapter);
		mMessageListView.setPullRefreshEnable(true);
		mMessageListView.setPullLoadEnable(true);
		
		// 点击某条消息
		mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Click positions count header views, so one is subtracted to index messageList;
				// position 1 maps to the first message.
				int index = arg2 - 1;
				String id = messageList.get(index).get("id");
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				Intent intent = new Intent(MessageActivity.this, MessageInfoActivity.class);
				intent.putExtras(bundle);
				// On return, onResume reloads page one, as isJustCreated is false by then.
				startActivityForResult(intent, 0);
			}
		});
		
		loadMessageList();
		isJustCreated = true;
	}
	
	/**
	 * 下拉刷新
	 */
	XListListener.IRefresh refresh = new XListListener.IRefresh() {

		@Override
		public void onRefresh() {
			// Pull-to-refresh always restarts at page one, which makes loadMessageList clear the
			// list first.
			mConnectionUtil.setPageIndex(1);
			loadMessageList();
		}

	};
	
	/**
	 * 上滑操作
	 */
	XListListener.ILoadMore loadMore = new XListListener.ILoadMore() {
		
		@Override
		public void onLoadMore() {
			// Asks for the next page; loadMessageList undoes this step when it passes the total
			// page count.
			mConnectionUtil.setPageIndex(mConnectionUtil.getPageIndex() + 1);
			loadMessageList();
		}
	};
	
	
	private void loadMessageList() {
		// Page one starts a fresh list, so old rows and the no-data header go before the request
		// is made.
		if (mConnectionUtil.getPageIndex() == 1) {
			messageList.clear();
			mMessageListView.removeHeaderView(mNodataView);
			isNotdataAdded = false;
		}
		// Past the last page no request is made and the index steps back. Example: with
		// getTotalPage() 3 and pageIndex 3, load-more sets 4, and 4 > 3 resets it to 3.
		if (mConnectionUtil.getPageIndex() > mConnectionUtil.getTotalPage()) {
			mConnectionUtil.setPageIndex(mConnectionUtil.getPageIndex() - 1);
		} else {

			JSONObject json = ConnectionUtil.getInstance(this).getGetConnectParamJson();
			MobileUser mobileUser = LoginCacheUtil.getMobileUser(getApplicationContext());
			// Without a cached user the login screen opens and no list request is sent.
			if (mobileUser == null) {
				Intent intent = new Intent();
				intent.setClass(MessageActivity.this, LoginActivity.class);
				startActivity(intent);
			} else {
				// If putting uid fails, the exception is only printed and the request is still
				// sent.
				try {
					json.put("uid", mobileUser.getId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				List<NameValuePair> postParam = ConnectionUtil.getInstance(this).getPostConnectParam(json);
				BaseTask bt = new BaseTask(ddi, this, getSupportFragmentManager(), "api_message_list", null,
						postParam, "api_message_list");
				bt.setDoTips(true);
				// Only the first page is cached: later pages are appended, so a cached copy would
				// show their rows twice.
				bt.setDoCache(mConnectionUtil.getPageIndex() == 1);
				bt.setProgress(false);
				BaseTask.taskExecute(bt);
			}
		}
	}

	BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {

		@Override
		public void displayData(String data, boolean isCache, String backparams)
				throws Exception {
			
			JSONObject jsonObject = new JSONObject(data);
			if (backparams.equals("api_message_list")) {
				mMessageListView.stopRefresh();
				mMessageListView.setRefreshTime(new Date().toLocaleString());
				if (jsonObject.optInt("pageIndex") != mConnectionUtil
						.getPageIndex()) {
					JSONArray jsonArray = jsonObject.optJSONArray("lst");
					if (jsonArray != null && jsonArray.length() > 0) {
						if (mConnectionUtil.getPageIndex() == 1) { // 如果是第一页就清理掉老数据
							messageList.clear();
							if (isNotdataAdded) {
								mMessageListView.removeHeaderView(mNodataView);
								isNotdataAdded = false;
							}
						}
						// Each entry becomes a row map; missing text fields become empty strings
						// through optString, and a missing state becomes "0" through optInt, which
						// the adapter draws as unread.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", String.valueOf(obj.optString("id")));
							map.put("content", obj.optString("content"));
							map.put("time", obj.optString("ctime"));
							map.put("state", String.valueOf(obj.optInt("state")));
							messageList.add(map);
						}
						mAdapter.notifyDataSetChanged();
					} else {
						if (mConnectionUtil.getPageIndex() == 1 && !isNotdataAdded) {//没有数据且是首页
							// Added as a non-selectable header, so tapping the tip does nothing;
							// later pages that come back empty leave the list as it is.
							mMessageListView.addHeaderView(mNodataView, null, false);
							mNodataView.setVisibility(View.VISIBLE);
							isNotdataAdded = true;
						}
					}
				}
			}
		}
	};

	/**
	 * Every resume other than the one right after onCreate reloads from page one, for example on
	 * return from MessageInfoActivity.
	 */
	@Override
	protected void onResume() {
		// 刷新消息列表
		if (isJustCreated) {
			isJustCreated = false;
		} else {
			mConnectionUtil.setPageIndex(1);
			loadMessageList();
		}
		mAdapter.notifyDataSetChanged();
		super.onResume();
	};
	
	
	/**
	 * Draws rows from messageList, the list passed in; the resource id 0 is not used because
	 * getView inflates item_message_info itself. It also serves as the list's recycler and scroll
	 * listener.
	 */
	class MessageListAdapter extends ArrayAdapter<Map<String, String>> implements AbsListView.RecyclerListener, XListView.OnXScrollListener{

		public MessageListAdapter(Context context, int resource,
				List<Map<String, String>> objects) {
			super(context, resource, objects);
		}		
		
		@Override
		public boolean isEnabled(int positon) {
			return true;
		}
		
		@Override
		public void onMovedToScrapHeap(View arg0) {
			
		}
		/**
		 * Whether the list is at rest, set in onScrollStateChanged.
		 */
		boolean idle = true;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Map<String, String> mMessage = getItem(position);
			// Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused one
			// reads that holder back instead of searching the view tree again.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_message_info, null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView.findViewById(R.id.message_content);
				holder.time = (TextView) convertView.findViewById(R.id.message_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A null or empty state leaves the text colour as it was.
			if (mMessage.get("state") !=null && !"".equals(mMessage.get("state"))) {//state是0为未读  颜色为黑色  否则为已读  颜色为灰色
				if ("0".equals(mMessage.get("state"))) {
					holder.content.setTextColor(getResources().getColor(R.color.black));
				}else{
					holder.content.setTextColor(getResources().getColor(R.color.hint_color));
				}
			}
			if (mMessage.get("content") != null && !"".equals(mMessage.get("content"))) {
				// Text over 35 characters is cut to its first 26 plus "...", so 40 characters show
				// as 29; 35 or fewer show whole.
				if (mMessage.get("content").toString().length() > 35) {
					String content = mMessage.get("content").toString().substring(0,26);
					content = content+"...";
					holder.content.setText(content);
				}else{
					
					holder.content.setText(mMessage.get("content"));
				}
			} else {
				// A recycled row must not keep the previous message's text.
				holder.content.setText("");
			}
			
			holder.time.setText(mMessage.get("time"));
			
			return convertView;
		}

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// Only SCROLL_STATE_IDLE counts as idle; touch scrolling and flinging both clear the
			// flag.
			case SCROLL_STATE_IDLE:
				idle = true;
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				idle = false;
				break;
			case SCROLL_STATE_FLING:
				idle = false;
				break;
			}
		}

		@Override
		public void onXScrolling(View view) {			
		}

	}
	
	/**
	 * Caches a row's two text views; the adapter stores it as the row view's tag.
	 */
	static class ViewHolder {
		TextView content;
		TextView time;
	}
}
