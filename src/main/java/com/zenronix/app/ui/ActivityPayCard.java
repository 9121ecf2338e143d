/*
 * Shows the fee and serial number of a charge record passed in the launching intent, and allows
 * payment only after a phone number and a captcha are entered. A new captcha is fetched on every
 * resume, and its answer arrives through the base class's default network callbacks, which fill
 * captchaCode for inputCheck. Once the input passes, the AliPay SDK runs on a worker thread, and
 * its result string is posted back to mHandler on the main thread. That handler either sets
 * success and finishes, or shows a failure. onDestroy reads success, and if it is still false it
 * posts a cancel request for the same charge serial.
 */
package com.zenronix.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.billing.Result;
import com.zenronix.app.entities.ChargeRecord;
import com.zenronix.app.entities.holder.SubmitResult;
import com.zenronix.app.utils.AlipayUtil;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

public class ActivityPayCard extends BaseActivity {
	public final static String TAG = "ActivityPay";
	public static final String ARG_CHARGE_RECORD = "arg_charge_record";
	public static final String ARG_BODY = "arg_body";
	public static final String ARG_SUBJECT = "arg_subject";

	/**
	 * Read from the extras in onCreate, then dereferenced by initView, onDestroy and
	 * alipayOnClick, so the launching intent must supply it.
	 */
	private ChargeRecord chargeRecord;
	private ImageLoader imageLoader;
	/**
	 * captchaCode stays null until the first captcha response is parsed, so until then the equals
	 * check in inputCheck rejects every entry.
	 */
	private String body, subject, captchaCode;

	// --------------------------InstanceViews--------------------------

	private ImageButton imbAlipay;
	private TextView txvFee, txvChargeSN;
	private EditText edtPhone, edtCapthca;
	private ImageView imvCapthca;

