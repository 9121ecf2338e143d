// Stand-in for the kankan wheel widget, which can't be had here: what a WheelView shows, the
// item texts and their size, and who is told when they change.
package kankan.wheel.widget.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

public abstract class AbstractWheelTextAdapter {

	private final DataSetObservable observers = new DataSetObservable();
	/**
	 * Starts at 0, so the wheel keeps its own size, where kankan's adapter starts at 24.
	 */
	private int textSize;

	public abstract int getItemsCount();

	/** The text of the item at index, or null when there is no such item. */
	public abstract CharSequence getItemText(int index);

	/** Text size in sp; 0 leaves the wheel's own size. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getTextSize() {
		return textSize;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}

	protected void notifyDataChangedEvent() {
		observers.notifyChanged();
	}
}
