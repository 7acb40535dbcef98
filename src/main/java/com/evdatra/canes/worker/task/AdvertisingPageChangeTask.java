/*
 * Auto-advances a ViewPager every 5 seconds until setRunning(false) or an interrupt ends the loop.
 * The background loop reads the current page and adds one, and onProgressUpdate moves the pager on
 * the UI thread.
 */
package com.evdatra.canes.worker.task;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;

public class AdvertisingPageChangeTask extends AsyncTask<String, String, String> {
	
	/**
	 * volatile makes a setRunning call from the UI thread visible to the background loop.
	 */
	volatile boolean isRunning = true;
	
	int idx = 0;
	
	int mod;
	
	ViewPager pager;

	public AdvertisingPageChangeTask(ViewPager pager,int mod){
		this.mod = mod;
		this.pager = pager;
	}

	@Override
	protected String doInBackground(String... params) {
		while (isRunning) {
			try {
				Thread.sleep(5000);
				idx = pager.getCurrentItem();
				idx ++ ;
				publishProgress();
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Guards against modulo by zero; with mod 3 and current page 2, idx 3 wraps to page 0.
		if (mod > 0) {
			pager.setCurrentItem(idx % mod,true);
		}
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public void setMod(int mod) {
		this.mod = mod;
	}
	
}
