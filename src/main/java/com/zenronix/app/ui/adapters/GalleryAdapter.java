/*
 * Shows service packages as gallery cells, each with an image and the package name. Images load
 * through the shared ImageLoader singleton with the display options passed in. The package list is
 * held by reference rather than copied, and cell views are recycled through a holder kept in the
 * plain view tag.
 */
package com.zenronix.app.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenronix.app.R;
import com.zenronix.app.entities.ServicePackageConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

	private ArrayList<ServicePackageConfig> pkgList;
	private Context context;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	public GalleryAdapter(Context context, DisplayImageOptions options,
			ArrayList<ServicePackageConfig> pkgList) {
		this.context = context;
		this.pkgList = pkgList;
		this.options = options;
		imageLoader = ImageLoader
				.getInstance();
	}

	@Override
	public int getCount() {
		return pkgList.size();
	}

	@Override
	public Object getItem(int position) {
		return pkgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holer = null;
		// Recycle ViewHolder's items
		if (convertView == null) {
			holer = new ViewHolder();
			convertView = View.inflate(context, R.layout.galleryitem_service,
					null);
			holer.icon = (ImageView) convertView.findViewById(R.id.imv_item);
			holer.title = (TextView) convertView.findViewById(R.id.txv_item);
			convertView.setTag(holer);
		} else {
			// Recycled cells reuse the holder stored as the view's plain tag.
			holer = (ViewHolder) convertView.getTag();
		}

		ServicePackageConfig data = (ServicePackageConfig) getItem(position);

		// The image URL is a fixed host prefix plus the package's image path; the loader fills the
		// icon using the supplied options.
		imageLoader.displayImage("http://www.shop.example/"+data.getPkg_img(), holer.icon,
				options);
		holer.title.setText(data.getPkg_name());

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
