// Stand-in for android-wheel's AbstractWheelTextAdapter: item views inflated from itemResource (or a
// plain TextView when it is 0) with getItemText in the TextView itemTextResource names (or the root).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	protected final Context context;
	private final int itemResource;
	private int itemTextResource;
	private int textSize = 24;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	// Text size in sp of the plain TextViews made when there is no item resource.
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount())
			return null;
		View view = convertView;
		if (view == null && itemResource != 0)
			view = LayoutInflater.from(context).inflate(itemResource, parent, false);
		// Item resource 0 gives a plain TextView here, while android-wheel gives no view for 0 and
		// a TextView for -1.
		if (view == null) {
			TextView plain = new TextView(context);
			plain.setGravity(Gravity.CENTER);
			plain.setTextColor(Color.BLACK);
			plain.setTextSize(textSize);
			plain.setPadding(0, 8, 0, 8);
			view = plain;
		}
		View text = itemTextResource != 0 ? view.findViewById(itemTextResource) : view;
		if (text instanceof TextView)
			((TextView) text).setText(getItemText(index));
		return view;
	}
}
