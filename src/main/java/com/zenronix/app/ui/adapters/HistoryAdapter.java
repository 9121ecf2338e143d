/*
 * Lists charge records, translating each business-type code and payment code into display text.
 * getType also sets the isConsume field, which getView reads straight after to decide whether the
 * amount gets a minus sign, so the field describes the row most recently bound. The list passed to
 * setDatas is kept by reference and addDatas appends to it.
 */
package com.zenronix.app.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenronix.app.R;
import com.zenronix.app.entities.ChargeRecord;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {

	private List<ChargeRecord> datas;
	private Context context;
	/**
	 * Written by getType and read in the same getView call; it carries no meaning between calls.
	 */
	private boolean isConsume;
	
	public HistoryAdapter(Context context){
		this.context=context;
		this.datas=new ArrayList<ChargeRecord>();
	}
	
	public List<ChargeRecord> getDatas(){
		return this.datas;
	}
	
	public void setDatas(List<ChargeRecord> datas){
		this.datas=datas;
		notifyDataSetChanged();
	}
	
	public void addDatas(List<ChargeRecord> additions){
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
		ViewHolder holder=null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=View.inflate(context, R.layout.listitem_history, null);
			holder.txvService=(TextView) convertView.findViewById(R.id.txv_service);
			holder.txvPrice=(TextView) convertView.findViewById(R.id.txv_price);
			holder.txvTime=(TextView) convertView.findViewById(R.id.txv_time);
			holder.txvPaid=(TextView) convertView.findViewById(R.id.txv_paid);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		ChargeRecord data=datas.get(position);
		// getType must run before the price line, since that line reads the isConsume it sets.
		holder.txvService.setText(getType(data.getBusi_name()));
		// E.g. PAY_BOOK with fee 50 shows "-¥50", while RECHARGE with fee 50 shows "¥50".
		holder.txvPrice.setText((isConsume?("-¥"):"¥")+data.getCharge_fee());
		holder.txvTime.setText(data.getCharge_time());
		holder.txvPaid.setText(getPaid(data.getPay_type()));
		return convertView;
	}
	private String getType(String code){
		String target;		
		if("PAY_BOOK".equals(code)){
			target="美容师上门服务";
			isConsume=true;
		}else if("RECHARGE".equals(code)){
			target="购买充值卡";
			isConsume=false;
		}else if("PAY_SERVICE".equals(code)){
			target="店内购买服务";
			isConsume=true;
		}else{
			// Any code not matched above, null included, falls back to in-shop product purchase
			// and counts as spending.
			target="店内购买产品";
			isConsume=true;
		}
		return target;
	}
	private String getPaid(String code){
		String target;		
		if("ACCT".equals(code)){
			target="余额支付";
		}else if("ZFB".equals(code)){
			target="支付宝支付";
		}else if("WY".equals(code)){
			target="网银支付";
		}else if("HAND".equals(code)){
			target="人工转账";
		}else{
			// Unknown or null payment codes show the catch-all payment label.
			target="其它方式支付";
		}
		
		return target;
	}
	
	private class ViewHolder{
		TextView txvService;
		TextView txvPrice;
		TextView txvTime;
		TextView txvPaid;
	}

}
