/*
 * Books an in-shop visit with the service provider passed in the intent. It shows the provider's
 * name and address, lets the user pick a time and enter a name and phone, validates them, and
 * posts the reservation with the account's and provider's user sns. The request goes out without
 * its own handler, so the outcome arrives through the base activity's onDefaultSuccess and
 * onDefaultFailure.
 */
package com.zenronix.app.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.Provider;
import com.zenronix.app.entities.holder.SubmitResult;
import com.zenronix.app.ui.widgets.CustomTimePickerDialog;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 下店预约页面
 * 
 */
public class ActivityInshopBooking extends BaseActivity {
	/**
	 * Intent extra key for the Provider that this page books with.
	 */
	public static final String ARG_PROVIDER = "provider";
	
	private Provider provider;
	
	private TextView txvShopName;
	private TextView txvShopAddr;
	private EditText edtTime;
	private EditText edtUserPhone;
	private EditText edtUserName;
	private Button btnSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before setUpView, which fills the shop labels from it when it is present.
		provider = (Provider) getIntent().getSerializableExtra(ARG_PROVIDER);
		
		setContentView(R.layout.activity_inshop_booking);
		setCustomTitle("下店预约");
		setUpView();
		setABLeftVisible(true);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void setUpView() {
		txvShopName = (TextView) findViewById(R.id.txv_shopname);
		txvShopAddr = (TextView) findViewById(R.id.txv_shopaddr);
		edtTime = (EditText) findViewById(R.id.edt_time);
		edtUserPhone = (EditText) findViewById(R.id.edt_userphone);
		edtUserName = (EditText) findViewById(R.id.edt_username);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		
		edtTime.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				
				boolean ret = false;
				// Only the release opens the picker, and returning true consumes it; unlike the
				// at-home booking page, focus is not requested first.
				if(event.getAction() == MotionEvent.ACTION_UP){
					new CustomTimePickerDialog(context,
							new CustomTimePickerDialog.OnTimeSetLinetener() {

								@Override
								public void onTimeSet(String datetime) {
									((EditText)v).setText(datetime);
								}
					}, "请选择下店时间").show();
					ret = true;
				} 
				return ret;
			}
		});
		btnSubmit.setOnClickListener(this);
		
		if(provider != null){
			txvShopName.setText(provider.getPro_real_name()); //服务商姓名
			txvShopAddr.setText(provider.getPro_add()); // 服务商地址
		}
	}

	@Override
	protected void onLeftClick() {
		super.onLeftClick();
		finish();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_submit:
			if(checkInput()){
				bookingInshop();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Checks time, name, phone and then phone length, in that order, and stops at the first
	 * failure by focusing that field; only a trimmed length of 11 is tested.
	 */
	private boolean checkInput(){
		boolean result = false;
		if("".equals(edtTime.getText().toString().trim())){
			edtTime.requestFocus();
			Toast.makeText(context, "请输入下店时间", Toast.LENGTH_SHORT).show();
		} else if("".equals(edtUserName.getText().toString().trim())){
			edtUserName.requestFocus();
			Toast.makeText(context, "输入姓名", Toast.LENGTH_SHORT).show();
		} else if("".equals(edtUserPhone.getText().toString().trim())){
			edtUserPhone.requestFocus();
			Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else if(edtUserPhone.getText().toString().trim().length() != 11){
			edtUserPhone.requestFocus();
			Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
	
	private void bookingInshop(){
		// Both sns come from objects rather than the form: the logged-in account and the provider
		// from the intent.
		RequestParams params = new RequestParams("user_sn", application.getAccount().getUser_sn());
		params.add("provider_sn", provider.getUser_sn());//服务商SN
		params.add("date", edtTime.getText().toString().trim());
		params.add("tel_no", edtUserPhone.getText().toString().trim());
		params.add("user_name", edtUserName.getText().toString().trim());
		
		netManager.post("http://www.service-shop.example/phone/innReservation.do", params);
		// Shown after the request is queued; both default handlers dismiss it.
		showProgess();
	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		dismissProgress();
		SubmitResult result = JsonUtil.jsonToBean(new String(responseBody), SubmitResult.class);
		// A true flag returns RESULT_OK and closes the page; false keeps the form so the user can
		// correct it.
		if(result.getFlag()){
			Toast.makeText(context, "下店预约成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(context, "提交失败, 请检查", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onDefaultFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		dismissProgress();
		Toast.makeText(context, "提交失败, 请重试", Toast.LENGTH_SHORT).show();
	}
}
