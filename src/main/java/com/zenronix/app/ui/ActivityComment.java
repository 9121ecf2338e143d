/*
 * Collects a star rating and optional text for a finished service and posts them as an evaluation.
 * The launching intent's flags pack two fields: the low byte selects new or edit, and the high
 * byte selects which record type arrives under ARG_DATA. That record type decides the identifiers
 * and type code sent with the request. Submission shows progress, and the shared network callbacks
 * dismiss it and report the outcome. On success RESULT_OK goes back to the caller.
 */
package com.zenronix.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.HomeRecordDetail;
import com.zenronix.app.entities.InshopRecord;
import com.zenronix.app.entities.holder.SubmitResult;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ActivityComment extends BaseActivity {

	/**
	 * Values carried in the low byte of the intent flags and stored in flagVar.
	 */
	public static final int FLAG_NEW = 0;
	public static final int FLAG_EDIT = 1;
	public static final String ARG_DATA = "arg_detial";
	// 两类界面： 店内、上门
	public final static int FLAG_INSHOP = 0x0100;
	public final static int FLAG_DETAIL = 0x0200;

	private int flagVar;
	/**
	 * Holds FLAG_INSHOP or FLAG_DETAIL, which decide whether inshop or detail is filled and which
	 * parameters submitComment sends.
	 */
	private int flagClass;
	private Button btnSubmit;
	private EditText edtComment;
	private RatingBar rtbEval;

	// 两类数据
	private InshopRecord inshop;
	/**
	 * At most one of inshop and detail is set, according to flagClass.
	 */
	private HomeRecordDetail detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// obtain extras
		obtainExtras();

		setABLeftVisible(true);
		setCustomTitle("填写评价");
		setContentView(R.layout.activity_comment);
		setUpView();
	}

	private void obtainExtras() {
		// Example: flags 0x0201 give flagVar 1 (FLAG_EDIT) and flagClass 0x0200 (FLAG_DETAIL).
		// Flags with no bits in 0xff00 give FLAG_INSHOP.
		flagVar = getIntent().getFlags() & 0x00ff;
		flagClass = getIntent().getFlags() & 0xff00;
		// Any other high-byte value leaves both records null.
		if (flagClass == FLAG_DETAIL) {
			detail = (HomeRecordDetail) getIntent().getSerializableExtra(ARG_DATA);
		} else if (flagClass == FLAG_INSHOP) {
			inshop = (InshopRecord) getIntent().getSerializableExtra(ARG_DATA);
		}
	}

	@Override
	protected void setUpView() {
		super.setUpView();
		rtbEval = (RatingBar) findViewById(R.id.rtb_eval);
		edtComment = (EditText) findViewById(R.id.edt_content);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(this);

		// set listener, prevent the zero rating
		rtbEval.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Only user changes below one star are raised to 1. The starting rating of 0 is
				// not from the user and stays until touched, which is why checkInput still tests
				// for 0.
				if (fromUser && rating < 1.0f) {
					ratingBar.setRating(1.0f);
				}
			}
		});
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
			if (checkInput()) {
				showProgess();
				submitComment();
			}
			break;

		default:
			break;
		}
	}

	private void submitComment() {
		RequestParams params = new RequestParams();
		// 以下三项，两种情况的值不同
		switch (flagClass) {
		case FLAG_INSHOP:
			params.add("homeDetailSn", inshop.getBook_sn());
			params.add("type", "PRO");
			params.add("userSn", inshop.getUser_sn());
			break;

		case FLAG_DETAIL:
			params.add("homeDetailSn", detail.getServ_detail_sn());
			params.add("type", "BEA");
			params.add("userSn", detail.getUser_sn());
			break;

		default:
			break;
		}

		// 不变的
		int score = (int) rtbEval.getRating();
		params.add("score", "" + score);
		// 默认的评论根据评分而定，用户有的话就用用户的
		String comment = edtComment.getText().toString().trim();
		// Input that is blank after trimming is replaced by the canned text for the score.
		if("".equals(comment)){
			comment = this.getDefaultComment(score);
		}
		params.add("evaContent", comment);

		// The reply arrives in onDefaultSuccess or onDefaultFailure.
		netManager.post("http://www.shop.example/phone/doEvaluation.do", params);
	}

	/**
	 * Returns fixed text for scores 1 to 5; any other score gives an empty string.
	 */
	public String getDefaultComment(int score){
		String comment = "";
		switch (score) {
		case 1:
			comment = "服务欠佳，没有想象中好，还有待提高。";
			break;
		case 2:
			comment = "总体感觉一般，有些地方做得不到位，希望下次能改善。";
			break;
		case 3:
			comment = "总体感觉还行，过程可圈可点，希望能越做越好。";
			break;
		case 4:
			comment = "服务很好，整个过程都比较满意，轻松舒服，心情大好。";
			break;
		case 5:
			comment = "服务实在太好了，整个过程都很满意，大力推荐。赞赞赞！";
			break;
		default:
			break;
		}
		return comment;
	}

	@Override
	public void onDefaultFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		// Closes the progress shown before submitComment.
		dismissProgress();
		Toast.makeText(context, "提交失败, 请重试", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		dismissProgress();
		// A successful HTTP reply whose parsed flag is false is still reported as a failure, and
		// the screen stays open for another try.
		SubmitResult result = JsonUtil.jsonToBean(new String(responseBody), SubmitResult.class);
		if (result.getFlag()) {
			Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(context, "提交失败, 请重试", Toast.LENGTH_SHORT).show();
		}
	}

	private boolean checkInput() {
		boolean result = false;

		// A rating of 0 can only remain when the bar was never touched; focus moves to it so the
		// user sees what is missing.
		if (rtbEval.getRating() == 0.0f) {
			rtbEval.requestFocus();
			Toast.makeText(context, "请选择评分亲~~", Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
}
