/*
 * Runs the login screen: a banner pager that advances on a timer, a captcha image fetched from the
 * server, and a phone/password form posted through the shared netManager. onCreate wires the
 * views, sizes the banner, schedules the first banner message and requests a captcha; each banner
 * tick then reschedules itself until onDestroy removes it. The captcha reply goes to its own
 * handler, and the login reply is handled in onDefaultSuccess and onDefaultFailure. A successful
 * login, or a registration that returns RESULT_OK, sets RESULT_OK and finishes, so the caller sees
 * both outcomes the same way.
 */
package com.zenronix.app.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.holder.UserAccountHolderMain;
import com.zenronix.app.ui.adapters.ViewPagerAdapter;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

public class ActivityLogin extends BaseActivity implements Handler.Callback {

	/**
	 * The only message what value that handleMessage acts on.
	 */
	private static final int MSG_UPDATE_BANNER = 1;
	public static final int REQUEST_CODE_REGISTER = 2;

	private ImageLoader imageLoader;

	private ImageView imvPoster;
	private ViewPager vpgBanner;
	private EditText edtPhone;
	private EditText edtPassword;
	private EditText edtCaptcha;
	private ImageView imvCaptCha;
	private View txvForget;
	private Button btnLogin;

	private Handler handler;
	/**
	 * Delay in milliseconds (20000 ms, that is 20 s) used both for the first banner step and for
	 * every later one.
	 */
	private int timeInterval = 20000;
	/**
	 * Page the timer last moved to; cycles 0, 1, 2 to match the three banner drawables.
	 */
	private int bannerIndex;
	/**
	 * Code from the last captcha reply; null until the first reply arrives, and checkInput rejects
	 * every entry while it is null.
	 */
	private String captchaCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(this);
		imageLoader = ImageLoader.getInstance();
		setContentView(R.layout.activity_login);
		setUpView();
		initView();
		// Scheduled after setUpView so vpgBanner is already set when the first tick reaches
		// handleMessage.
		handler.sendEmptyMessageDelayed(MSG_UPDATE_BANNER, timeInterval);
		setABLeftVisible(true);
		setABRightStyle("注册");
		getCaptcha();
	}

	@Override
	protected void setUpView() {
		imvPoster = (ImageView) findViewById(R.id.imv_poster);
		vpgBanner = (ViewPager) findViewById(R.id.vpg_banner);
		edtPhone = (EditText) findViewById(R.id.edt_phone);
		edtPassword = (EditText) findViewById(R.id.edt_pw);
		btnLogin = (Button) findViewById(R.id.btn_login);
		edtCaptcha = (EditText) findViewById(R.id.edt_capthca);
		imvCaptCha = (ImageView) findViewById(R.id.imv_capthca);
		txvForget = findViewById(R.id.txv_forget);
		// This activity is the click listener for all three views; onClick tells them apart by
		// view id.
		txvForget.setOnClickListener(this);
		imvCaptCha.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		// Three pages; the wrap test in handleMessage (bannerIndex > 2) must change if this array
		// does.
		vpgBanner.setAdapter(new ViewPagerAdapter(this, new int[]{R.drawable
				.pic_banner1, R.drawable.pic_banner2, R.drawable
				.pic_banner3}));
		// the banner only changes automatically, swiping is blocked
		vpgBanner.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	private void initView(){
		Resources res = getResources();
		int screenWidth = res.getDisplayMetrics().widthPixels;
		// With base 1 and parent base screenWidth, a parent-relative fraction scales by the screen
		// width: a value of 40%p on a 1080 px wide screen gives 432 px.
		int bannerHeight = (int) res.getFraction(
				R.fraction.login_banner_heght_fraction,1, screenWidth);
		vpgBanner.getLayoutParams().height = bannerHeight;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the pending message ends the self-rescheduling loop so no tick reaches the
		// pager after destroy.
		handler.removeMessages(MSG_UPDATE_BANNER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent
			data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful registration is passed on to the caller as a successful login.
		switch (requestCode) {
		case REQUEST_CODE_REGISTER:
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
			break;
		default:
			break;
		}
	}


	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_UPDATE_BANNER:
			// For example index 2 becomes 3, which wraps to 0, so pages run 0, 1, 2, 0 and so on.
			bannerIndex++;
			if (bannerIndex > 2) {
				bannerIndex = 0;
			}
			vpgBanner.setCurrentItem(bannerIndex, true);
			handler.sendEmptyMessageDelayed(MSG_UPDATE_BANNER, timeInterval);
			break;
		default:
			break;
		}
		// Returning false also lets the Handler's own handleMessage run; a plain Handler's does
		// nothing.
		return false;
	}
	
	/**
	 * Dedicated reply handler so the captcha response never reaches onDefaultSuccess; it reads
	 * "src" as a path appended to the host and keeps "code" for checkInput, and any exception
	 * while reading the body, either field or starting the image load shows the same toast as a
	 * network failure.
	 */
	private AsyncHttpResponseHandler capthaResponse = new AsyncHttpResponseHandler(){
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			try {
				String response = new String(responseBody);
				String imgUrl = JsonUtil
						.getJsonValue(response, "src").toString();
				captchaCode = JsonUtil.getJsonValue(response, "code").toString();
				imageLoader.displayImage("http://www.shopapp.example" + imgUrl, imvCaptCha);
			} catch (Exception e) {
				Toast.makeText(context, "获取验证码失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			Toast.makeText(context, "获取验证码失败", Toast.LENGTH_SHORT).show();
		};
		
	};
	
	private void getCaptcha(){
		// Each call replaces both the image and captchaCode; it runs on create, on tapping the
		// image and after a mismatch.
		netManager.post("http://www.shopapp.example/captcha.do", capthaResponse);
	}

	private void login() {
		InputMethodManager imm = (InputMethodManager) getSystemService
				(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard tied to the login button's window before the request starts.
		imm.hideSoftInputFromWindow(btnLogin.getWindowToken(), 0);

		RequestParams params = new RequestParams("userName", edtPhone.getText()
				.toString().trim());
		params.add("userPwd", edtPassword.getText().toString().trim());
		// The progress view shown here is dismissed by both onDefaultSuccess and onDefaultFailure.
		showProgess();

		netManager.post("https://www.shopapp.example/phone/doLogin.do", params);
	}

	@Override
	public void onDefaultFailure(int statusCode, Header[] headers, byte[]
			responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		dismissProgress();
		Toast.makeText(this, "网络出错, 请重试", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers, byte[]
			responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		dismissProgress();
		UserAccountHolderMain holder = JsonUtil.jsonToBean(new String
				(responseBody), UserAccountHolderMain.class);
		// A reply without user_main counts as a failed login, and the server's resultMsg is
		// appended to the toast.
		if (holder.getUser_main() == null) {
			Toast.makeText(this, "登陆失败, " + holder.getResultMsg(), Toast
					.LENGTH_SHORT).show();
		} else {
			userLogin(holder.getUser_main());
			Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every exit path (back button, success, registration) goes through here, so all of them
		// use the slide-down animation.
		overridePendingTransition(0, R.anim.slide_down_out);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_login:
			if (checkInput()) {
				login();
			}
			break;
		case R.id.txv_forget:
			Intent validate = new Intent(context,ActivityValidate_.class);
			startActivity(validate);
			break;
		case R.id.imv_capthca:
			getCaptcha();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onLeftClick() {
		super.onLeftClick();
		finish();
	}
	
	@Override
	protected void onRightClick() {
		super.onRightClick();
		Intent registerAct = new Intent(this,ActivityRegister.class);
		startActivityForResult(registerAct, REQUEST_CODE_REGISTER);
	}

	private boolean checkInput() {
		boolean result = false;
		// Checks run in order and stop at the first failure, which shows a toast and focuses that
		// field; the phone must be exactly 11 characters after trimming, so a 10-digit entry is
		// rejected.
		if (edtPhone.getText().toString().trim().equals("")) {
			Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
			edtPhone.requestFocus();
		} else if (edtPhone.getText().toString().trim().length() != 11) {
			Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
			edtPhone.requestFocus();
		} else if (edtPassword.getText().toString().equals("")) {
			Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
			edtPassword.requestFocus();
		}  else if ("".equals(edtCaptcha.getText().toString().trim())) {
			Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
			edtCaptcha.requestFocus();
		} else if(captchaCode == null || !captchaCode.equals(edtCaptcha.getText().toString().trim())){
			Toast.makeText(context, "验证码不符", Toast.LENGTH_SHORT).show();
			edtCaptcha.requestFocus();
			getCaptcha();
		} else {
			result = true;
		}
		return result;
	}
}
