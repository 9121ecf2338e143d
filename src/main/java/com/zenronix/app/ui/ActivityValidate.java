/*
 * Lets the user prove ownership of a phone number for a password reset. It requests an SMS code,
 * shows a countdown on the code button and, once the four-digit code is accepted, opens the
 * password change screen with the returned account. The code request passes no handler of its own,
 * so it answers through onDefaultSuccess and onDefaultFailure, while submission uses
 * validateResponse. Countdown state lives in the application object; this screen reads it at start
 * and follows it through broadcasts received while it is alive.
 */
package com.zenronix.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.holder.SMSResult;
import com.zenronix.app.entities.holder.ValidateResult;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.activity_pw_reset)
public class ActivityValidate extends BaseActivity {
	
	/**
	 * Extra carrying the seconds left in an ACTION_ELPASE broadcast.
	 */
	public static final String ARG_COUNT = "arg_count";
	public static final String ACTION_ELPASE = "action_elpase";
	public static final String ACTION_FINISH = "action_finish";
	protected final int MSG_ELAPSE = 2;
	
	@ViewById(R.id.edt_phone)
	protected EditText edtPhone;
	
	@ViewById(R.id.edt_capthca)
	protected EditText edtCaptcha;
	
	@ViewById(R.id.btn_captcha)
	protected Button btnCaptcha;
	
	@ViewById(R.id.btn_submit)
	protected Button btnSubmit;
	
	/**
	 * Updates the code button from countdown broadcasts. Each tick shows the remaining seconds,
	 * and the finish action restores the label and re-enables the button. A tick without ARG_COUNT
	 * shows 0.
	 */
	protected BroadcastReceiver receiverCount = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ACTION_ELPASE)) {
				btnCaptcha.setText("" + intent.getIntExtra(ARG_COUNT, 0) + "秒");
			} else if(intent.getAction().equals(ACTION_FINISH)) {
				btnCaptcha.setText("获取验证码");
				btnCaptcha.setEnabled(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(ACTION_ELPASE);
		filter.addAction(ACTION_FINISH);
		// Registered here and removed in onDestroy, so ticks are shown only while this screen
		// exists.
		registerReceiver(receiverCount, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiverCount);
	}

	@AfterViews
	@Override
	protected void setUpView() {
		super.setUpView();
		setABLeftVisible(true);
		setCustomTitle("验证");
		
		// Reopening the screen during a running countdown keeps the button disabled and shows the
		// current count until the next broadcast.
		if(application.isCounting()) {
			btnCaptcha.setEnabled(false);
			btnCaptcha.setText("" + application.getCount() + "秒");
		}
	}
	
	@Override
	protected void onLeftClick() {
		super.onLeftClick();
		finish();
	}
	
	@Click({R.id.btn_submit, R.id.btn_captcha})
	protected void btnClick(View view) {
		switch (view.getId()) {
			case R.id.btn_submit:
				if(checkInput(true)) {
					validateCaptcha();
				}
				break;
			case R.id.btn_captcha:
				if(checkInput(false)) {
					// Disabled before the request so repeated taps cannot send several codes;
					// onGetCaptcahFail re-enables it on failure.
					btnCaptcha.setEnabled(false);
					getCaptcha();
				}
				break;
		}
	}
	
	/**
	 * Returns true only when the trimmed phone is non-empty and 11 characters long and, when
	 * submitCheck is true, the code is exactly four digits. Otherwise it focuses the bad field,
	 * shows a toast and returns false. For example, a code of 12a4 or 123 fails the submit check.
	 */
	protected boolean checkInput(boolean submitCheck) {
		if("".equals(edtPhone.getText().toString().trim())) {
			edtPhone.requestFocus();
			Toast.makeText(context, "请填写手机号码", Toast.LENGTH_SHORT).show();
		} else if(edtPhone.getText().toString().trim().length() != 11) {
			edtPhone.requestFocus();
			Toast.makeText(context, "手机号码格式不符", Toast.LENGTH_SHORT).show();
		} else if(submitCheck) {
			if("".equals(edtCaptcha.getText().toString().trim())) {
				edtCaptcha.requestFocus();
				Toast.makeText(context, "请填写验证码", Toast.LENGTH_SHORT).show();
			} else if(!edtCaptcha.getText().toString().trim().matches("[0-9]{4}")) {
				edtCaptcha.requestFocus();
				Toast.makeText(context, "验证码格式不符", Toast.LENGTH_SHORT).show();
			} else {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	protected void getCaptcha() {	
		RequestParams params = new RequestParams("userTel", edtPhone.getText().toString().trim());
		netManager.post("http://www.service.example/phone/sendMsgForForgetPwd.do", params);
	}
	
	/**
	 * Called from both failure paths of the code request; it re-enables the button so the user can
	 * retry.
	 */
	protected void onGetCaptcahFail(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		btnCaptcha.setEnabled(true);
	}
	
	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		SMSResult result = JsonUtil.jsonToBean(new String(responseBody), SMSResult.class);
		
		// The server's result state decides success even when the HTTP call itself succeeded; only
		// then does the application start the countdown.
		if(result.getResultState()) {
			Toast.makeText(context, "验证码已发送到您手机, 请留意短信", Toast.LENGTH_SHORT).show();
			application.startCouting();
		} else {
			onGetCaptcahFail("获取验证码失败: " + result.getResultMsg());
		}
	}

	/**
	 * 获取验证码请求失败回调
	 */
	@Override
	public void onDefaultFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		onGetCaptcahFail("获取验证码失败, 请重试");
	}
	
	protected void validateCaptcha() {	
		RequestParams params = new RequestParams("userTel", edtPhone.getText().toString().trim());  
		params.add("chkCode", edtCaptcha.getText().toString().trim());  
		netManager.post("http://www.service.example/phone/chkForgetCode.do", params, validateResponse);
		showProgess();
	}
	
	protected AsyncHttpResponseHandler validateResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			dismissProgress();
			
			Toast.makeText(context, "提交验证失败, 请重试", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			dismissProgress();
			ValidateResult holder = JsonUtil.jsonToBean(new String(responseBody), ValidateResult.class);
			
			if(holder.getResultState()) {
				// The account returned by the server is passed to the next screen, and this one
				// closes so going back skips the code step.
				ActivityPWChange_.intent(context).account(holder.getData()).start();
				finish();
			} else {
				Toast.makeText(context, "验证失败, 请检查验证码", Toast.LENGTH_SHORT).show();
			}
		}
	};

}
