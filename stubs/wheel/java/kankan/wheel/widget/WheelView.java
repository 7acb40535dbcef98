// Stand-in for android-wheel's WheelView: draws the visible items' views from its adapter around the
// highlighted current item; a vertical drag moves the current item, telling the scrolling listeners when
// it starts and finishes and the changing listeners of each change. setCurrentItem, as android-wheel's
// does, tells the changing listeners only when the current item moves.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint band = new Paint();
	private AbstractWheelTextAdapter adapter;
	private int visibleItems = 5;
	private int currentItem;
	private boolean scrolling;
	private float startY, offset;
	private int startItem;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		band.setColor(0x2233B5E5);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (itemsCount() == 0)
			return;
		int old = currentItem;
		// An out-of-range index is clamped here to the first or last item, while android-wheel's
		// non-cyclic WheelView ignores such an index and leaves the current item as it was.
		currentItem = Math.max(0, Math.min(itemsCount() - 1, index));
		invalidate();
		if (currentItem != old)
			notifyChanged(old);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void notifyChanged(int old) {
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners))
			l.onChanged(this, old, currentItem);
	}

	// Height of one row: the first item view's own height, or 36dp when there are no items.
	private int itemHeight() {
		View item = itemsCount() == 0 ? null : adapter.getItem(0, null, null);
		if (item == null)
			return (int) (36 * getResources().getDisplayMetrics().density);
		item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return Math.max(1, item.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(visibleItems * itemHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = itemHeight(), top = (getHeight() - h) / 2;
		canvas.drawRect(0, top, w, top + h, band);
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			View item = currentItem + i < itemsCount() ? adapter.getItem(currentItem + i, null, null) : null;
			if (item == null)
				continue;
			item.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			item.layout(0, 0, w, h);
			canvas.save();
			canvas.translate(0, top + i * h + offset);
			canvas.saveLayerAlpha(0, 0, w, h, i == 0 ? 255 : 96);
			item.draw(canvas);
			canvas.restore();
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = event.getY();
			startItem = currentItem;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - startY;
			if (!scrolling) {
				if (itemsCount() == 0 || Math.abs(dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
					break;
				scrolling = true;
				for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners))
					l.onScrollingStarted(this);
			}
			int h = itemHeight();
			int target = Math.max(0, Math.min(itemsCount() - 1, startItem + Math.round(-dy / h)));
			// What is left of the drag after whole rows, shown as a shift of the rows.
			offset = Math.max(-h / 2f, Math.min(h / 2f, dy + (target - startItem) * h));
			if (target != currentItem) {
				int old = currentItem;
				currentItem = target;
				notifyChanged(old);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting the finger ends the scroll at once, with no fling or snap-back animation, so
			// scrolling listeners hear it finish straight away; android-wheel's WheelView keeps
			// scrolling and settles on an item before it reports the scroll finished.
			if (scrolling) {
				scrolling = false;
				offset = 0;
				invalidate();
				for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners))
					l.onScrollingFinished(this);
			}
			break;
		}
		return true;
	}
}
