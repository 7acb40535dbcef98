package com.evdatra.canes.worker.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A confirm dialog with a title, a message and two buttons; the negative button only closes it.
 */
public class AlertDialogFragment extends DialogFragment {

	/**
	 * Run by the positive button; must be set before the dialog is shown.
	 */
	public DialogInterface.OnClickListener positiveClick;

	/**
	 * The texts go into the arguments and survive re-creation of the fragment. positiveClick is a
	 * plain field and does not.
	 */
	public static AlertDialogFragment newInstance(String title, String message,
			String positive, String negative) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positive", positive);
		args.putString("negative", negative);
		AlertDialogFragment fragment = new AlertDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Works only for fragments built by newInstance; otherwise getArguments() is null.
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setMessage(args.getString("message"))
				.setPositiveButton(args.getString("positive"), positiveClick)
				.setNegativeButton(args.getString("negative"), null).create();
	}
}
