/*
 * Registers a new account by phone number and password, guarded by a captcha that is checked on
 * the device. A captcha is fetched on start and again on tapping its image. Its own handler shows
 * the image and stores the expected code in captchaCode, apart from the activity's default
 * callbacks. Submitting runs checkInput first and only then posts the registration, whose reply
 * arrives in onDefaultSuccess or onDefaultFailure; a reply carrying a user logs it in, returns
 * RESULT_OK and closes the screen.
 */
package com.zenronix.app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.holder.UserAccountHolderMain;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;

public class ActivityRegister extends BaseActivity {
    private EditText edtPhone;
    private EditText edtPassword;
    private EditText edtPwdConfirm;
    private EditText edtCaptcha;
    private ImageView imvPoster;
    private ImageView imvCaptcha;
    private Button btnSubmit;
    private ImageLoader imageLoader;

    /**
     * Expected captcha text from the last successful captcha response; checkInput compares the
     * typed text against it and each new fetch replaces it.
     */
    private String captchaCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        setContentView(R.layout.activity_register);
        setUpView();
        setABLeftVisible(true);
        // setUpView must come first so imvCaptcha exists when the captcha response tries to show
        // the image.
        getCaptcha();
    }

    @Override
    protected void setUpView() {
        imvPoster = (ImageView) findViewById(R.id.imv_poster);
        edtPhone = (EditText) findViewById(R.id.edt_phone);
        edtPassword = (EditText) findViewById(R.id.edt_pw);
        edtPwdConfirm = (EditText) findViewById(R.id.edt_pw_confirm);
        edtCaptcha = (EditText) findViewById(R.id.edt_capthca);
        imvCaptcha = (ImageView) findViewById(R.id.imv_capthca);
        btnSubmit = (Button) findViewById(R.id.btn_submit);

        imvCaptcha.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    private void register() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard before the progress dialog appears.
        imm.hideSoftInputFromWindow(btnSubmit.getWindowToken(), 0);
        // Only phone and password are sent; the captcha and the confirmation were checked locally
        // in checkInput and are not part of the request.
        RequestParams params = new RequestParams("telNo", edtPhone.getText().toString().trim());
        params.add("userPwd", edtPassword.getText().toString().trim());
        showProgess();
        netManager.post("https://www.booking-service.example/phone/doReg.do", params);
    }

    @Override
    public void onDefaultFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        super.onDefaultFailure(statusCode, headers, responseBody, error);
        dismissProgress();
        Toast.makeText(this, "网络出错, 请重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDefaultSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        super.onDefaultSuccess(statusCode, headers, responseBody);
        dismissProgress();
        UserAccountHolderMain holder = JsonUtil.jsonToBean(new String(responseBody), UserAccountHolderMain.class);
        // A reply without user_main counts as a failed registration, and the server's resultMsg is
        // appended to the message shown.
        if (holder.getUser_main() == null) {
            Toast.makeText(this, "注册失败, " + holder.getResultMsg(), Toast.LENGTH_SHORT).show();
        } else {
            // Logs the new user in through the base class before reporting success, so the caller
            // receives RESULT_OK with an account already logged in.
            userLogin(holder.getUser_main());
            Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    private void getCaptcha() {
        // Uses its own handler rather than the activity's default callbacks, so a captcha reply
        // never reaches onDefaultSuccess.
        netManager.post("http://www.booking-service.example/captcha.do", capthaResponse);
    }

    private AsyncHttpResponseHandler capthaResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            super.onSuccess(statusCode, headers, responseBody);
            try {
                String result = new String(responseBody);
                // The reply is JSON with a relative image path under "src" and the code under
                // "code"; a missing key or bad JSON falls into the catch, which shows a message
                // and leaves captchaCode as it was.
                String imgUrl = JsonUtil.getJsonValue(result, "src").toString();
                captchaCode = JsonUtil.getJsonValue(result, "code").toString();
                // The relative path is appended to the site's base address before the image is
                // loaded into imvCaptcha.
                imageLoader.displayImage("http://www.booking-service.example" + imgUrl, imvCaptcha);
            } catch (Exception e) {
                Toast.makeText(context, "获取验证码失败", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
            Toast.makeText(context, "获取验证码失败", Toast.LENGTH_SHORT).show();
        }

    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_submit:
                if (checkInput()) {
                    register();
                }
                break;
            case R.id.imv_capthca:
                getCaptcha();
                break;
        }
    }

    @Override
    protected void onLeftClick() {
        super.onLeftClick();
        finish();
    }

    /**
     * Checks run in order and stop at the first failure, which shows a message and focuses the
     * offending field. Example: phone "1380013800" has 10 characters after trimming, so it fails
     * the length-11 rule and the password fields are not checked at all.
     */
    private boolean checkInput() {
        if (edtPhone.getText().toString().trim().equals("")) {
            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
            edtPhone.requestFocus();
            return false;
        } else if (edtPhone.getText().toString().trim().length() != 11) {
            Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            edtPhone.requestFocus();
            return false;
        } else if (edtPassword.getText().toString().trim().equals("")) {
            Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
            edtPassword.requestFocus();
            return false;
        } else if (edtPwdConfirm.getText().toString().trim().equals("")) {
            Toast.makeText(context, "请再次输入密码", Toast.LENGTH_SHORT).show();
            edtPwdConfirm.requestFocus();
            return false;
        } else if (!edtPwdConfirm.getText().toString().trim().equals(edtPassword.getText().toString().trim())) {
            Toast.makeText(context, "两次输入密码不一致", Toast.LENGTH_SHORT).show();
            // On a mismatch both password fields are cleared so the user types both again from
            // scratch.
            edtPwdConfirm.setText("");
            edtPassword.setText("");
            edtPassword.requestFocus();
            return false;
        } else if ("".equals(edtCaptcha.getText().toString().trim())) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
            edtCaptcha.requestFocus();
            return false;
        } else if (!edtCaptcha.getText().toString().trim().equals(captchaCode)) {
            // captchaCode stays null when the captcha could not be loaded
            Toast.makeText(context, "验证码不符", Toast.LENGTH_SHORT).show();
            edtCaptcha.requestFocus();
            // A wrong captcha also fetches a new one, so each further attempt is made against a
            // fresh code.
            getCaptcha();
            return false;
        } else {
            return true;
        }
    }
}
