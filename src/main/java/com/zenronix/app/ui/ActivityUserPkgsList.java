/*
 * Shows the signed-in user's home-service packages as a paged pull-to-refresh list and opens a
 * package's details on tap. Loading resets to page one in initUserPkgs and fetches through
 * getUserPkgs. The reply comes back in onDefaultSuccess or onDefaultFailure, which share the page
 * counter and the list mode. A RESULT_OK return from the detail screen reloads from page one.
 */
package com.zenronix.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.UserServicePkgVo;
import com.zenronix.app.entities.holder.UserServicePkgVoHolder;
import com.zenronix.app.ui.adapters.PackageAdapter;
import com.zenronix.app.utils.JsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ActivityUserPkgsList extends BaseActivity {
	
	/**
	 * Next page to fetch. It is set to 1 on reload and advanced only when a page brings rows.
	 */
	private int page = 1;
	private final static int REQUEST_EDIT_PKG = 2;
	
	private PullToRefreshListView listPkgs;
	private PackageAdapter adapter;
	
	/**
	 * Pull-down restarts from page one; pull-up fetches the page counter's current value.
	 */
	private PullToRefreshBase.OnRefreshListener2 listener = new PullToRefreshBase.OnRefreshListener2() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			initUserPkgs();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			getUserPkgs();
		}
	};
	
	private AdapterView.OnItemClickListener lsvListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Subtracting one maps the list position to the adapter index, treating position 0 as
			// a header row; tapping row 1 opens adapter item 0.
			UserServicePkgVo data = (UserServicePkgVo) adapter.getItem(position - 1);
			Intent detail = new Intent(context, ActivityPkgDetailsList.class);
			detail.putExtra(ActivityPkgDetailsList.ARG_SERVICE_PKG, data);
			startActivityForResult(detail, REQUEST_EDIT_PKG);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_pkgs_list);
		
		setABLeftVisible(true);
		setUpView();
		setCustomTitle("上门服务记录");
		
		showProgess();
		initUserPkgs();
	}
	
	@Override
	protected void setUpView() {
		super.setUpView();
		
		listPkgs = (PullToRefreshListView) findViewById(R.id.prl_pkgs);
		// Only pull-up at first; initUserPkgs switches to both directions.
		listPkgs.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		adapter = new PackageAdapter(context);
		listPkgs.setAdapter(adapter);
		listPkgs.setOnRefreshListener(listener);
		listPkgs.setOnItemClickListener(lsvListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_EDIT_PKG: {
				if (resultCode == Activity.RESULT_OK) {
					initUserPkgs();
				}
				break;
			}
		}
	}
	
	@Override
	protected void onLeftClick() {
		super.onLeftClick();
		finish();
	}
	
	private void initUserPkgs() {
		page = 1;
		// Re-enables pull-up, which an empty page turns off.
		listPkgs.setMode(PullToRefreshBase.Mode.BOTH);
		listPkgs.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新列表...");
		listPkgs.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
		
		getUserPkgs();
	}
	
	private void getUserPkgs() {	
		RequestParams params = new RequestParams("user_sn", application.getAccount().getUser_sn());  
		// The page number is sent as text under pageNum.
		params.add("pageNum", "" + page);
		netManager.post("http://www.service.example/phone/getMyPkgList.do", params);
		showProgess();
	}
	
	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		UserServicePkgVoHolder holder = JsonUtil.jsonToBean(new String(responseBody), UserServicePkgVoHolder.class);
		List<UserServicePkgVo> data = holder.getData();
		
		listPkgs.onRefreshComplete();
		dismissProgress();
		// Example: a reply with five packages on page 1 replaces the list and sets page to 2. An
		// empty reply for page 2 keeps the rows, shows the no-more-data toast and leaves only
		// pull-down enabled.
		if(data != null && data.size() != 0) {
			if(page == 1) {
				adapter.setDatas(data);
			} else {
				adapter.addDatas(data);
			}
			page++;
		} else {
			if(page == 1) {
				// An empty first page clears any rows from earlier loads.
				adapter.setDatas(new ArrayList<UserServicePkgVo>());
			}
			Toast.makeText(context, "没有更多数据...", Toast.LENGTH_SHORT).show();
			listPkgs.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
	
	@Override
	public void onDefaultFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		dismissProgress();
		// The page counter is unchanged, so a retry asks for the same page.
		listPkgs.onRefreshComplete();
		
		Toast.makeText(context, "获取失败, 请刷新重试", Toast.LENGTH_SHORT).show();
	}
}
