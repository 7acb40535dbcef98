package com.evdatra.canes.worker.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.evdatra.canes.worker.R;

/**
 * Fragment twin of BaseActivity: acts on the cv_header included in the fragment's own view, so it
 * works only once onCreateView has returned.
 */
public class BaseFragment extends Fragment {

	public void setTitle(String title) {
		// A null title leaves the current text.
		TextView titleText = (TextView) getView().findViewById(R.id.title_textview);
		if (titleText != null && title != null) {
			titleText.setText(title);
		}
	}

	/**
	 * Hides the header's back button; a tab has nothing to go back to.
	 */
	public void setLeftTitleButtonGone() {
		// A layout without the button is left alone.
		View left_button = getView().findViewById(R.id.left_button);
		if (left_button != null) {
			left_button.setVisibility(View.GONE);
		}
	}
}
