/*
 * Lets the user pay for the packages held by application.getServices() with the account balance,
 * Alipay, or both. On create, and again from the right action-bar button, it posts the user serial
 * number to fetch the account. onDefaultSuccess then stores the balance, sums the total and sets
 * isEnough, which decides how taps on the two items split the amount. submitPay sends that split
 * to the booking endpoint, and payResponse passes the returned charge record to doAlipay. An
 * unpaid record with an Alipay share starts the Alipay SDK on a worker thread, whose result comes
 * back through handler to handleMessage.
 */
package com.zenronix.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.billing.Result;
import com.zenronix.app.entities.ChargeRecord;
import com.zenronix.app.entities.ServicePackageConfig;
import com.zenronix.app.entities.holder.ChargeRecordHolder;
import com.zenronix.app.entities.holder.UserAccountHolderSim;
import com.zenronix.app.utils.AlipayUtil;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;

public class ActivityMixPay extends BaseActivity implements Handler.Callback {
	/**
	 * Message code the payment thread in doAlipay uses to route the Alipay result string into
	 * handleMessage.
	 */
	private static final int MSG_FINISH_PAY = 2;
	private Handler handler;
	private View itemBalance;
	private View itemAlipay;
	private Button btnSubmit;
	private View panelContent;

	/**
	 * Set after each account fetch; true when the balance covers the whole total, in which case
	 * the two payment items become mutually exclusive.
	 */
	private boolean isEnough = false;
	private double balance = 0;
	private double total = 0;
	/**
	 * Amounts shown against each item, written only through setItemText; submitPay sends these as
	 * the third-party and account fees, so they always match what the items display.
	 */
	private double aliCount = 0;
	private double balCount = 0;

