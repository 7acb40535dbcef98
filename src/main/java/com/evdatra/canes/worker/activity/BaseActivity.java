/*
 * Gives screens that extend it shared helpers. These are a back action that finishes the screen,
 * setters for the left button image and the title in a common title bar, showing and hiding the
 * soft keyboard, and cancelling the notification with id 0.
 */
package com.evdatra.canes.worker.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdatra.canes.worker.R;

public class BaseActivity extends FragmentActivity {

    public void clickLeftButton(View v) {
        finish();
    }

    /**
     * Expects R.id.left_button in the current layout with an ImageView as its first child; without
     * them the lookup or cast fails.
     */
    public void setLeftButtonView(int viewId) {
        LinearLayout left_button = (LinearLayout) findViewById(R.id.left_button);
        ImageView left_view = (ImageView) left_button.getChildAt(0);
        left_view.setImageResource(viewId);
    }

    /**
     * Does nothing when the layout has no title_textview or title is null. It overloads
     * Activity.setTitle(CharSequence) rather than overriding it.
     */
    public void setTitle(String title) {
        TextView titleText = (TextView) findViewById(R.id.title_textview);
        if (titleText != null && title != null) {
            titleText.setText(title);
        }
    }

    public void closeInputKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            try {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    public void openInputKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            try {
                // toggleSoftInput flips the keyboard's current state, so it hides a keyboard that
                // is already open.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    /**
     * 清除通知
     */
    public void clearNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(0);
    }
}
