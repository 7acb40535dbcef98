/*
 * Lets a user whose cached status is 1 choose a photo of the back (state 1) or front (state 2) of
 * an ID card, preview it and upload it. A status of 0 clears both click listeners. onCreate wires
 * the panels and calls loadData; its answer in ddi swaps the placeholders for server images and
 * marks each side that is already on file. A click sets state and selectPic opens the chooser. The
 * callback onImageSelected then previews the image and calls save, which posts it on a background
 * thread and reports back on the UI thread. Once both side flags are true after an upload, the
 * cached user's ID card state is set to 1.
 */
package com.evdatra.canes.worker.activity;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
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

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class IdCardUploadActivity extends ImagePickerBaseActivity implements ImagePickerBaseActivity.OnImageSelected {
	
    File backFile ;
    File upFile ;
    /**
     * Profile record id from the load answer, sent back as "id" with every upload; it stays null
     * until that answer arrives.
     */
    private Integer id = null;
	private LinearLayout down_other_side;
	private LinearLayout up_other_side;
	private LinearLayout down_positive;
	private LinearLayout up_positive;
	private ImageView mImgIdCardOtherSide;
	private ImageView mImgIdCardPositive;
	private LinearLayout mIdCardOtherSide;
	private LinearLayout mIdCardPositive;
	private Uri mPictureURI;
	/**
	 * Only 1 selects the back side; any other value, including the initial 0, is handled as the
	 * front by save and onImageSelected.
	 */
	private int state = 0;//1：拍照身份证反面，2：拍照身份证正面
	/**
	 * Made non-cancelable in onCreate; shown from onResumeFragments when mShowDialog is set, and
	 * dismissed by the upload thread's UI callback.
	 */
	final ProgressDialogFragment pdf = new ProgressDialogFragment();
	/**
	 * Each flag turns true when the load answer shows an existing image or an upload of that side
	 * succeeds; nothing here resets it to false.
	 */
	private boolean idCardFrontStatus = false;
	private boolean idCardBackStatus = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This activity, which implements OnImageSelected, is handed to the base class along with
		// the saved state.
		super.onCreate(savedInstanceState, this);
		setContentView(R.layout.activity_id_upload);
		setTitle(getResources().getString(R.string.id_upload));
		up_positive = (LinearLayout) findViewById(R.id.layout_up_positive);
		down_positive = (LinearLayout) findViewById(R.id.layout_down_positive);
		up_other_side = (LinearLayout) findViewById(R.id.layout_up_other_side);
		down_other_side = (LinearLayout) findViewById(R.id.layout_down_other_side);
		mImgIdCardOtherSide = (ImageView) findViewById(R.id.img_id_card_other_side);
		mImgIdCardPositive = (ImageView) findViewById(R.id.img_id_card_positive);
		mIdCardOtherSide = (LinearLayout) findViewById(R.id.layout_id_card_other_side);
		mIdCardPositive = (LinearLayout) findViewById(R.id.layout_id_card_positive);
		MobileUser mobileUser = LoginCacheUtil.getMobileUser(this);
		Integer status = mobileUser.getStatus();
		pdf.setCancelable(false);
		// A null status, or any value other than 0 or 1, leaves the panels without listeners.
		if (status != null) {
			if (status.equals(1) || status == 1) {
				//设置单击事件
				mIdCardOtherSide.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						state = 1;
						selectPic();
					}
				});
				mIdCardPositive.setOnClickListener( new View.OnClickListener() {
					public void onClick(View arg0) {
						state = 2;
						selectPic();
					}
				});
			} else if (status.equals(0) || status == 0) {
				mIdCardOtherSide.setOnClickListener(null);
				mIdCardPositive.setOnClickListener(null);
			}
		}
		
		// Runs whatever the status is, so images already on file appear even on locked panels.
		loadData();
	}

    @Override
    protected void onResume() {
        super.onResume();

    }
    
    /**
     * Sends the cached user's id as "uid" with caching and tips on and no progress dialog; the
     * answer goes to ddi. With no cached user, no request is sent.
     */
    private void loadData() {
		MobileUser mobileUser = LoginCacheUtil
				.getMobileUser(getApplicationContext());
		JSONObject json = ConnectionUtil.getInstance(this).getGetConnectParamJson();
		if (mobileUser != null) {
			try {
				json.put("uid", mobileUser.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			List<NameValuePair> postParam = ConnectionUtil.getInstance(this).getPostConnectParam(json);
			BaseTask bt = new BaseTask(ddi, this, getSupportFragmentManager(),"api_userdatum_load", null, postParam,"api_userdatum_load");
			bt.setDoTips(true);
	   		 bt.setDoCache(true);
	   		 bt.setProgress(false);
	   		 BaseTask.taskExecute(bt);
		}
	}
    
    BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {
		// On status 200, each non-empty image path hides that side's placeholders, loads PIC_URL
		// plus the path into its view and sets its flag. optString yields "" for a missing key, so
		// an absent side keeps its placeholder. optInt gives 0 when "id" is missing. Any other
		// status shows the server's "reason".
		public void displayData(String str, boolean isCache,String backparams) throws Exception {
			JSONObject jsonObject = new JSONObject(str);
			System.out.println(jsonObject.toString());
			if(jsonObject.optInt("status")==200){
				JSONObject object = jsonObject.optJSONObject("data");
				String icp = object.optString("idCardPositive");
				String icos = object.optString("idCardOtherSide");
				id=object.optInt("id");
				if(icp!=null&&!"".equals(icp)){
					up_positive.setVisibility(View.GONE);
					down_positive.setVisibility(View.GONE);
					mImgIdCardPositive.setVisibility(View.VISIBLE);
					idCardFrontStatus = true;
					//网络加载图片
					ImageLoader.getInstance().displayImage(Constants.PIC_URL+object.optString("idCardPositive"), mImgIdCardPositive);
				}
				if( icos!=null&&!"".equals(icos)){
					up_other_side.setVisibility(View.GONE);
					down_other_side.setVisibility(View.GONE);
					mImgIdCardOtherSide.setVisibility(View.VISIBLE);
					idCardBackStatus = true;
					ImageLoader.getInstance().displayImage(Constants.PIC_URL+object.optString("idCardOtherSide"), mImgIdCardOtherSide);
				}
			}else{
				Toast.makeText(IdCardUploadActivity.this, jsonObject.optString("reason"), Toast.LENGTH_SHORT).show();
			}
		}
	};
    
	/**
	 * A fresh cache file is stored in imageFile and given to the popup; when the callback later
	 * arrives with a null file, it reads the picture from this field.
	 */
	public void selectPic() {
		imageFile = getImageCacheFile();
		SelectPicPopupWindow confirm = new SelectPicPopupWindow(
				IdCardUploadActivity.this, imageFile);
		confirm.show();
	}
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		if (mShowDialog) {
			mShowDialog = false;
			pdf.show(getSupportFragmentManager(), "等待");
		}
	}
	/**
	 * Only an existing regular file is sent. The JSON part carries token, uid, id and one marker
	 * key naming the side chosen by state; the image goes in the "uploadFile" part. The request
	 * runs on its own thread because Android forbids network calls on the main thread.
	 */
	private String save(File file) {
		MobileUser mobileUser = LoginCacheUtil.getMobileUser(getApplicationContext());
		final String url = Constants.DEFAULT_URL + "api_userdatum_save";
		if (file != null) {
			if (file.isFile()) {
				JSONObject tokenJSON = new JSONObject();
				try {
					tokenJSON.put("token", LoginCacheUtil.getToken(this));
					tokenJSON.put("uid", mobileUser.getId());
					tokenJSON.put("id", id);
					if(state==1){
						tokenJSON.put("idCardOtherSide", "idCardOtherSide");
					}else{
						tokenJSON.put("idCardPositive", "idCardPositive");
					}
					final MultipartEntity entity = new MultipartEntity();
					StringBody jsonStringBody = new StringBody(tokenJSON.toString(), Charset.forName("UTF-8"));
					entity.addPart("json", jsonStringBody);
					FileBody uploadFileBody = new FileBody(file, "image/*");
					entity.addPart("uploadFile", uploadFileBody);
					
					// The side being sent, kept for the answer even if another side is picked meanwhile.
					final int myState = state;
					new Thread() {
						public void run() {
							// The failure text stays when the status is not 200 or any caught
							// exception occurs, so the user is always told something.
							String tip = "上传失败";
							try {
								String resp = WebUtility.httpPostUploadFile(
										url, entity, null);
								JSONObject jso = new JSONObject(resp);
								int status = jso.optInt("status");
								if(status==200){
									if(myState==1){
										idCardBackStatus=true;
										tip = "身份证反面上传成功";
									}else{
										idCardFrontStatus=true;
										tip = "身份证正面上传成功";
									}
									//两张图片上传成功，就认证成功
									if(idCardBackStatus&&idCardFrontStatus){
										MobileUser user = LoginCacheUtil.getMobileUser(getApplicationContext());
										user.setIdCardState(1);
										LoginCacheUtil.saveLoginInfo(getApplicationContext(), null, user, null, 0);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (HttpErrorException e) {
								e.printStackTrace();
							} catch (HttpFailException e) {
								e.printStackTrace();
							}
							finally {
								// The dialog is closed and the outcome told on the UI thread; a dialog
								// never shown, or on a stopped screen, is passed over.
								final String told = tip;
								runOnUiThread(new Runnable() {
									public void run() {
										try {
											pdf.dismiss();
										} catch (Exception e) {
										}
										Toast.makeText(IdCardUploadActivity.this, told, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}.start();
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	/**
	 * CursorLoader.loadInBackground runs synchronously on the caller's thread. The path is read
	 * from the DATA column of the first row.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null,
				null, null);
		Cursor cursor = loader.loadInBackground();

		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	@Override
	public void onImageSelected(File file, int status) {
		if (status == 1) {
			if (file == null) {
				if (imageFile != null && imageFile.exists()
						&& imageFile.isFile()) {
					if(state==1){
						up_other_side.setVisibility(View.GONE);
						down_other_side.setVisibility(View.GONE);
						mImgIdCardOtherSide.setVisibility(View.VISIBLE);
						// The camera image is decoded at full size, while a picked file is scaled
						// below.
						mImgIdCardOtherSide.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
					}else{
						up_positive.setVisibility(View.GONE);
						down_positive.setVisibility(View.GONE);
						mImgIdCardPositive.setVisibility(View.VISIBLE);
						mImgIdCardPositive.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
					}
					// The camera's picture is sent like a picked one; save tells the outcome.
					save(imageFile);
				}
			} else {
				Bitmap origBitmap = BitmapFactory.decodeFile(file.getAbsolutePath()); 
				// Both sides are scaled to the back-side view's current size.
				Bitmap scaledBitmap = ViewUtility.decodeBitmap(origBitmap,mImgIdCardOtherSide.getWidth(),mImgIdCardOtherSide.getHeight());
				if(state==1){
					up_other_side.setVisibility(View.GONE);
					down_other_side.setVisibility(View.GONE);
					mImgIdCardOtherSide.setVisibility(View.VISIBLE);
					mImgIdCardOtherSide.setImageBitmap(null);
					mImgIdCardOtherSide.setImageBitmap(scaledBitmap);
					mImgIdCardOtherSide.postInvalidate();
					save(file);
				}else{
					up_positive.setVisibility(View.GONE);
					down_positive.setVisibility(View.GONE);
					mImgIdCardPositive.setVisibility(View.VISIBLE);
					mImgIdCardPositive.setImageBitmap(null);
					mImgIdCardPositive.setImageBitmap(scaledBitmap);
					mImgIdCardPositive.postInvalidate();
					save(file);
				}
			}
		}
	}
}
