/*
 * Lists in-shop bookings with shop name, address, booking time, a shop image, the user's rating
 * and an action label chosen from the booking state. Images load through the ImageLoader singleton
 * using options built once in the constructor. Each row view carries its holder, its record and
 * its state string as keyed tags for code that handles the row. setDatas keeps the caller's list
 * and addDatas appends to it.
 */
package com.zenronix.app.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenronix.app.R;
import com.zenronix.app.entities.InshopRecord;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class InshopAdapter extends BaseAdapter {
	private Context context;
	private List<InshopRecord> datas;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public InshopAdapter(Context context) {
		this.context = context;
		this.datas = new ArrayList<InshopRecord>();
		imageLoader = ImageLoader.getInstance();
		// Shows a loading placeholder, uses the fail image for empty URIs and errors, caches in
		// memory and on disk, scales exactly to the view and decodes as RGB_565; resetting before
		// loading clears any image a recycled row still shows.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_loading)
				.showImageForEmptyUri(R.drawable.ic_fail)
				.showImageOnFail(R.drawable.ic_fail).cacheOnDisk(true)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	public List<InshopRecord> getDatas() {
		return this.datas;
	}

	public void setDatas(List<InshopRecord> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	public void addDatas(List<InshopRecord> additions) {
		datas.addAll(additions);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return datas.size();
	}

	@Override
	public Object getItem(int position) {

		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.listitem_inshop, null);
			viewHolder.txvName = (TextView) convertView
					.findViewById(R.id.txv_name);
			viewHolder.txvAdd = (TextView) convertView
					.findViewById(R.id.txv_address);
			viewHolder.txvTime = (TextView) convertView
					.findViewById(R.id.txv_time);
			viewHolder.imgIcon = (ImageView) convertView
					.findViewById(R.id.imv_preview);
			viewHolder.ratting = (RatingBar) convertView
					.findViewById(R.id.rtb_rating);
			viewHolder.txvAction = (TextView) convertView
					.findViewById(R.id.txv_indictor);
			viewHolder.txvEvalTitle = (TextView) convertView
					.findViewById(R.id.txv_evaltitle);

		} else {
			// Every returned view gets its holder tag at the end of getView, so recycled ones have
			// it.
			viewHolder = (ViewHolder) convertView.getTag(R.id.key_holder);
		}
		InshopRecord data = datas.get(position);
		viewHolder.txvName.setText(data.getProvider_name());
		viewHolder.txvAdd.setText("店铺地址:" + data.getProvider_add());
		viewHolder.txvTime.setText("预约时间:" + data.getBook_time());
		String rating = data.getEvaluate();
		// A null or empty evaluation means unrated: a red label and an INVISIBLE bar that still
		// takes up its space.
		if (rating == null || rating.length() == 0) {
			// 无评分
			viewHolder.txvEvalTitle.setText(Html.fromHtml("我的评价: "
					+ "<font color='#" + context.getString(R.string.color_red)
					+ "'>未评价</font>"));
			viewHolder.ratting.setVisibility(View.INVISIBLE);
		} else {
			// A non-empty evaluation must parse as a float, e.g. "3.5" gives three and a half
			// stars.
			float score = Float.parseFloat(rating);
			viewHolder.txvEvalTitle.setText("我的评价: ");
			viewHolder.ratting.setVisibility(View.VISIBLE);
			viewHolder.ratting.setRating(score);

		}
		// 加载图片
		imageLoader.displayImage(
				"http://www.shop.example" + data.getPro_pic(), viewHolder.imgIcon,
				options);

		String flag = data.getBook_state();
		// BOOKING allows cancel or rate, DONE allows rating, and OVER, CANCEL and EVAL show final
		// labels; other states set no text here, and a null state throws NullPointerException on
		// equals.
		if (flag.equals("BOOKING")) {
			viewHolder.txvAction.setText("取消|评价 >");
		} else if (flag.equals("DONE")) {
			viewHolder.txvAction.setText("评价 >");
		} else if (flag.equals("OVER")) {
			viewHolder.txvAction.setText("已过期");
		} else if (flag.equals("CANCEL")) {
			viewHolder.txvAction.setText("已取消");
		} else if (flag.equals("EVAL")) {
			viewHolder.txvAction.setText("已评价");
		}
		convertView.setTag(R.id.key_holder, viewHolder);
		convertView.setTag(R.id.key_data, data);
		// Unlike the service details list, the flag tag here is the raw state string, not an int.
		convertView.setTag(R.id.key_flag, flag);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	private class ViewHolder {
		TextView txvName;
		TextView txvAdd;
		TextView txvTime;
		ImageView imgIcon;
		TextView txvAction;
		RatingBar ratting;
		TextView txvEvalTitle;

	}

}
