package com.evdatra.canes.worker.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Builds the fragment of each rg_tab tab: 0 the home page, 1 the open orders, 2 the finished
 * orders; any other index gives the home page.
 */
public class FragmentFactory {

	public static Fragment getInstanceByIndex(int index) {
		if (index == 1 || index == 2) {
			// MyOrderFragment reads its list status from the arguments bundle.
			Bundle args = new Bundle();
			// The status is the tab index as text, "1" or "2".
			args.putString(MyOrderFragment.ORDER_STATUS, String.valueOf(index));
			MyOrderFragment fragment = new MyOrderFragment();
			fragment.setArguments(args);
			return fragment;
		}
		return new MyHomeFragment();
	}
}