	/**
	 * Set only in mHandler when the payment result matches the success status. onDestroy reads it
	 * to decide whether to cancel the charge.
	 */
	private boolean success = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setUpView, because initView reads chargeRecord. getExtras() is null if
		// the intent carries no extras, which would throw here.
		obtainExtras();
		imageLoader = ImageLoader.getInstance();
		setContentView(R.layout.activity_pay_card);
		setUpView();
		setABLeftVisible(true);
		setCustomTitle("支付");
	}

	private void obtainExtras() {
		chargeRecord = (ChargeRecord) getIntent().getExtras().getSerializable(
				ARG_CHARGE_RECORD);
		body = getIntent().getExtras().getString(ARG_BODY);
		subject = getIntent().getExtras().getString(ARG_SUBJECT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!success) {
			// Reached whenever the activity is destroyed without a successful payment, including
			// after the left button or the back key.
			cancelPay(chargeRecord.getCharge_sn());
		}
	}

	protected void setUpView() {
		super.setUpView();
		contentView = findViewById(R.id.content_view);
		txvFee = (TextView) findViewById(R.id.txv_fee);
		txvChargeSN = (TextView) findViewById(R.id.txv_charge_sn);
		edtPhone = (EditText) findViewById(R.id.edt_phone);
		edtCapthca = (EditText) findViewById(R.id.edt_capthca);
		imvCapthca = (ImageView) findViewById(R.id.imv_capthca);
		imbAlipay = (ImageButton) findViewById(R.id.btn_alipay);
		
		imvCapthca.setOnClickListener(this);
		imbAlipay.setOnClickListener(this);
		initView();
	}

	private void initView() {
		// The colour resource is placed directly after '#', so it must hold bare hex digits.
		String htmlStr = "支付金额 <big><font color='#" + getString(R.string.color_red) +"'>"
				+ chargeRecord.getCharge_fee() + " 元</font></big> ";
		txvFee.setText(Html.fromHtml(htmlStr));
		txvChargeSN.setText("交易流水号: " + chargeRecord.getCharge_sn());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including after returning from the payment screen, so the code in
		// captchaCode always matches the image being shown.
		getCaptcha();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_alipay:
			if (inputCheck()) {
				alipayOnClick();
			}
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

	/**
	 * The checks run in order: empty phone, empty captcha, wrong captcha. The first failure shows
	 * a toast and moves focus, so only one message appears at a time. A wrong answer also loads a
	 * new captcha. The comparison is case-sensitive against the trimmed input.
	 */
	private boolean inputCheck() {
		boolean result = false;
		if ("".equals(edtPhone.getText().toString().trim())) {
			Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
			edtPhone.requestFocus();
		} else if ("".equals(edtCapthca.getText().toString().trim())) {
			Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
			edtCapthca.requestFocus();
		} else if (!edtCapthca.getText().toString().trim().equals(captchaCode)) {
			Toast.makeText(context, "验证码不正确", Toast.LENGTH_SHORT).show();
			edtCapthca.requestFocus();
			getCaptcha();
		} else {
			result = true;
		}
		return result;

	}

	private void cancelPay(String chargeSn) {
		AsyncHttpClient client = new AsyncHttpClient();
		// The timeout is 3000 ms. This is called from onDestroy, so the reply arrives after the
		// screen is gone and is only logged.
		client.setTimeout(3000);
		RequestParams params = new RequestParams("charge_sn", chargeSn);
		client.post("http://www.shop.example/phone/cancelChargeRecord.do", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						SubmitResult result = JsonUtil.jsonToBean(new String(
								responseBody), SubmitResult.class);
						if (result.getFlag()) {
							Log.i(TAG, "取消订单成功");
						} else {
							Log.i(TAG, "取消订单失败");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						super.onFailure(statusCode, headers, responseBody,
								error);
						Log.e(TAG, "取消订单失败");
					}

				});
	}

	// 获取验证码
	private void getCaptcha() {
		// No handler is passed, so the reply goes to onDefaultSuccess or onDefaultFailure below.
		// Those callbacks are shared with any other netManager request this activity makes.
		netManager.post("http://www.shop.example/captcha.do");
	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		try {
			String response = new String(responseBody);
			// The reply is expected to carry "src", a path appended to the host, and "code", the
			// answer. Any exception while reading them is caught below and shown as a captcha
			// failure.
			String imgUrl = JsonUtil.getJsonValue(response, "src").toString();
			captchaCode = JsonUtil.getJsonValue(response, "code").toString();
			imageLoader.displayImage("http://www.shop.example" + imgUrl,
					imvCapthca);
		} catch (Exception e) {
			Toast.makeText(context, "获取验证码失败", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onDefaultFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		Toast.makeText(context, "获取验证码失败", Toast.LENGTH_SHORT).show();
	}

	public static final int MSG_PAY_FINISH = 1;

	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PAY_FINISH:
				// The raw SDK string is parsed into a status array. Only results[1] decides
				// success, and results[0] is appended to the failure toast. A parse error or a
				// short array ends in the generic failure toast.
				Result result = new Result((String)msg.obj); 
				try { 
					result.parseResult();
					String[] results = result.getResultStatus();
					if (results[1].equals("9000")) {
						Toast.makeText(context, "支付成功", Toast.LENGTH_LONG).show();
						// success is set before finish() so that onDestroy skips cancelPay for a
						// completed payment.
						success = true;
						finish();
						
					} else {
						Toast.makeText(context, "支付失败, " + results[0], Toast.LENGTH_LONG).show();
					}
					
				        
				} catch (Exception e) { 
				        Toast.makeText(context, "支付失败", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				} 
				break;

			default:
				break;
			}
		}
		
	};
	
	
	public void alipayOnClick() {
		
		try {
			// The order info is built from the charge serial, the fee converted to a string, and
			// the subject and body taken from the extras.
			String info = AlipayUtil.getInstance()
					.createNewInfo(
							chargeRecord.getCharge_sn(),
							"" + chargeRecord.getCharge_fee(), subject,
							body);
			// alipay.pay blocks until the user finishes, so it runs off the main thread. Its
			// result goes back through mHandler, because toasts and finish() must run on the main
			// thread.
			Thread payThread = new Thread() {

				@Override
				public void run() {
					AliPay alipay = new AliPay(ActivityPayCard.this,
							mHandler);
					String result = alipay.pay(info);
					Log.i(TAG, "result = " + result);
					Message msg = new Message();
					msg.what = MSG_PAY_FINISH;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};
			payThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(context,
					"Failure calling remote service", Toast.LENGTH_SHORT)
					.show();
		}

	}
}
