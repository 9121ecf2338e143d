// Stand-in for the kankan wheel widget, which can't be had here: shows the whole numbers from
// min to max inclusive.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private final int min;
	private final int max;

	public NumericWheelAdapter(Context context, int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public int getItemsCount() {
		return max - min + 1;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return Integer.toString(min + index);
	}
}
