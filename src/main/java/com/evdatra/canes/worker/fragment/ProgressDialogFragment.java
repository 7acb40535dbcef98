package com.evdatra.canes.worker.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress dialog; a cancel is handed on to the listener set with setOcl.
 */
public class ProgressDialogFragment extends DialogFragment{
	DialogInterface.OnCancelListener ocl;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ParsecProgressDialog dialog = new ParsecProgressDialog(getActivity());;
		dialog.setIndeterminate(true);
		// Cancelable, so back dismisses it and runs ocl, which may be null.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(ocl);
		return dialog;
	}
	
	// The fragment makes itself the dialog's cancel listener, so the cancel is handed on from here.
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (ocl != null) {
			ocl.onCancel(dialog);
		}
	}

	public void setOcl(DialogInterface.OnCancelListener ocl) {
		this.ocl = ocl;
	}
}
