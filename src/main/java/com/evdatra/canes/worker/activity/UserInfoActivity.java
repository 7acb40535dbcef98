/*
 * Shows the logged-in user's cached profile for editing and saves it. onCreate fills the name,
 * remark and round avatar from the cached MobileUser, and onClick routes taps to saving, picking a
 * picture or opening RegpwdActivity. Saving posts the name and remark through a BaseTask whose
 * callback ddi, on status 200, writes them back to the cache and, if a picture was picked, uploads
 * it on a worker thread. The field headerPic is the state shared between picking and saving: it
 * stays null until onImageSelected accepts a file, and while it is null no upload is made.
 */
package com.evdatra.canes.worker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.fragment.ProgressDialogFragment;
import com.evdatra.canes.worker.fragment.SelectPicPopupWindow;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.LoginCacheUtil;
import com.evdatra.canes.worker.util.ViewUtility;
import com.evdatra.canes.worker.util.WebUtility;
import com.evdatra.canes.worker.util.exception.HttpErrorException;
import com.evdatra.canes.worker.util.exception.HttpFailException;
import com.evdatra.canes.worker.view.RoundImageView;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户名
 */
public class UserInfoActivity extends ImagePickerBaseActivity implements
		View.OnClickListener, ImagePickerBaseActivity.OnImageSelected {

	private LinearLayout mHead;
	private LinearLayout mPwd;

	private EditText user_name;
	private EditText user_remark;

	private RoundImageView networkImage;

	/**
	 * Picked avatar file; set only by onImageSelected for a file that exists, and read by ddi only
	 * after the save request succeeds.
	 */
	private File headerPic;

	private Button pwd_confirm;

	final ProgressDialogFragment pdf = new ProgressDialogFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers this activity as the base class's OnImageSelected listener, so picked pictures
		// come back through onImageSelected.
		super.onCreate(savedInstanceState, this, 1, 1, 512, 512);
		setContentView(R.layout.activity_userinfo);

		setTitle(getResources().getString(R.string.userinfo_title));

		mHead = (LinearLayout) findViewById(R.id.layout_user_head);
		mHead.setOnClickListener(this);
		mPwd = (LinearLayout) findViewById(R.id.layout_user_pwd);
		mPwd.setOnClickListener(this);

		user_name = (EditText) findViewById(R.id.user_name);
		user_name.setOnClickListener(this);
		user_remark = (EditText) findViewById(R.id.remarks_text);
		pwd_confirm = (Button) findViewById(R.id.pwd_confirm);
		pwd_confirm.setOnClickListener(this);

		networkImage = (RoundImageView) findViewById(R.id.roundImage_network);
		MobileUser mobileUser = LoginCacheUtil
				.getMobileUser(getApplicationContext());
		// Loads the cached icon URL asynchronously at a square size taken from
		// head_pic_set_height; the default head drawable is shown while loading, stays on failure
		// or cancel, and is replaced by the bitmap on completion.
		ImageLoader.getInstance().loadImage(
				mobileUser.getIcon(),
				new ImageSize(getResources().getDimensionPixelSize(
						R.dimen.head_pic_set_height), getResources()
						.getDimensionPixelSize(R.dimen.head_pic_set_height)),
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						networkImage.setImageResource(R.drawable.myhome_head);
					}

					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {

					}

					@Override
					public void onLoadingComplete(String arg0, View arg1,
							Bitmap arg2) {
						networkImage.setImageBitmap(arg2);
					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {

					}
				});

		user_name.setText(mobileUser.getUserName());

		// A stored remark is shown in the hint colour, and the focus listener below turns it black
		// once the field gains focus; a null or empty remark leaves the field untouched.
		if (mobileUser.getRemark() != null
				&& !"".equals(mobileUser.getRemark())) {
			user_remark.setText(mobileUser.getRemark());
			user_remark.setTextColor(getResources().getColor(R.color.hint_color));
		}

		user_remark.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					user_remark.setTextColor(getResources().getColor(R.color.black));
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.pwd_confirm:
			saveUserInfo();
			break;
		case R.id.layout_user_head:
			selectPic();
			break;
		case R.id.user_name:
			// Moves the cursor to the end of the name and turns its text black.
			Spannable spanText = user_name.getText();
			Selection.setSelection(spanText, user_name.getText().length());
			user_name.setTextColor(getResources().getColor(R.color.black));
			break;
		case R.id.layout_user_pwd:
			Intent rintent = new Intent();
			rintent.setClass(UserInfoActivity.this, RegpwdActivity.class);
			startActivity(rintent);
			break;
		}
	}

	/**
	 * Rejects only an exactly empty name, so a name of spaces passes and is sent. Otherwise the
	 * request holds the connection's base parameters plus userid, username and remark, and runs as
	 * an uncached BaseTask with tips and a progress dialog whose result goes to ddi.
	 */
	private void saveUserInfo() {

		if ("".equals(user_name.getText().toString())) {
			Toast.makeText(UserInfoActivity.this,
					getResources().getString(R.string.register_no_username),
					Toast.LENGTH_SHORT).show();
		} else {
			JSONObject json = ConnectionUtil.getInstance(this).getGetConnectParamJson();
			try {
				json.put("userid", LoginCacheUtil.getMobileUser(getApplicationContext()).getId());
				json.put("username", user_name.getText().toString());
				json.put("remark", user_remark.getText().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			List<NameValuePair> postParam = ConnectionUtil.getInstance(this)
					.getPostConnectParam(json);
			BaseTask bt = new BaseTask(ddi, this, getSupportFragmentManager(),
					"api_user_save", null, postParam,
					"api_user_save");
			bt.setDoCache(false);
			bt.setDoTips(true);
			bt.setProgress(true);
			BaseTask.taskExecute(bt);
		}
	}

	/**
	 * Any status other than 200 only shows the server's reason. On 200 the upload, if any, is
	 * started first and runs in the background, while the toast and the cache update of name and
	 * remark run at once; so the name is saved even when the upload later fails.
	 */
	BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {

		@Override
		public void displayData(String result, boolean isCache,
				String backparams) throws Exception {

			JSONObject jsonObject = new JSONObject(result);

			final String url = Constants.DEFAULT_URL
					+ "api_file_upload";

			if (jsonObject.optInt("status") == 200) {
				MobileUser mobileUser = LoginCacheUtil
						.getMobileUser(getApplicationContext());

				// 图片上传
				if (headerPic != null && headerPic.exists()) {
					JSONObject tokenJSON = new JSONObject();
					tokenJSON.put("token", LoginCacheUtil.getToken(UserInfoActivity.this));
					tokenJSON.put("userid", mobileUser.getId());
					
					
					final MultipartEntity entity = new MultipartEntity();
					entity.addPart("json", new StringBody(tokenJSON.toString(), Charset.forName("UTF-8")));
					FileBody bin = new FileBody(headerPic, "image/*");
					entity.addPart("uploadFile", bin);
					// The HTTP upload blocks, so it runs on its own thread; url and entity are
					// final so the thread can read them.
					new Thread() {

						@Override
						public void run() {
							// path stays null unless the reply parses and has status 200; HTTP
							// errors and bad JSON are only logged, so each of them ends in the
							// null branch below.
							String path = null;
							try {
								String result = WebUtility.httpPostUploadFile(url, entity, null);
								try {
									JSONObject json = new JSONObject(result);
									if (json.optInt("status") == 200) {
										path = json.optString("path");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} catch (HttpErrorException e) {

								e.printStackTrace();
							} catch (HttpFailException e) {
								e.printStackTrace();
							}
							// The cached user is re-read and written on the UI thread, after the
							// name and remark the outer method saved there, so this write keeps
							// them; a failed upload is told.
							final String icon = path;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (icon == null) {
										Toast.makeText(UserInfoActivity.this, "上传失败",
												Toast.LENGTH_SHORT).show();
										return;
									}
									MobileUser mobileUser = LoginCacheUtil
											.getMobileUser(getApplicationContext());
									mobileUser.setIcon(icon);
									LoginCacheUtil.saveLoginInfo(
											getApplicationContext(), null,
											mobileUser, null, 0);
								}
							});

						}

					}.start();
					
				}

				Toast.makeText(UserInfoActivity.this,
						jsonObject.optString("reason"), Toast.LENGTH_SHORT)
						.show();
				// Only the cached user is rewritten to change the name and remark; the other
				// saveLoginInfo arguments are passed as null and 0, keeping the token.
				mobileUser.setUserName(user_name.getText().toString());
				mobileUser.setRemark(user_remark.getText().toString());
				LoginCacheUtil.saveLoginInfo(getApplicationContext(), null,
						mobileUser, null, 0);

			} else {
				Toast.makeText(UserInfoActivity.this,
						jsonObject.optString("reason"), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Asks the base class for a cache file, keeps it in the inherited imageFile field and hands
	 * the same file to the popup; the chosen picture later arrives in onImageSelected.
	 */
	public void selectPic() {
		imageFile = getImageCacheFile();
		SelectPicPopupWindow confirm = new SelectPicPopupWindow(this, imageFile);
		confirm.show();
	}

	/**
	 * Accepts only request code 1 and a file that exists; other calls change nothing. The file
	 * becomes headerPic before decoding, so it is still uploaded even if the preview fails, and
	 * the preview is scaled to the avatar view's current width and height.
	 */
	@Override
	public void onImageSelected(File file, int requestCode) {
		if (requestCode == 1) {
			if (file != null && file.exists()) {
				headerPic = file;
				try {
					Bitmap unscaledImage = BitmapFactory.decodeFile(file
							.getAbsolutePath());
					Bitmap scaledImage = ViewUtility.decodeBitmap(
							unscaledImage, networkImage.getWidth(),
							networkImage.getHeight());
					unscaledImage.recycle();
					networkImage.setImageBitmap(scaledImage);
					unscaledImage.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
