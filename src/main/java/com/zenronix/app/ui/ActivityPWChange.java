/*
 * Screen for changing the password of the account passed in ARG_ACCOUNT. It shows the account's
 * user name and requires two matching, non-empty entries. It then posts the trimmed password with
 * the user serial number to editUserPwd.do. On a successful reply it replaces the application's
 * stored account, sets RESULT_OK and closes; otherwise it shows the server's message or a generic
 * retry prompt.
 */
package com.zenronix.app.ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.UserAccount;
import com.zenronix.app.entities.holder.UserAccountHolderMain;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.apache.http.Header;

@EActivity(R.layout.activity_pw_change)
public class ActivityPWChange extends BaseActivity {
	public static final String ARG_ACCOUNT = "arg_account";

	@ViewById(R.id.txv_phone)
	protected TextView txvPhone;
	@ViewById(R.id.edt_pw)
	protected EditText edtPw;
	@ViewById(R.id.edt_pw_confirm)
	protected EditText edtPwConfirm;
	@ViewById(R.id.btn_submit)
	protected Button btnSubmit;

	/**
	 * Must come with the launching Intent, because initViews reads the user name from it as soon
	 * as the views are bound.
	 */
	@Extra(ARG_ACCOUNT)
	protected UserAccount account;

	@AfterViews
	protected void initViews() {
		txvPhone.setText(account.getUser_name());
		setABLeftVisible(true);
		setCustomTitle("修改密码");
	}

	@Override
	protected void onLeftClick() {
		super.onLeftClick();
		finish();
	}

	@Click(R.id.btn_submit)
	protected void onSubmit() {
		if (checkInput()) {
			RequestParams params = new RequestParams("userSn",
					account.getUser_sn());
			// The trimmed value is sent, so leading or trailing spaces typed in a password are
			// dropped; the confirmation field is only used for matching.
			params.add("pwd", edtPw.getText().toString().trim());
			netManager.post("https://www.service.example/phone/editUserPwd.do", params);
			showProgess();
		}

	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		dismissProgress();
		UserAccountHolderMain holder = JsonUtil.jsonToBean(new String(
				responseBody), UserAccountHolderMain.class);
		// On success the returned account replaces the stored one, and RESULT_OK tells the caller
		// that the change went through.
		if (holder.getResultState()) {
			application.setAccount(holder.getUser_main());
			Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(context, holder.getResultMsg(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onDefaultFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		dismissProgress();
		Toast.makeText(context, "提交失败, 请重试", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in order, first field empty, then confirmation empty, then mismatch, and stop at
	 * the first failure. On a mismatch both fields are cleared and focus returns to the first
	 * field.
	 */
	protected boolean checkInput() {
		boolean result = false;
		if ("".equals(edtPw.getText().toString().trim())) {
			Toast.makeText(context, "请输入密码 ", Toast.LENGTH_SHORT).show();
			edtPw.requestFocus();
		} else if ("".equals(edtPwConfirm.getText().toString().trim())) {
			Toast.makeText(context, "请再次输入密码", Toast.LENGTH_SHORT).show();
			edtPwConfirm.requestFocus();
		} else if (!edtPw.getText().toString().trim()
				.equals(edtPwConfirm.getText().toString().trim())) {
			edtPw.setText("");
			edtPwConfirm.setText("");
			edtPw.requestFocus();
			Toast.makeText(context, "两次密码不一致", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
}
