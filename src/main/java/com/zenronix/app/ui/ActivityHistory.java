/*
 * Shows the user's charge history in a pull-to-refresh list, loaded one page at a time. page holds
 * the next page to request: initHistories resets it to 1 and re-enables pull-up, and getHistories
 * posts it with the account's user sn. A non-empty response replaces the list on page 1 or appends
 * to it otherwise, then advances page. An empty page turns pull-up off until the next pull-down.
 */
package com.zenronix.app.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.ChargeRecord;
import com.zenronix.app.entities.holder.ChargeRecordListHolder;
import com.zenronix.app.ui.adapters.HistoryAdapter;
import com.zenronix.app.utils.JsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;

public class ActivityHistory extends BaseActivity implements PullToRefreshBase.OnRefreshListener2{

	private static final String TAG = "ActivityHistory";
	private PullToRefreshListView prlHistory;
	private HistoryAdapter adapter;
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_history);
		setCustomTitle("消费历史");
		setABLeftVisible(true);
		setUpView();
		
		initHistories();
	}

	@Override
	protected void setUpView() {
		prlHistory = (PullToRefreshListView) findViewById(R.id.prl_history);
		adapter = new HistoryAdapter(this);
		prlHistory.setAdapter(adapter);
		// Pull-down only at first; initHistories switches to both directions right after.
		prlHistory.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		prlHistory.setOnRefreshListener(this);
	}

	@Override
	protected void onLeftClick() {
		super.onLeftClick();
		finish();
	}
	
	public void initHistories() {
		page = 1;
		prlHistory.setMode(PullToRefreshBase.Mode.BOTH);
		prlHistory.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新列表...");
		prlHistory.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
		getHistories();
	}

	public void getHistories() {
		RequestParams params = new RequestParams("user_sn", application
				.getAccount().getUser_sn());
		params.add("page_no", "" + page);
		netManager.post("http://www.service-shop.example/phone/getMyChargeList.do", params);
		showProgess();
	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		ChargeRecordListHolder holder = JsonUtil.jsonToBean(new String(
				responseBody), ChargeRecordListHolder.class);
		List<ChargeRecord> data = holder.getData();
		// Ends the pull animation whether or not any data arrived.
		prlHistory.onRefreshComplete();
		dismissProgress();
		if (data != null && data.size() != 0) {
			if (page == 1) {
				adapter.setDatas(data);
			} else {
				adapter.addDatas(data);
			}
			// Advanced only after a non-empty page. After page 1 loads, page is 2 and the next
			// pull-up asks for page 2; a failed or empty request leaves it unchanged, so a retry
			// asks for the same page.
			page++;
			Log.i(TAG, "page_no: " + page);
		} else {
			if (page == 1) {
				Toast.makeText(context, "暂无数据", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "没有更多数据...", Toast.LENGTH_SHORT).show();
			}
			// Turns pull-up off once no more data comes back; pull-down calls initHistories, which
			// resets page and turns it back on.
			prlHistory.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	@Override
	public void onDefaultFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		dismissProgress();
		prlHistory.onRefreshComplete();
		Toast.makeText(context, "获取消费历史失败, 请刷新重试", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		initHistories();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		getHistories();
	}
}
