package com.evdatra.canes.worker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the screens that take a picture: handles the camera, gallery and crop results started
 * by SelectPicPopupWindow and hands the picture, always imageFile, on with status 1.
 */
public class ImagePickerBaseActivity extends BaseActivity {

	/**
	 * Shared with SelectPicPopupWindow, which starts the camera and the gallery under these codes.
	 * onActivityResult tells the results apart by them.
	 */
	public static final int REQUEST_CAMERA = 101;
	public static final int REQUEST_GALLERY = 102;
	public static final int REQUEST_CROP = 103;

	/**
	 * Where the camera, the gallery copy and the crop write the picture.
	 */
	protected File imageFile;

	/**
	 * Set when a picture was handed on, so the subclass can show its upload dialog once fragments
	 * have resumed.
	 */
	protected boolean mShowDialog;

	private OnImageSelected mOnImageSelected;

	/**
	 * Crop aspect and output size; an output size of 0 means no crop.
	 */
	private int mAspectX, mAspectY, mOutputX, mOutputY;

	/**
	 * No crop: an output size of 0 makes cropOrHandOn hand the file on at once.
	 */
	protected void onCreate(Bundle savedInstanceState, OnImageSelected onImageSelected) {
		onCreate(savedInstanceState, onImageSelected, 0, 0, 0, 0);
	}

	/**
	 * Subclasses must call one of these instead of super.onCreate(Bundle). Otherwise
	 * mOnImageSelected stays null and handOn throws.
	 */
	protected void onCreate(Bundle savedInstanceState, OnImageSelected onImageSelected,
			int aspectX, int aspectY, int outputX, int outputY) {
		super.onCreate(savedInstanceState);
		mOnImageSelected = onImageSelected;
		mAspectX = aspectX;
		mAspectY = aspectY;
		mOutputX = outputX;
		mOutputY = outputY;
	}

	/**
	 * A new file in the cache directory the camera app can write to.
	 */
	protected File getImageCacheFile() {
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		// The name is unique per millisecond: two calls within the same millisecond name the same
		// file.
		return new File(dir, "pic_" + System.currentTimeMillis() + ".jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are dropped and imageFile is left as it was.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CAMERA:
			cropOrHandOn();
			break;
		case REQUEST_GALLERY:
			// The picked picture is copied into imageFile, so the rest works on a plain file.
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(imageFile);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				// When the copy fails nothing is handed on.
				return;
			}
			cropOrHandOn();
			break;
		case REQUEST_CROP:
			handOn();
			break;
		}
	}

	/**
	 * Crops imageFile in place when a crop size was given and a crop activity exists.
	 */
	private void cropOrHandOn() {
		if (mOutputX > 0 && mOutputY > 0) {
			Intent crop = new Intent("com.android.camera.action.CROP");
			crop.setDataAndType(Uri.fromFile(imageFile), "image/*");
			crop.putExtra("crop", "true");
			crop.putExtra("aspectX", mAspectX);
			crop.putExtra("aspectY", mAspectY);
			crop.putExtra("outputX", mOutputX);
			crop.putExtra("outputY", mOutputY);
			crop.putExtra("scale", true);
			crop.putExtra("return-data", false);
			crop.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			// The crop reads and writes the same file, so imageFile stays the only result.
			crop.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			// Without a crop activity the uncropped file is handed on.
			if (crop.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(crop, REQUEST_CROP);
				return;
			}
		}
		handOn();
	}

	private void handOn() {
		// The status is always 1 here.
		mOnImageSelected.onImageSelected(imageFile, 1);
		mShowDialog = true;
	}

	/**
	 * Called after the fragments have resumed; support-v4 r7 has no such hook, so it is called
	 * here from onPostResume as later support libraries do.
	 */
	protected void onResumeFragments() {
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Activity results arrive before onResume, so a picture handed on is already flagged when
		// this runs.
		onResumeFragments();
	}

	public interface OnImageSelected {
		void onImageSelected(File file, int status);
	}
}
