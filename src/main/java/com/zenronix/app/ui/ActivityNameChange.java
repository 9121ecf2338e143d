/*
 * Screen for changing the user name. The text typed in edtPhone is trimmed, checked for length,
 * and posted with the account's serial number to editUserName.do. A successful reply passes the
 * returned account to userLogin and closes the screen. A rejected reply shows the server's
 * message, and a transport failure shows a generic retry prompt.
 */
package com.zenronix.app.ui;

import android.widget.Button;
import android.widget.EditText;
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

@EActivity(R.layout.activity_name_change)
public class ActivityNameChange extends BaseActivity {
	public static final String ARG_ACCOUNT = "arg_account";
	/**
	 * The trimmed text of this field is what gets sent as userName.
	 */
	@ViewById(R.id.edt_phone)
	protected EditText edtPhone;
	@ViewById(R.id.btn_submit)
	protected Button btnSubmit;

	/**
	 * Must come with the launching Intent, because onSubmit reads its user serial number.
	 */
	@Extra(ARG_ACCOUNT)
	protected UserAccount account;

	@AfterViews
	protected void initViews() {
		setABLeftVisible(true);
		setCustomTitle("修改用户名");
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
			params.add("userName", edtPhone.getText().toString().trim());
			netManager.post("http://www.service.example/phone/editUserName.do", params);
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
		// A result state of false means the server rejected the change; a transport failure goes
		// to onDefaultFailure instead.
		if (holder.getResultState()) {
			userLogin(holder.getUser_main());
			Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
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
	 * Checks only emptiness and a trimmed length of exactly 11 characters, not the characters
	 * themselves, so "abcdefghijk" passes.
	 */
	protected boolean checkInput() {
		boolean result = false;
		if ("".equals(edtPhone.getText().toString().trim())) {
			Toast.makeText(context, "请输入新手机号", Toast.LENGTH_SHORT).show();
			edtPhone.requestFocus();
		} else if (edtPhone.getText().toString().trim().length() != 11) {
			Toast.makeText(context, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
			edtPhone.requestFocus();
		} else {
			result = true;
		}
		return result;
	}
}
