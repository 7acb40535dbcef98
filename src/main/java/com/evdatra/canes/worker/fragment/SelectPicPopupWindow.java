/*
 * Shows a full-width dialog at the bottom of the screen with take-photo, pick-photo and cancel
 * buttons. Every click closes the dialog. A take-photo or pick-photo click then starts the camera
 * or gallery through the owning activity, which receives the result in onActivityResult under
 * ImagePickerBaseActivity's request codes.
 */
package com.evdatra.canes.worker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.activity.ImagePickerBaseActivity;

import java.io.File;

/**
 * Bottom dialog offering to take a photo into the given file or to pick one from the gallery; the
 * result goes to the activity, which ImagePickerBaseActivity handles by request code.
 */
public class SelectPicPopupWindow extends Dialog implements View.OnClickListener {

	/**
	 * Results only reach an Activity, so the intents are started from it and not from this dialog.
	 */
	private Activity mActivity;
	/**
	 * Only the camera writes here; the gallery pick returns a content Uri instead.
	 */
	private File mFile;

	public SelectPicPopupWindow(Activity activity, File file) {
		super(activity);
		mActivity = activity;
		mFile = file;
		// A window feature must be requested before content is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alert_dialog);
		Window window = getWindow();
		// A transparent window background lets the layout's own background and shape show.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialog_aniamtion);
		// Applied after setContentView so the dialog spans the screen width and is as tall as its
		// content.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismissing first also covers cancel, which has no case of its own.
		dismiss();
		switch (v.getId()) {
		case R.id.btn_take_photo:
			// The camera writes the photo straight into the file.
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
			mActivity.startActivityForResult(camera,
					ImagePickerBaseActivity.REQUEST_CAMERA);
			break;
		case R.id.btn_pick_photo:
			Intent pick = new Intent(Intent.ACTION_PICK);
			// The result's data is a content Uri of the chosen image, which
			// ImagePickerBaseActivity copies into its file.
			pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			mActivity.startActivityForResult(pick,
					ImagePickerBaseActivity.REQUEST_GALLERY);
			break;
		}
	}
}
