// Stand-in for the kankan wheel widget, which can't be had here: shows an array's items by
// their toString().
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	// Subclasses read and replace this array by reflection under this name.
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length) {
			return null;
		}
		return items[index].toString();
	}
}