	/**
	 * Package to quantity map filled by caculateTotal; it stays null until the first successful
	 * account fetch, and createPkgsString depends on it.
	 */
	private Map<ServicePackageConfig, Integer> pkgs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread, so messages sent to it from the payment thread are handled
		// on the UI thread.
		this.handler = new Handler(this);
		setContentView(R.layout.activity_pay);
		setUpView();
		initView();
		setABLeftVisible(true);
		setABRightStyle(R.drawable.sel_refreshbtn);
		setCustomTitle("支付");
		getAccountDetail();
	}

	@Override
	protected void setUpView() {
		super.setUpView();
		panelContent = findViewById(R.id.panel_content);
		itemBalance = findViewById(R.id.item_balance);
		itemAlipay = findViewById(R.id.item_alipay);
		btnSubmit = (Button) findViewById(R.id.btn_submit);

		itemBalance.setOnClickListener(this);
		itemAlipay.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
	}

	protected void initView() {
		itemBalance.findViewById(R.id.imv_title).setVisibility(View.GONE);
		itemAlipay.findViewById(R.id.txv_title).setVisibility(View.GONE);
		setItemText(0d, itemBalance);
		setItemText(0d, itemAlipay);
	}

	/**
	 * Shows an item's amount, left empty when it is zero, and records it in balCount or aliCount;
	 * any view other than itemBalance counts as the Alipay item.
	 */
	private void setItemText(double count, View view) {
		TextView countView = (TextView) view.findViewById(R.id.txv_count);
		if (count == 0) {
			countView.setText("");
		} else {
			// The colour string is appended right after '#', so the resource has to hold the hex
			// digits without a leading '#'.
			String str = "支付 <font color='#" + context.getString(R.string.color_red)
					+ "'>" + String.format("%.2f", count) + "</font> 元";
			countView.setText(Html.fromHtml(str));
		}
		if (view == itemBalance) {
			balCount = count;
		} else {
			aliCount = count;
		}
	}

	private void setItemChecked(boolean checked, View view) {
		CheckedTextView ctv = (CheckedTextView) view
				.findViewById(R.id.ctv_mark);
		ctv.setChecked(checked);
	}

	private boolean isItemChecked(View view) {
		CheckedTextView ctv = (CheckedTextView) view
				.findViewById(R.id.ctv_mark);
		return ctv.isChecked();
	}

	private void setBalance() {
		TextView titleView = (TextView) itemBalance
				.findViewById(R.id.txv_title);
		titleView.setText("账户余额: " + String.format("%.2f", balance) + " 元");
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_FINISH_PAY:
			// msg.obj is the raw string returned by AliPay.pay; a parse failure or a too-short
			// status array lands in the catch and is shown as a plain failure.
			Result result = new Result((String) msg.obj);
			try {
				result.parseResult();
				String[] statusCode = result.getResultStatus();
				// Only "9000" in statusCode[1] closes the screen with RESULT_OK; any other code
				// shows statusCode[0] and leaves the screen open.
				if (statusCode[1].equals("9000")) {
					Toast.makeText(context, "支付成功", Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(context, "支付失败, " + statusCode[0],
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(context, "支付失败", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
		// Returning false lets the Handler go on to its own handleMessage after this callback.
		return false;
	}

	@Override
	protected void onLeftClick() {
		super.onLeftClick();
		finish();
	}

	@Override
	protected void onRightClick() {
		super.onRightClick();
		// Refetching recomputes balance, total and isEnough in onDefaultSuccess.
		getAccountDetail();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_submit:
			if (checkSelection()) {
				submitPay();
			}
			break;
		// With a short balance, tapping balance toggles between two states. Example: total 100,
		// balance 30; the first tap checks both items with balance 30 and Alipay 70, and a second
		// tap unchecks balance and puts the full 100 on Alipay. With enough balance, the tap
		// selects balance alone for the whole total.
		case R.id.item_balance:
			if (isEnough) {
				setItemChecked(false, itemAlipay);
				setItemText(0d, itemAlipay);
				setItemChecked(true, itemBalance);
				setItemText(total, itemBalance);
			} else {
				if (isItemChecked(itemBalance)) {
					// already checked
					setItemChecked(false, itemBalance);
					setItemText(0d, itemBalance);
					setItemChecked(true, itemAlipay);
					setItemText(total, itemAlipay);
				} else {
					setItemChecked(true, itemBalance);
					setItemText(balance, itemBalance);
					setItemChecked(true, itemAlipay);
					setItemText(total - balance, itemAlipay);
				}
			}
			break;
		// With a short balance this tap never unchecks anything: Alipay gets total minus balance
		// if balance is checked, otherwise the full total, e.g. 100 - 30 = 70.
		case R.id.item_alipay:
			if (isEnough) {
				setItemChecked(false, itemBalance);
				setItemText(0d, itemBalance);
				setItemChecked(true, itemAlipay);
				setItemText(total, itemAlipay);

			} else {
				double rest = total;
				if (isItemChecked(itemBalance)) {
					// already checked
					rest -= balance;
				}
				setItemChecked(true, itemAlipay);
				setItemText(rest, itemAlipay);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Only requires at least one checked item; the amounts are not compared with total here.
	 */
	private boolean checkSelection() {
		boolean result = false;
		if (isItemChecked(itemBalance) || isItemChecked(itemAlipay)) {
			result = true;
		}
		if (!result) {
			Toast.makeText(context, "请选择支付方法", Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	/**
	 * The reply arrives in onDefaultSuccess or onDefaultFailure, and both dismiss the progress
	 * indicator.
	 */
	private void getAccountDetail() {
		RequestParams params = new RequestParams("user_sn", application
				.getAccount().getUser_sn());
		netManager.post("http://www.service.example/phone/getUserAccount.do", params);
		showProgess();
	}

	/**
	 * Sums price times quantity over every package, with the price parsed from its string form;
	 * e.g. "12.5" x2 plus "5" x1 gives 30.
	 */
	private void caculateTotal() {
		total = 0;
		pkgs = application.getServices();

		for (ServicePackageConfig pkg : pkgs.keySet()) {
			total += Double.parseDouble(pkg.getPkg_price())
					* pkgs.get(pkg);
		}

	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		dismissProgress();
		UserAccountHolderSim holder = JsonUtil.jsonToBean(new String(
				responseBody), UserAccountHolderSim.class);
		panelContent.setVisibility(View.VISIBLE);
		// The fetched account replaces the application's stored account before the balance is read
		// from it.
		application.setAccount(holder.getUser_sim());
		balance = holder.getUser_sim().getAccount_remain();
		setBalance();
		caculateTotal();
		// Computed only after caculateTotal so that the comparison uses the fresh total.
		isEnough = balance >= total;
	}

	@Override
	public void onDefaultFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		dismissProgress();
		Toast.makeText(context, "获取账户信息失败, 请刷新重试", Toast.LENGTH_SHORT).show();
		// Hides the payment panel after a failed fetch; the refresh button retries.
		panelContent.setVisibility(View.GONE);
	}

	/**
	 * Receives the reply to the bookPkg.do request made in submitPay and hands the charge record
	 * to doAlipay.
	 */
	private AsyncHttpResponseHandler payResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			dismissProgress();
			ChargeRecordHolder holder = JsonUtil.jsonToBean(new String(
					responseBody), ChargeRecordHolder.class);
			doAlipay(holder.getCharge_record());
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			dismissProgress();
			Toast.makeText(context, "提交失败, 请重试", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Sends the current split as two-decimal strings, aliCount as thridFee and balCount as
	 * acctFee, together with the package string.
	 */
	private void submitPay() {
		RequestParams params = new RequestParams("userSn", application
				.getAccount().getUser_sn());
		params.add("pkgs", createPkgsString());
		params.add("thridPayType", "ZFB");
		params.add("thridFee", String.format("%.2f", aliCount));
		params.add("acctFee", String.format("%.2f", balCount));
		netManager.post("http://www.service.example/phone/bookPkg.do", params, payResponse);
		showProgess();
	}

	/**
	 * Builds sn:quantity entries joined by '-', so packages A x2 and B x1 give "A:2-B:1". The
	 * trailing '-' is removed, so pkgs needs at least one entry or deleteCharAt receives -1.
	 */
	private String createPkgsString() {
		StringBuilder sb = new StringBuilder();
		for (ServicePackageConfig pkg : pkgs.keySet()) {
			sb.append(pkg.getService_package_sn()).append(":")
					.append("" + pkgs.get(pkg)).append("-");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * PAYED closes the screen with RESULT_OK, NOPAY starts Alipay for aliCount, and any other
	 * state is reported as a failure.
	 */
	private void doAlipay(ChargeRecord record) {
		String state = record.getCharge_state();
		if ("PAYED".equals(state)) {
			setResult(RESULT_OK);
			Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
			finish();
		} else if ("NOPAY".equals(state)) {
			// For a NOPAY record with an aliCount of zero, no payment starts and no message is
			// shown.
			if (aliCount != 0) {
				try {
					final String info = AlipayUtil.getInstance().createNewInfo(
							record.getCharge_sn(), String.format("%.2f", aliCount), "支付套餐费",
							"支付套餐的费用");

					// AliPay.pay runs on this thread rather than the UI thread, and its result
					// string is posted to handler as MSG_FINISH_PAY.
					Thread thread = new Thread() {
						@Override
						public void run() {

							AliPay alipay = new AliPay(ActivityMixPay.this,
									handler);
							String result = alipay.pay(info);

							Message msg = new Message();
							msg.what = MSG_FINISH_PAY;
							msg.obj = result;
							handler.sendMessage(msg);
						}
					};
					thread.start();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "支付失败, 请重试", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else {
			Toast.makeText(context, "支付失败, 请重试", Toast.LENGTH_SHORT).show();
		}
	}
}
