/*
 * Lists a service package's reviews beneath a single header row that describes the package.
 * Position 0 is always the header built from the ServicePackageConfig, and each later position
 * shows the review at position minus one, so the row count is the review count plus one. The two
 * row types inflate different layouts and keep separate holder classes in the view tag. info is
 * extra text appended to the header title and is redrawn by setInfo.
 */
package com.zenronix.app.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenronix.app.R;
import com.zenronix.app.entities.EvaluationInfo2;
import com.zenronix.app.entities.ServicePackageConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 消费评价适配器
 */
public class CommentsAdapter extends BaseAdapter {

	private Context context;	
	private List<EvaluationInfo2> comments;
	public static final int TYPE_HEADER=0;
	public static final int TYPE_NORMAL=1;
	private ServicePackageConfig config;
	private View.OnClickListener lsn;
	
	private String info;
	
	public CommentsAdapter(Context context,ServicePackageConfig config,View.OnClickListener l){
		this.context=context;
		this.config=config;
		this.lsn=l;
		this.info="";
		initData();
	}

	private void initData() {		
		comments=new ArrayList<EvaluationInfo2>();
	}
	
	public List<EvaluationInfo2> getComments(){
		return comments;
	}
	
	public void setData(List<EvaluationInfo2> comments,ServicePackageConfig config){
		// Keeps the caller's list itself, so a later addData appends to that same list.
		this.comments=comments;
		this.config=config;
		notifyDataSetChanged();
	}
	public void addData(List<EvaluationInfo2> adds){
		comments.addAll(adds);
		notifyDataSetChanged();
	}
	
	public void setInfo(String info){
		this.info=info;
		notifyDataSetChanged();
	}
	public void resetInfo(){
		this.info="";
	}
	@Override
	public int getCount() {
		// One extra row for the header: with 3 reviews this returns 4, and an empty list still
		// shows the header.
		return comments.size()+1;
	}

	@Override
	public Object getItem(int position) {		
		// Returns the position as an Integer, not a review.
		return position;
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		HeaderHolder hHolder = null;
		View view=null;
		// Recycle ViewHolder's items
		if (convertView == null) {
			if(getItemViewType(position)==TYPE_HEADER){
				hHolder = new HeaderHolder();
				view = View.inflate(context, R.layout.header_pkg_desc, null);
				hHolder.pkgName = (TextView) view.findViewById(R.id.txv_pkg_name);
				hHolder.times=(TextView) view.findViewById(R.id.txv_times);
				hHolder.evals = (TextView) view.findViewById(R.id.txv_evals);
				hHolder.content = (TextView) view.findViewById(R.id.txv_content);
				hHolder.btnAddGo = (Button) view.findViewById(R.id.btn_add_go);
				hHolder.btnAddStay = (Button) view.findViewById(R.id.btn_add_stay);
				
				view.setTag(hHolder);
			}else{
				viewHolder = new ViewHolder();
				view = View.inflate(context, R.layout.listitem_comment, null);
				viewHolder.content = (TextView) view.findViewById(R.id.txv_content);
				viewHolder.rating = (RatingBar) view.findViewById(R.id.rtb_comment);
				viewHolder.name = (TextView) view.findViewById(R.id.txv_name);
				viewHolder.time = (TextView) view.findViewById(R.id.txv_time);
				view.setTag(viewHolder);
			}
		} else {
			view = convertView;
			// Because getViewTypeCount returns 2, the list only hands back a recycled view of the
			// same type, so this cast matches the holder made for that type.
			if(getItemViewType(position)==TYPE_HEADER){
				hHolder=(HeaderHolder) convertView.getTag();
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
		}
		if(getItemViewType(position)==TYPE_HEADER){
			StringBuilder sb=new StringBuilder();
			// Header title is name, two spaces, price, 元 and any info text, e.g. price 99 with
			// empty info gives "Name  99元".
			sb.append(config.getPkg_name()).append("  ")
				.append(config.getPkg_price()).append("元")
				.append(info);
			hHolder.pkgName.setText(sb.toString());
			sb=new StringBuilder();
			sb.append("    ");
			sb.append(config.getPkg_content());
			// Trimmed tips are added after a blank line only when non-empty; getPkg_tips must not
			// return null here.
			String tips=config.getPkg_tips().trim();
			if(!"".equals(tips)){
				sb.append("\n\n").append(tips);
			}
			hHolder.content.setText(sb.toString());
			hHolder.evals.setText(config.getEval_times());
			hHolder.times.setText(config.getService_times());
			
			// Both header buttons share one listener, which has to tell them apart by the clicked
			// view.
			hHolder.btnAddStay.setOnClickListener(lsn);
			hHolder.btnAddGo.setOnClickListener(lsn);
		}else{
			// Shift by one because position 0 is the header.
			EvaluationInfo2 comment = comments.get(position-1);
			viewHolder.content.setText(comment.getContent());
			viewHolder.time.setText(comment.getDatetime());
			viewHolder.name.setText(comment.getUserName());
			// The score string is parsed as a float for the rating bar; an empty or non-numeric
			// score throws NumberFormatException.
			float score = Float.parseFloat(comment.getScore());
			viewHolder.rating.setRating(score);
		}
		
		return view;
	}
	
	@Override
	public boolean hasStableIds() {		
		return true;
	}
	

	@Override
	public int getViewTypeCount() {		
		return 2;
	}

	@Override
	public int getItemViewType(int position) {		
		if(position==0){
			return TYPE_HEADER;
		}
		return TYPE_NORMAL;
	}

	private class HeaderHolder {
		TextView pkgName;
		TextView evals;
		TextView times;
		TextView content;
		Button btnAddStay;
		Button btnAddGo;
	}

	private class ViewHolder {
		TextView content;
		TextView time;
		TextView name;
		RatingBar rating;
	}

}
