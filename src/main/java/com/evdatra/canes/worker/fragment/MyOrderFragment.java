/*
 * Shows a worker's orders page by page, for the order status passed in the fragment arguments.
 * Pull-to-refresh sets the page index kept in mConnectionUtil back to 1, and load-more raises it
 * by one. Both then call loadDataList, which posts workerId, pageNo and status to the order list
 * call, with ddi as the display callback. ddi appends the returned orders to datalist, which the
 * adapter shows, stores the total page count and turns load-more on or off from it. Tapping a row
 * opens OrderDetailsActivity with that order's id.
 */
package com.evdatra.canes.worker.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.activity.OrderDetailsActivity;
import com.evdatra.canes.worker.adapter.MyOrderListAdapter;
import com.evdatra.canes.worker.listener.XListListener;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.DateUtil;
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

public class MyOrderFragment extends BaseFragment {
	public static final String ORDER_STATUS = "order_status";

	private Bundle extras;

	private MobileUser mobileUser;

	private ConnectionUtil mConnectionUtil;

	private MyOrderListAdapter adapter;

	/**
	 * The adapter holds this same list, so every change here is followed by notifyDataSetChanged.
	 * Page 1 empties it before a request, while later pages only append to it.
	 */
	private List<Map<String, String>> datalist = new ArrayList<Map<String, String>>();

	private XListView myOrderList;

	/**
	 * It is added as a non-selectable header only when page 1 comes back empty, and it is removed
	 * at the start of each page 1 load so it never stacks.
	 */
	private LinearLayout mNodataView;

	private XListListener mListListener;

