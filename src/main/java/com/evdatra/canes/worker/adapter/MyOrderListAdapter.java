/*
 * Binds each order, given as a map of string fields, to a list row, using one of two row layouts
 * chosen once by the constructor's type flag. The true layout is filled with number, time, user
 * name and state; the false layout with number, time, user name, phone and address. Views are
 * reused through a ViewHolder kept in each row's tag. The adapter also listens to scroll state and
 * records in idle whether the list is at rest.
 */
package com.evdatra.canes.worker.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.view.XListView;

import java.util.List;
import java.util.Map;

/**
 * 我的订单列表
 */
public class MyOrderListAdapter extends ArrayAdapter<Map<String, String>>
		implements AbsListView.RecyclerListener, XListView.OnXScrollListener {

	/**
	 * False until the first change to the idle scroll state.
	 */
	boolean idle;
	/**
	 * Set only in the constructor, so every row of one adapter comes from the same layout and a
	 * recycled view's tag always holds a holder built for that layout.
	 */
	boolean type = true;

	public MyOrderListAdapter(Context context, int resource,
			List<Map<String, String>> objects, boolean type) {
		super(context, resource, objects);
		this.type = type;
	}

	@SuppressLint("SimpleDateFormat") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each value comes from a fixed key such as order_no; a key missing from the map gives
		// null.
		Map<String, String> item = getItem(position);

		if (type) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_my_orderlist, null);

				holder = new ViewHolder();
				holder.my_order_no = (TextView) convertView
						.findViewById(R.id.my_order_no);
				holder.my_order_time = (TextView) convertView
						.findViewById(R.id.my_order_time);
				holder.my_order_username = (TextView) convertView
						.findViewById(R.id.my_order_username);
				holder.my_order_state = (TextView) convertView
						.findViewById(R.id.my_order_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.my_order_no.setText(item.get("order_no"));
			holder.my_order_time.setText(item.get("order_time"));
			holder.my_order_username.setText(item.get("order_username"));
			holder.my_order_state.setText(item.get("order_state"));
		} else {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_my_old_orderlist, null);

				holder = new ViewHolder();
				holder.my_order_no = (TextView) convertView
						.findViewById(R.id.my_order_no);
				holder.my_order_time = (TextView) convertView
						.findViewById(R.id.my_order_time);
				holder.my_order_username = (TextView) convertView
						.findViewById(R.id.my_order_username);
				holder.my_order_state = (TextView) convertView
						.findViewById(R.id.my_order_state);
				holder.my_order_phone = (TextView) convertView
						.findViewById(R.id.my_order_phone);
				holder.my_order_address = (TextView) convertView
						.findViewById(R.id.my_order_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.my_order_no.setText(item.get("order_no"));
			holder.my_order_time.setText(item.get("order_time"));
			holder.my_order_username.setText(item.get("order_username"));
			holder.my_order_phone.setText(item.get("order_phone"));
			holder.my_order_address.setText(item.get("order_address"));
		}

		return convertView;
	}

	/**
	 * Holds the row's text views, found once at inflation; phone and address stay null in rows
	 * from the true layout.
	 */
	static class ViewHolder {

		TextView my_order_no;
		TextView my_order_time;
		TextView my_order_username;
		TextView my_order_state;
		TextView my_order_phone;
		TextView my_order_address;
	}

	@Override
	public void onXScrolling(View view) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling and flinging both clear idle; any other state leaves it unchanged.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			idle = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			idle = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			idle = false;
			break;
		}
	}

	@Override
	public void onMovedToScrapHeap(View view) {

	}
}
