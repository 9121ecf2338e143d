/*
 * Shows a customer's service records, turning each record's service state and evaluation score
 * into a subtitle, a rating line, a coloured HTML status label, arrow visibility and an action
 * flag. getView stores the holder, the record and the flag as keyed tags on each row view, so code
 * holding the row can read which action applies. The list passed to setDatas is kept by reference
 * and addDatas appends to it.
 */
package com.zenronix.app.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenronix.app.R;
import com.zenronix.app.entities.HomeRecordDetail;

import java.util.ArrayList;
import java.util.List;

//-----------------预约详情列表数据适配器
public class DetailsAdapter extends BaseAdapter {

	/**
	 * Action flags stored under key_flag on each row; only FLAG_FINISH rows have the arrow hidden.
	 */
	public static final int FLAG_FINISH = 0;// 已完成
	public static final int FLAG_NEW_BOOKING = 1;// 预约新服务
	public static final int FLAG_COMMENT = 2 ;//先去评价
	public static final int FLAG_COMBINE=3;//评价|修改预约
	public static final int FLAG_EDIT_BOOKING=4;//修改预约
	private Context context;
	private List<HomeRecordDetail> datas;

	public DetailsAdapter(Context context) {
		this.context = context;
		datas = new ArrayList<HomeRecordDetail>();
	}

	public List<HomeRecordDetail> getDatas() {
		return datas;
	}

	public void setDatas(List<HomeRecordDetail> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	public void addDatas(List<HomeRecordDetail> additions) {
		this.datas.addAll(additions);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int pos) {
		return datas.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.listitem_pkg_detail,
					null);
			viewHolder = new ViewHolder();
			viewHolder.mainTitle = (TextView) convertView
					.findViewById(R.id.txv_title);
			viewHolder.subTitle = (TextView) convertView
					.findViewById(R.id.txv_subtitle);
			viewHolder.status = (TextView) convertView
					.findViewById(R.id.txv_status);
			viewHolder.rating = (RatingBar) convertView
					.findViewById(R.id.rtb_eval);
			viewHolder.arrow = (ImageView) convertView
					.findViewById(R.id.imv_down_arrow);
			viewHolder.ratingTitle = (TextView) convertView
					.findViewById(R.id.txv_rating_title);
		} else {
			// Recycled views carry their holder under key_holder, set at the end of getView.
			viewHolder = (ViewHolder) convertView.getTag(R.id.key_holder);
		}
		HomeRecordDetail data = (HomeRecordDetail) getItem(position);
		String subTitleStr = "服务时间: ";
		String ratingTitleStr = "评价: ";
		boolean showArrow = false;
		boolean hideStar=false;//初始化时假定已评价，显示评星
		String stausStr = "";
		int flag;
		String state=data.getServ_state();
		//--------------评分情况
		if(data.getEval_score()==null||"".equals(data.getEval_score())){
			// A null or empty score counts as not yet evaluated and hides the stars.
			hideStar=true;
		}
		
		// State mapping: PAYED is unbooked and always hides stars; OVER gives FLAG_COMMENT without
		// a score or FLAG_FINISH with one; any other state allows editing, FLAG_COMBINE without a
		// score or FLAG_EDIT_BOOKING with one.
		if ("PAYED".equals(state)) {
			// 等待预约中
			subTitleStr += "尚未预约";
			ratingTitleStr += "尚未评价";
			// The colour resource is written after '#' inside a font tag, which Html.fromHtml
			// renders as coloured text.
			stausStr = "<font color='#" + context.getString(R.string.color_red)
					+ "'>马上预约</font>";
			showArrow = true;
			flag = FLAG_NEW_BOOKING;
			hideStar=true;
		} else if("OVER".equals(state)){
			subTitleStr += data.getDate();
			if(hideStar){
				ratingTitleStr += "尚未评价";
				showArrow=true;
				stausStr = "<font color='#" + context.getString(R.string.color_blue)
						+ "'>评价</font>";
				flag=FLAG_COMMENT;
			}else{
				stausStr = "<font color='#"
						+ context.getString(R.string.color_green)
						+ "'>已完成</font>";
				showArrow = false; //已完成状态，不显示右侧箭头
				flag=FLAG_FINISH;
			}
			
		}else {
			subTitleStr += data.getDate();
			showArrow = true;
			if (hideStar) {
				ratingTitleStr += "尚未评价";// 该业务状态下暂未评分
				stausStr = "<font color='#"
						+ context.getString(R.string.color_blue) + "'>修改|评价</font>";
				flag = FLAG_COMBINE;
			} else {
				stausStr = "<font color='#"
						+ context.getString(R.string.color_blue) + "'>修改</font>";
				flag = FLAG_EDIT_BOOKING;
			}
		}

		viewHolder.mainTitle.setText(data.getService_name());
		viewHolder.subTitle.setText(subTitleStr);
		viewHolder.ratingTitle.setText(ratingTitleStr);
		viewHolder.status.setText(Html.fromHtml(stausStr));
		if (!hideStar) {
			// 显示评分控件
			viewHolder.rating.setVisibility(View.VISIBLE);
			// Reached only with a non-empty score, parsed as a whole number, so "4" gives four
			// stars.
			int r = Integer.parseInt(data.getEval_score());
			viewHolder.rating.setRating(r);
		} else {
			viewHolder.rating.setVisibility(View.GONE);
		}
		// INVISIBLE keeps the arrow's space in the layout, while the rating bar above uses GONE
		// and collapses.
		viewHolder.arrow.setVisibility(showArrow ? View.VISIBLE : View.INVISIBLE);
		// 绑定数据，缓存holer and flag
		convertView.setTag(R.id.key_holder, viewHolder);
		// Tags are set on every returned row, which is how freshly inflated views get their holder
		// under key_holder; the record and the flag sit alongside under their own keys.
		convertView.setTag(R.id.key_data,data);
		convertView.setTag(R.id.key_flag, flag);
		return convertView;
	}

	class ViewHolder {
		TextView mainTitle;
		TextView subTitle;
		TextView ratingTitle;
		TextView status;
		RatingBar rating;
		ImageView arrow;
	}
}
