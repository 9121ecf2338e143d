/*
 * Shows the signed-in user's in-shop booking records as a paged pull-to-refresh list. From the
 * list the user can cancel a booking, rate a finished one or open the comment screen for it.
 * Loading starts in initUserInshops, which resets to page one, then runs getUserInshops. Its reply
 * lands in onDefaultSuccess or onDefaultFailure, and these steps share the page counter and the
 * list mode. Cancel and rating requests use their own response handlers, and each reloads the list
 * from page one when the server reports success.
 */
package com.zenronix.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.InshopRecord;
import com.zenronix.app.entities.holder.InshopRecordHolder;
import com.zenronix.app.entities.holder.SubmitResult;
import com.zenronix.app.ui.adapters.InshopAdapter;
import com.zenronix.app.ui.widgets.RatingPicker;
import com.zenronix.app.utils.JsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ActivityUserInshopsList extends BaseActivity implements PullToRefreshBase.OnRefreshListener2 {
	
	/**
	 * Next page number to request. It is reset to 1 by initUserInshops and incremented only after
	 * a non-empty page arrives, so a failed or empty fetch leaves it pointing at the same page.
	 */
	private int page = 1;
	/**
	 * Request code for the comment screen; a RESULT_OK reply under this code triggers a full
	 * reload.
	 */
	public static final int REQUEST_EDIT_DATA = 2;
	
	private PullToRefreshListView prlInshops;
	private InshopAdapter adapter;
	/**
	 * Record chosen by tapping a row in the booking state. The context menu handlers read it, so
	 * it must be set before the menu is shown.
	 */
	private InshopRecord actionRecord = null;
	
	/**
	 * Row taps are dispatched on the flag and record that the adapter stored as view tags; rows
	 * with any other flag ignore the tap.
	 */
	private AdapterView.OnItemClickListener lsvListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final String flag = (String) view.getTag(R.id.key_flag);
			final InshopRecord record = (InshopRecord) view.getTag(R.id.key_data);
			
			if(flag.equals("DONE")) {			
				// A finished record opens the rating picker centred over the row, and the chosen
				// rating is sent straight to the server.
				new RatingPicker(context, new RatingPicker.CallBack() {
					@Override
					public void onRatingSet(int rating) {
						evalInshop(record.getBook_sn(), rating);
					}
				}).showAtLocation(view, Gravity.CENTER, 0, 0);
			} else if(flag.equals("BOOKING")) {
				// Stored before the menu opens because onContextItemSelected has no other way to
				// know which record was chosen.
				actionRecord = record;
				view.showContextMenu();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_inshops_list);
		
		setABLeftVisible(true);
		setUpView();
		setCustomTitle("下店服务记录");
		
		showProgess();
		initUserInshops();
	}
	
	@Override
	protected void setUpView() {
		super.setUpView();
		
		prlInshops = (PullToRefreshListView) findViewById(R.id.prl_inshops);
		// Starts with only pull-up enabled; initUserInshops switches to both directions once
		// loading begins.
		prlInshops.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		adapter = new InshopAdapter(context);
		prlInshops.setAdapter(adapter);
		prlInshops.setOnRefreshListener(this);
		prlInshops.setOnItemClickListener(lsvListener);
		
		// With long press turned off, the context menu opens only through the tap path above,
		// which keeps actionRecord in step with the menu.
		prlInshops.getRefreshableView().setLongClickable(false);
		
		prlInshops.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("请选择操作");
				// Item ids 1 and 2 are the cases handled in onContextItemSelected, so changing one
				// means changing both.
				menu.add(1, 1, 1, "取消订单");
				menu.add(1, 2, 2, "评价服务");
			}
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1: {
				// Cancelling asks for confirmation first. The negative button has no listener, so
				// it only closes the dialog.
				new AlertDialog.Builder(context)
					.setMessage("确定取消下店预约? ")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelInshop(actionRecord.getBook_sn());
						}
					})
					.setNegativeButton("放弃", null)
					.show();
				break;
			}
			case 2: {
				Intent comment = new Intent(context, ActivityComment.class);
				// The comment screen receives FLAG_INSHOP through the intent's flags field rather
				// than as an extra.
				comment.setFlags(ActivityComment.FLAG_INSHOP);
				comment.putExtra(ActivityComment.ARG_DATA, actionRecord);
				startActivityForResult(comment, REQUEST_EDIT_DATA);
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_EDIT_DATA: {
				// Only a RESULT_OK reply reloads; any other result leaves the list as it was.
				if (resultCode == Activity.RESULT_OK) {
					showProgess();
					initUserInshops();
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

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Pulling down restarts from page one and re-enables pull-up loading.
		initUserInshops();
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Pulling up asks for the current value of page, which already points past the last loaded
		// page.
		getUserInshops();
	}
	
	private void initUserInshops() {
		page = 1;
		// Both directions are enabled again because an earlier empty page may have left only
		// pull-down active.
		prlInshops.setMode(PullToRefreshBase.Mode.BOTH);
		prlInshops.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新列表...");
		prlInshops.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
		
		getUserInshops();
	}
	
	private void getUserInshops() {	
		RequestParams params = new RequestParams("user_sn", application.getAccount().getUser_sn());  
		params.add("page_no", "" + page);
		// No handler is passed, so the reply arrives in onDefaultSuccess or onDefaultFailure.
		netManager.post("http://www.service.example/phone/getMyBookList.do", params);
		showProgess();
	}
	
	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		InshopRecordHolder holder = JsonUtil.jsonToBean(new String(responseBody), InshopRecordHolder.class);
		List<InshopRecord> data = holder.getData();
		
		prlInshops.onRefreshComplete();
		dismissProgress();
		// Example: a first load of ten rows replaces the list and moves page to 2. A later pull-up
		// for page 2 that returns nothing shows the no-more-data toast and leaves only pull-down
		// enabled, while page stays 2.
		if(data != null && data.size() != 0) {
			// Page one replaces the adapter contents so a refresh never duplicates rows; later
			// pages append.
			if(page == 1) {
				adapter.setDatas(data);
			} else {
				adapter.addDatas(data);
			}
			page++;
		} else {
			if(page == 1) {
				// An empty first page clears rows left from an earlier load.
				adapter.setDatas(new ArrayList<InshopRecord>());
			}
			Toast.makeText(context, "没有更多数据...", Toast.LENGTH_SHORT).show();
			// Pull-up is switched off so no further empty pages are requested until a pull-down
			// resets the counter.
			prlInshops.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}
	
	@Override
	public void onDefaultFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		dismissProgress();
		// The page counter is left alone, so a retry by pulling up asks for the same page again.
		prlInshops.onRefreshComplete();
		
		Toast.makeText(context, "获取失败, 请刷新重试", Toast.LENGTH_SHORT).show();
	}
	
	private void cancelInshop(String sn) {
		RequestParams params = new RequestParams("book_sn", sn);  
		netManager.post("http://www.service.example/phone/cancelBook.do", params, cancelResponse);
		showProgess();
	}
	
	private void evalInshop(String sn, int score) {
		// The record's book_sn is sent under the name detail_sn, together with the user and the
		// score as text.
		RequestParams params = new RequestParams("detail_sn", sn);
		params.add("user_sn", application.getAccount().getUser_sn());
		params.add("score", "" + score);
		netManager.post("http://www.service.example/phone/scoreService.do", params, evalResponse);
		showProgess();
	}
	
	/**
	 * Handler for cancel requests. The server's flag, not the HTTP status alone, decides whether
	 * the cancel succeeded.
	 */
	private AsyncHttpResponseHandler cancelResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			dismissProgress();
			
			SubmitResult result = JsonUtil.jsonToBean(new String(responseBody), SubmitResult.class);
			if(result.getFlag()) {
				Toast.makeText(context, "取消预约成功", Toast.LENGTH_SHORT).show();
				// A successful cancel reloads from page one so the record's new state shows.
				initUserInshops();
			} else {
				Toast.makeText(context, "取消失败, 请重试", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			dismissProgress();
			
			Toast.makeText(context, "取消失败, 请重试", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Handler for rating requests, following the same pattern as cancelResponse.
	 */
	private AsyncHttpResponseHandler evalResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			dismissProgress();
			
			SubmitResult result = JsonUtil.jsonToBean(new String(responseBody), SubmitResult.class);
			if(result.getFlag()) {
				Toast.makeText(context, "评分成功", Toast.LENGTH_SHORT).show();
				initUserInshops();
			} else {
				Toast.makeText(context, "评分失败, 请重试", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			dismissProgress();
			
			Toast.makeText(context, "评分失败, 请重试", Toast.LENGTH_SHORT).show();
		}
	};
}