	XListListener.IRefresh refresh = new XListListener.IRefresh() {
		@Override
		public void onRefresh() {
			mConnectionUtil.setPageIndex(1);
			loadDataList();

		}
	};
	XListListener.ILoadMore loadMore = new XListListener.ILoadMore() {
		@Override
		public void onLoadMore() {
			mConnectionUtil.setPageIndex(mConnectionUtil.getPageIndex() + 1);
			loadDataList();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.activity_my_order, container, false);

		extras = getArguments();

		mobileUser = LoginCacheUtil.getMobileUser(getActivity());

		mConnectionUtil = ConnectionUtil.getInstance(true, getActivity());
		// A status of "1" turns on the adapter's last flag, and any other status leaves it off.
		adapter = new MyOrderListAdapter(getActivity(), 0, datalist, "1"
				.equals(extras.get(ORDER_STATUS)) ? true : false);
		myOrderList = (XListView) v.findViewById(R.id.my_order_list);
		myOrderList.setAdapter(adapter);
		mNodataView = (LinearLayout) inflater.inflate(R.layout.cv_no_order_tips, null);


		mListListener = new XListListener(getActivity(), refresh, loadMore);
		myOrderList.setXListViewListener(mListListener);
		myOrderList.setRecyclerListener(adapter);
		myOrderList.setOnScrollListener(adapter);
		myOrderList.setPullRefreshEnable(true);
		// Load-more stays off until a response shows that there is a next page.
		myOrderList.setPullLoadEnable(false);
		myOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
						// One is taken off the clicked position before datalist is indexed, so the
						// row at position 1 opens the first order.
						position = position - 1;
						String id = datalist.get(position).get("id");

						Bundle extras = new Bundle();
						extras.putString("id", id);
						Intent intent = new Intent(getActivity(),OrderDetailsActivity.class);
						intent.putExtras(extras);
						startActivityForResult(intent, 0);

					}
				});
		loadDataList();
		return v;
	}

	private void loadDataList() {
		myOrderList.stopRefresh();
		myOrderList.setRefreshTime(DateUtil.getDate(new Date(),
				"yyyy年MM月dd日 HH:mm:ss"));
		
		// Page 1 is a fresh start, so the old rows and the empty-list header go before the request
		// and its result is not appended to stale data.
		if (mConnectionUtil.getPageIndex() == 1) {
			datalist.clear();
			adapter.notifyDataSetChanged();
			myOrderList.removeHeaderView(mNodataView);
				}
		
		//防止删除时重新刷新最后一页没有内容时
		if (mConnectionUtil.getPageIndex() > mConnectionUtil.getTotalPage() && mConnectionUtil.getPageIndex()!=1) {
			// totalPage comes from the last response. For example, with totalPage 3 and the index
			// raised to 4, the index goes back to 3 and no request is sent. Page 1 always loads.
			mConnectionUtil.setPageIndex(mConnectionUtil.getPageIndex() - 1);
		}else {
			JSONObject getConnectParamJson = mConnectionUtil
					.getGetConnectParamJson();
			try {
				getConnectParamJson.put("workerId", mobileUser.getId() + "");
				getConnectParamJson.put("pageNo",
						mConnectionUtil.getPageIndex() + "");
				// The status is sent as the same value that picked the title and the adapter flag.
				getConnectParamJson.put("status", extras.get(ORDER_STATUS));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			List<NameValuePair> postParam = mConnectionUtil
					.getPostConnectParam(getConnectParamJson);

			BaseTask bt = new BaseTask(ddi, getActivity(),
					getActivity().getSupportFragmentManager(),
					"api_worker_history_order_list", null, postParam,
					"api_worker_history_order_list");
			bt.setDoCache(false);
			bt.setDoTips(true);
			bt.setProgress(true);
			BaseTask.taskExecute(bt);

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// extras was read in onCreateView, which the fragment lifecycle runs before
		// onActivityCreated. A status other than "1" or "2" leaves the title unchanged.
		if ("1".equals(extras.get(ORDER_STATUS))) {
			setTitle(getResources().getString(R.string.non_order_list));
		}
		if ("2".equals(extras.get(ORDER_STATUS))) {
			setTitle(getResources().getString(R.string.history_order_list));
		}
		setLeftTitleButtonGone();
	}

	BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {

		@Override
		public void displayData(String content, boolean isCache,
				String backparam) throws Exception {
			myOrderList.stopRefresh();
			myOrderList.setRefreshTime(DateUtil.getDate(new Date(), "yyyy年MM月dd日 HH:mm:ss"));
			JSONObject dataFromJSON = new JSONObject(content);
			// getJSONArray throws when "orders" is missing, and displayData passes that exception
			// on, so no rows are added and the stored page count is kept.
			JSONArray orders = dataFromJSON.getJSONArray("orders");
			for (int j = 0; j < orders.length(); j++) {
				JSONObject orderJson = orders.getJSONObject(j);
				// Each JSON field is copied under the row key used by this list; for example,
				// "orderNo" is stored as "order_no". optString does not throw on a missing field.
				Map<String, String> item = new HashMap<String, String>();
				item.put("id", orderJson.optString("id"));
				item.put("order_no", orderJson.optString("orderNo"));
				item.put("order_time", orderJson.optString("showworkTime"));
				item.put("order_username", orderJson.optString("userName"));
				item.put("order_state", orderJson.optString("statusName"));
				item.put("order_phone", orderJson.optString("telphone"));
				item.put("order_address", orderJson.optString("address"));
				datalist.add(item);
			}
			adapter.notifyDataSetChanged();
			// A missing totalPage is read as 0.
			mConnectionUtil.setTotalPage(dataFromJSON
					.optInt("totalPage"));
			// Only an empty first page shows the no-data header; an empty later page leaves the
			// earlier rows in place.
			if (datalist.size() == 0 && mConnectionUtil.getPageIndex()==1) {
				myOrderList.addHeaderView(mNodataView,null,false);
                mNodataView.setVisibility(View.VISIBLE);
			}
			if (mConnectionUtil.hasNextPage()) {
				myOrderList.setPullLoadEnable(true);
			} else {
				myOrderList.setPullLoadEnable(false);
			}
			
			
		}
	};

}
