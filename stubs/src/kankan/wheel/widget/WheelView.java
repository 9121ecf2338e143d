// Stand-in for the kankan wheel widget, which can't be had here: Android's NumberPicker does
// the work, showing the adapter's item texts. The user's moves reach the changing listeners
// with the old and new index; a data change shows the new items and keeps the current index,
// within the new count, until setCurrentItem moves it.
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends NumberPicker {

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private AbstractWheelTextAdapter adapter;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				for (OnWheelChangedListener listener : changingListeners) {
					listener.onChanged(WheelView.this, oldVal, newVal);
				}
			}
		});
		refresh();
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(dataObserver);
		refresh();
	}

	public int getCurrentItem() {
		return getValue();
	}

	/**
	 * Unlike kankan's wheel, which tells its changing listeners, this tells no one, since
	 * NumberPicker.setValue does not call the value-change listener.
	 */
	public void setCurrentItem(int index) {
		setValue(index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void refresh() {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		// NumberPicker needs at least one row, so an empty wheel shows one blank row.
		String[] texts = new String[Math.max(count, 1)];
		texts[0] = "";
		for (int i = 0; i < count; i++) {
			texts[i] = String.valueOf(adapter.getItemText(i));
		}
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(texts.length - 1);
		setDisplayedValues(texts);
		setWrapSelectorWheel(false);
		if (adapter != null && adapter.getTextSize() > 0) {
			setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					adapter.getTextSize(), getResources().getDisplayMetrics()));
		}
	}
}
