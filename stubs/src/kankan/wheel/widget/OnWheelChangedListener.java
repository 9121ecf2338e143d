// Stand-in for the kankan wheel widget, which can't be had here: told when the user moves a
// WheelView's current item.
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
