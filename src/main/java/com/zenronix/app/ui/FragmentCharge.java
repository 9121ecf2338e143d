/*
 * Fetches the list of buyable cards when the fragment is created and draws each one as a sized
 * card with a background in a vertical panel. If the request or parsing fails, it shows a tappable
 * error row instead. Tapping a card's button sends a signed-out user to login. For a signed-in
 * user it posts the card and user serial numbers to create an order, and the reply opens the
 * payment screen. The card list lives in configs, which the reply replaces and setUpCards reads;
 * panelCards is assigned in setUpView, so replies are handled after the view exists.
 */
package com.zenronix.app.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseFragment;
import com.zenronix.app.entities.SysConfig;
import com.zenronix.app.entities.UserAccount;
import com.zenronix.app.entities.holder.CardHolder;
import com.zenronix.app.entities.holder.ChargeRecordHolder;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class FragmentCharge extends BaseFragment implements View.OnClickListener {

	private LinearLayout panelCards;
	private UserAccount account;
	/**
	 * Starts as an empty list, so setUpCards draws nothing if no reply has supplied cards; it is
	 * only replaced by a non-empty list.
	 */
	private List<SysConfig> configs;
	private DisplayMetrics metrics;
	private String body;
	private String[] arr = { "钻石卡购买", "铂金卡购买", "金卡购买", "银卡购买" };
	/**
	 * Request code sent with the login screen so that its result can be identified.
	 */
	private static final int REQUEST_LOGIN = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account = application.getAccount();
		configs = new ArrayList<SysConfig>();
		// Issued before the view is built; the reply handlers below draw into panelCards, which
		// onCreateView assigns.
		getCards();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_charge, null);
		setUpView();
		return rootView;
	}

	@Override
	protected void setUpView() {
		panelCards = (LinearLayout) rootView.findViewById(R.id.panel_cards);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void getCards() {
		// No handler is passed here, so the reply is handled by onDefaultSuccess or
		// onDefaultFailure below; the error row's click calls this again as a retry.
		netManager.post("http://www.app.example/phone/getCardList.do");
		showProgess();
	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		String json = new String(responseBody);
		try {
			CardHolder holder = JsonUtil.jsonToBean(json, CardHolder.class);
			// A null or empty list keeps the previous configs, so the panel is redrawn with the
			// last good cards, or with none.
			if (holder.getCardList() != null && holder.getCardList().size() > 0) {
				configs = holder.getCardList();
			}
			// Kept inside the try: a non-numeric config_sn throws in setUpCards, and the panel
			// then falls back to the error row.
			setUpCards();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "解析数据出错", Toast.LENGTH_SHORT).show();
			setErrorCard();
		}
		// Reached on both the parsed and the failed path, so the progress shown by getCards is
		// cleared either way.
		dismissProgress();
	}

	@Override
	public void onDefaultFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		dismissProgress();
		setErrorCard();
	}

	protected void setErrorCard() {
		// Clearing first keeps repeated failures from stacking several error rows.
		panelCards.removeAllViews();
		TextView txvErr = (TextView) View.inflate(context, R.layout.txv_error, null);
		// Clicks reach onClick, whose error case calls getCards again.
		txvErr.setOnClickListener(this);
		panelCards.addView(txvErr, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	protected void setUpCards() {
		// Removing the old views lets a retry rebuild the panel instead of appending to it.
		panelCards.removeAllViews();

		Resources res = this.getResources();
		metrics = res.getDisplayMetrics();
		int margin = (int) res.getDimension(R.dimen.spacing_medium);

		// Card width is the screen width minus a margin on each side; e.g. 1080 px with a 32 px
		// margin gives 1016, and the height is then 1016 * 4 / 7 = 580 after integer division.
		int width = metrics.widthPixels - margin * 2;
		// card 宽度*高度比例
		int h = width * 4 / 7;

		// One LayoutParams instance is shared by every card, so all cards get the same size and
		// the same top margin.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, h);
		lp.setMargins(0, margin, 0, 0);

		for (SysConfig config : configs) {
			View cardView = View.inflate(context, R.layout.listitem_card, null);
			cardView.setId(R.id.cardview);

			Button btnCharege = (Button) cardView.findViewById(R.id.btn_charge);
			TextView titleView = (TextView) cardView.findViewById(R.id.txv_title);
			TextView subTitleView = (TextView) cardView.findViewById(R.id.txv_subtitle);
			// The tag carries the SysConfig, so onClick can read its config_sn straight from the
			// clicked button.
			btnCharege.setTag(config);
			btnCharege.setOnClickListener(this);
			// A config_sn of 6 to 9 picks a distinct background; any other number reuses the
			// fourth card image.
			switch (Integer.parseInt(config.getConfig_sn())) {
			case 6:
				cardView.setBackgroundResource(R.drawable.pic_card1);
				break;
			case 7:
				cardView.setBackgroundResource(R.drawable.pic_card2);
				break;
			case 8:
				cardView.setBackgroundResource(R.drawable.pic_card3);
				break;
			case 9:
				cardView.setBackgroundResource(R.drawable.pic_card4);
				break;
			default:
				cardView.setBackgroundResource(R.drawable.pic_card4);
				break;
			}

			titleView.setText("￥" + config.getConfig_name());
			subTitleView.setText("送 " + config.getConfig_value());
			panelCards.addView(cardView, lp);
		}
	}

	private AsyncHttpResponseHandler chargeHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			// The parsed charge record is the only reply data passed on; the subject and body
			// extras are fixed strings.
			ChargeRecordHolder holder = JsonUtil.jsonToBean(new String(responseBody), ChargeRecordHolder.class);
			// 充值
			Intent paycard = new Intent(context, ActivityPayCard.class);
			paycard.putExtra(ActivityPayCard.ARG_CHARGE_RECORD, holder.getCharge_record());
			paycard.putExtra(ActivityPayCard.ARG_SUBJECT, "支付充值卡");
			paycard.putExtra(ActivityPayCard.ARG_BODY, "支付充值卡的费用");
			// Closes the progress shown in onClick before navigating away.
			dismissProgress();
			startActivity(paycard);
		};

		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			dismissProgress();
			Toast.makeText(context, "生成订单失败, 请重试", Toast.LENGTH_SHORT).show();
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txv_err:
			getCards();
			break;
		case R.id.btn_charge:
			// 判断是否已登录
			if (application.getAccount() == null) {
				Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
				// 先登录
				Intent login = new Intent(context, ActivityLogin.class);
				// REQUEST_LOGIN marks this result as coming from the login screen.
				startActivityForResult(login, REQUEST_LOGIN);
				return;
			} else {
				SysConfig card = (SysConfig) v.getTag();
				// 直接充值
				RequestParams params = new RequestParams("card_sn", card.getConfig_sn());
				params.add("user_sn", application.getAccount().getUser_sn());
				showProgess();
				netManager.post("http://www.app.example/phone/selectCard.do", params, chargeHandler);
			}
			break;
		default:
			break;
		}
	}

}
