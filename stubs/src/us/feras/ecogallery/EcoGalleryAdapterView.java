// Stand-in for the EcoGallery library, which can't be had here: the view type its selection
// listener is told about (EcoGallery is one).
package us.feras.ecogallery;

import android.view.View;
import android.widget.Adapter;

/**
 * An interface here, so EcoGallery can extend Gallery; the library's own is an abstract ViewGroup
 * class.
 */
public interface EcoGalleryAdapterView<T extends Adapter> {

	interface OnItemSelectedListener {

		void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(EcoGalleryAdapterView<?> parent);
	}
}
