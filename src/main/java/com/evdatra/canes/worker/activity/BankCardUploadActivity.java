/*
 * Shows the user's stored bank card photo and uploads a new one. Each onCreate and onResume posts
 * the cached user's id to api_userdatum_load through BaseTask, and ddi draws the stored image and
 * keeps the record id. onImageSelected is the callback this screen passes to its base class in
 * onCreate. It previews a scaled bitmap and calls saveBankCard, which posts a multipart form from
 * a new thread and, on status 200, sets the cached user's bank card state to 1. The progress
 * dialog pdf is shown from onResumeFragments when mShowDialog is set and is dismissed on the UI
 * thread when the upload ends.
 */
package com.evdatra.canes.worker.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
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

public class BankCardUploadActivity extends ImagePickerBaseActivity implements
        ImagePickerBaseActivity.OnImageSelected {

    private LinearLayout mBankCard;
    /**
     * Record id from the last load reply, sent as id when saving. It is null until a reply
     * arrives, and JSONObject.put with a null value drops the key. A reply with no id sets it to
     * 0, since optInt defaults to 0.
     */
    private Integer id = null;
    private Uri mPictureURI;
    /**
     * Made once per screen instance; the upload thread dismisses it through runOnUiThread.
     */
    final ProgressDialogFragment pdf = new ProgressDialogFragment();
    private ImageView bankCardImg;
    private LinearLayout bankUp;
    private LinearLayout bankDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this);
        setContentView(R.layout.activity_bank_card_upload);
        setTitle(getResources().getString(R.string.bank_card_upload));

        mBankCard = (LinearLayout) findViewById(R.id.layout_bank_card_positive);

        MobileUser mobileUser = LoginCacheUtil
                .getMobileUser(BankCardUploadActivity.this);
        // The cached user is used here without a null check, so onCreate needs a logged-in user.
        // Status 1 makes the card area open the picker, 0 removes its click listener, and null or
        // any other value sets nothing.
        Integer status = mobileUser.getStatus();
        if (status != null) {
            if (status.equals(1) || status == 1) {
                mBankCard.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        selectPic();
                    }
                });
            } else if (status.equals(0) || status == 0) {
                mBankCard.setOnClickListener(null);
            }
        }

        bankCardImg = (ImageView) findViewById(R.id.img_bank_card_positive);
        bankUp = (LinearLayout) findViewById(R.id.layout_bank_up);
        bankDown = (LinearLayout) findViewById(R.id.layout_bank_down);

        loadBankCardData();

    }

    // refresh data
    @Override
    protected void onResume() {
        super.onResume();
        // On a fresh start this runs right after the call in onCreate, so the load is sent twice;
        // each reply just redraws through ddi.
        loadBankCardData();
    }

    /**
     * Posts the common request parameters plus the cached user's uid to api_userdatum_load, with
     * doTips and doCache on and progress off, and the reply goes to ddi. With no cached user
     * nothing is sent and the screen keeps its layout defaults.
     */
    private void loadBankCardData() {
        MobileUser mobileUser = LoginCacheUtil
                .getMobileUser(getApplicationContext());
        JSONObject json = ConnectionUtil.getInstance(
                BankCardUploadActivity.this).getGetConnectParamJson();

        if (mobileUser != null) {
            try {
                json.put("uid", mobileUser.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            List<NameValuePair> postParam = ConnectionUtil.getInstance(
                    BankCardUploadActivity.this).getPostConnectParam(json);
            BaseTask bt = new BaseTask(ddi, BankCardUploadActivity.this,
                    getSupportFragmentManager(), "api_userdatum_load", null,
                    postParam, "api_userdatum_load");
            bt.setDoTips(true);
            bt.setDoCache(true);
            bt.setProgress(false);
            BaseTask.taskExecute(bt);
        }
    }

    /**
     * Creates the target file before the popup opens and keeps it in the inherited imageFile
     * field, so the same File is handed to SelectPicPopupWindow.
     */
    public void selectPic() {
        // set photo file name
        imageFile = getImageCacheFile();

        SelectPicPopupWindow confirm = new SelectPicPopupWindow(this, imageFile);
        // 默认显示
        confirm.show();
    }

    /**
     * Builds a multipart body from two parts. A UTF-8 json part holds the token, uid, the loaded
     * record id and a fixed bankCard value, and the file goes in as uploadFile. It posts this to
     * api_userdatum_save on a new thread so the network call stays off the UI thread, then returns
     * null at once. The outcome shows only in the cached user and the failure toast. A null or
     * missing file sends nothing and shows nothing, and a JSON or encoding error while building is
     * only printed.
     */
    private String saveBankCard(File file) {
        MobileUser mobileUser = LoginCacheUtil
                .getMobileUser(getApplicationContext());
        final String url = Constants.DEFAULT_URL + "api_userdatum_save";

        if (file != null && file.exists()) {
            JSONObject tokenJSON = new JSONObject();
            try {
                tokenJSON.put("token", LoginCacheUtil.getToken(this));
                // Assumes a cached user, since getId is called on it directly.
                tokenJSON.put("uid", mobileUser.getId());
                tokenJSON.put("id", id);
                tokenJSON.put("bankCard", "bankCard");

                final MultipartEntity entity = new MultipartEntity();

                StringBody jsonBody = new StringBody(tokenJSON.toString(),
                        Charset.forName("UTF-8"));
                entity.addPart("json", jsonBody);

                FileBody jpgFile = new FileBody(file, "image/*");
                entity.addPart("uploadFile", jpgFile);

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Set only after a 200 reply has been saved to the cache. Any exception, a
                        // non-JSON reply or another status leaves it false, and the finally block
                        // then toasts a failure.
                        boolean saved = false;
                        try {
                            String result = WebUtility.httpPostUploadFile(url,
                                    entity, null);
                            try {
                                JSONObject json = new JSONObject(result);
                                // The cached user is re-read here rather than reusing the outer
                                // one, then stored back with bank card state 1, so later reads of
                                // the cache see the card as uploaded.
                                if (json.optInt("status") == 200) {
                                    MobileUser mobileUser = LoginCacheUtil
                                            .getMobileUser(getApplicationContext());
                                    mobileUser.setBankCardState(1);
                                    LoginCacheUtil.saveLoginInfo(
                                            getApplicationContext(), null,
                                            mobileUser, null, 0);
                                    saved = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (HttpErrorException e) {
                            e.printStackTrace();
                        } catch (HttpFailException e) {
                            e.printStackTrace();
                        } finally {
                            // Dismissed in finally so the dialog closes on success, HTTP failure
                            // or bad JSON alike, on the UI thread; a dialog never shown, closed by
                            // the user or on a stopped screen is passed over. A failure is told.
                            final boolean uploaded = saved;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        pdf.dismiss();
                                    } catch (Exception e) {
                                    }
                                    if (!uploaded) {
                                        Toast.makeText(BankCardUploadActivity.this, "上传失败",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                    }
                };

                t.start();

            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Receives the api_userdatum_load reply. On status 200 it keeps data.id and, when
     * data.bankCard is non-empty, hides both prompt layouts and loads Constants.PIC_URL plus that
     * path into the preview. For example, data {"id":7,"bankCard":"a.jpg"} sets id to 7 and loads
     * PIC_URL + "a.jpg". Any other status toasts the reply's reason.
     */
    BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {

        @Override
        public void displayData(String json, boolean isCache,
                String backparams) throws Exception {

            JSONObject jsonObject = new JSONObject(json);
            System.out.println(jsonObject.toString());
            if (jsonObject.optInt("status") == 200) {
                JSONObject object = jsonObject.optJSONObject("data");
                String bankcard = object.optString("bankCard");
                id = object.optInt("id");
                // optString gives an empty string for a missing key, so a record without a card
                // leaves the prompts showing.
                if (bankcard != null && !"".equals(bankcard)) {
                    bankUp.setVisibility(View.GONE);
                    bankDown.setVisibility(View.GONE);
                    bankCardImg.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(
                            Constants.PIC_URL + object.optString("bankCard"),
                            bankCardImg);
                }
            } else {
                Toast.makeText(BankCardUploadActivity.this,
                        jsonObject.optString("reason"), Toast.LENGTH_SHORT)
                        .show();
            }

        }

    };

    /**
     * Handles only status 1; other values are ignored. With an existing file it hides the prompts,
     * decodes the file, scales it to the preview's current width and height, shows it and then
     * uploads it. Any exception on the way is only printed and skips the upload, with no toast.
     */
    @Override
    public void onImageSelected(File file, int status) {

        if (status == 1) {
            if (file != null && file.exists()) {

                try {
                    bankUp.setVisibility(View.GONE);
                    bankDown.setVisibility(View.GONE);
                    bankCardImg.setVisibility(View.VISIBLE);
                    Bitmap unscaledImage = BitmapFactory.decodeFile(file
                            .getAbsolutePath());
                    Bitmap scaledImage = ViewUtility.decodeBitmap(
                            unscaledImage, bankCardImg.getWidth(),
                            bankCardImg.getHeight());
                    // Freed once decodeBitmap has returned; only scaledImage is set on the view.
                    unscaledImage.recycle();
                    bankCardImg.setImageBitmap(scaledImage);

                    // The preview is shown before the upload starts, so it appears even if the
                    // upload fails; the failure is told when the upload ends.
                    saveBankCard(file);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null or missing file with status 1 gets the same failure toast as a failed
                // upload.
                Toast.makeText(BankCardUploadActivity.this, "上传失败",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * The dialog is shown here because fragments are resumed and their state restored at this
     * point, so showing it cannot hit a saved-state commit error. Clearing mShowDialog first means
     * each request shows it once.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (mShowDialog) {
            mShowDialog = false;
            pdf.show(getSupportFragmentManager(), "等待");
        }
    }

}
