package com.evdatra.canes.worker.fragment;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog, shown by ProgressDialogFragment.
 */
public class ParsecProgressDialog extends ProgressDialog {

	/**
	 * Behaves exactly as ProgressDialog.
	 */
	public ParsecProgressDialog(Context context) {
		super(context);
	}
}
