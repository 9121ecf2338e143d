/*
 * Shows a swipeable gallery of the service packages passed in the intent. For the selected package
 * it shows a bottom panel with the name, the price and the number of base services, plus a paged
 * comment list. Gallery selections are debounced through the Handler callback: each one replaces
 * any pending message and fires 300 ms later, then reloads the panel, the package details and the
 * first page of comments. Comment pages return through the base class's default network callbacks,
 * and page serves as the shared cursor. Package details use a separate handler that appends a
 * count to the price and passes it to the adapter.
 */
package com.zenronix.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.ServicePackageConfig;
import com.zenronix.app.entities.holder.EvaluationInfo2Holder;
import com.zenronix.app.entities.holder.ServicePackageConfigVoHolder;
import com.zenronix.app.ui.adapters.CommentsAdapter;
import com.zenronix.app.ui.adapters.GalleryAdapter;
import com.zenronix.app.utils.JsonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import org.apache.http.Header;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

public class ActivityPkgDescription extends BaseActivity implements Handler.Callback {

	private final static int MSG_GALLERY_SELECTED = 1;
	/**
	 * Index into pkgList. It starts from the intent and then follows the gallery after each
	 * debounced selection.
	 */
	private ArrayList<ServicePackageConfig> pkgList;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private Handler mHandler;
	public static final String ARG_PKG_LIST = "arg_pkg_list";
	private int position;
	/**
	 * Next comment page to request. initComments resets it to 1, and it is incremented only after
	 * a non-empty page arrives.
	 */
	private int page = 1;

	// -----------------------InstanceViews-------------------------

	private EcoGallery glyServices;

	private View pannelSouth;
	private TextView txvSouthName, txvSouthPrice;

	private PullToRefreshListView prlDesc;
	private CommentsAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		obtainExtras();
		mHandler = new Handler(this);
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_loading)
				.showImageForEmptyUri(R.drawable.ic_fail)
				.showImageOnFail(R.drawable.ic_fail).cacheOnDisk(true)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		setContentView(R.layout.activity_pkg_desc);
		setUpView();
		setABLeftVisible(true);
		setABRightVisible(true);
		setIndictorVisible(true);
		glyServices.setSelection(position, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set to the size of the application's service list on each resume, so additions made on
		// other screens appear here.
		setIndictorCount(application.getServices().size());
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_GALLERY_SELECTED:
			position = msg.arg1;
			// Jumps the comment list back to the top, which also hides the south panel through the
			// scroll listener.
			prlDesc.getRefreshableView().setSelection(0);
			// setSouthDetail must come before getPkgDetails. It resets the price text, and
			// updateBaseTimes later appends the count to that fresh text rather than to the
			// previous package's text.
			setSouthDetail();
			getPkgDetails(pkgList.get(position).getService_package_sn());
			initComments();
			break;
		default:
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which is the default
		// here.
		return false;
	}

	private void obtainExtras() {
		// The starting index comes from the intent's flags field rather than an extra. The caller
		// must therefore put a valid pkgList index there.
		position = getIntent().getFlags();
		pkgList = (ArrayList<ServicePackageConfig>) getIntent()
				.getSerializableExtra(ARG_PKG_LIST);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	protected void setUpView() {
		super.setUpView();
		pannelSouth = findViewById(R.id.pannel_south);
		pannelSouth.findViewById(R.id.btn_add_stay).setOnClickListener(this);
		pannelSouth.findViewById(R.id.btn_add_go).setOnClickListener(this);
		txvSouthName = (TextView) pannelSouth.findViewById(R.id.south_pkname);
		txvSouthPrice = (TextView) pannelSouth.findViewById(R.id.south_price);
		glyServices = (EcoGallery) findViewById(R.id.gly_services);
		glyServices.setOnItemSelectedListener(glyListener);
		glyServices.setAdapter(new GalleryAdapter(context, options, pkgList));
		prlDesc = (PullToRefreshListView) findViewById(R.id.prl_comments);
		// Built with the package at the starting position. Later selections pass the new package
		// through setData.
		adapter = new CommentsAdapter(context, pkgList.get(position), this);
		prlDesc.getRefreshableView().setAdapter(adapter);
		prlDesc.getRefreshableView().setEmptyView(
				View.inflate(context, R.layout.empty_nocomment, null));
		prlDesc.setOnRefreshListener(lsvListener);
		prlDesc.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The panel is hidden while either of the first two rows is visible, and shown
				// once the list scrolls past them.
				if (firstVisibleItem < 2) {
					pannelSouth.setVisibility(View.GONE);
				} else {
					pannelSouth.setVisibility(View.VISIBLE);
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
	protected void onRightClick() {
		super.onRightClick();
		startShopingCart();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_add_stay:
			application.addService(pkgList.get(position));
			Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_add_go:
			// Adds the same package as btn_add_stay, then opens the cart.
			application.addService(pkgList.get(position));
			Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
			startShopingCart();
			break;
		default:
			break;
		}

	}

	private EcoGalleryAdapterView.OnItemSelectedListener glyListener = new EcoGalleryAdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(EcoGalleryAdapterView<?> parent, View view,
				int position, long id) {
			// Debounce step. If the user swipes across three items within 300 ms, each earlier
			// pending message is removed, so only the last position triggers requests.
			mHandler.removeMessages(MSG_GALLERY_SELECTED);
			Message msg = new Message();
			msg.what = MSG_GALLERY_SELECTED;
			msg.arg1 = position;
			mHandler.sendMessageDelayed(msg, 300);
		}

		@Override
		public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
		}
	};

	private void setSouthDetail() {
		ServicePackageConfig config = pkgList.get(position);
		txvSouthName.setText(config.getPkg_name());
		txvSouthPrice.setText(config.getPkg_price() + "元");

	}

	private void initComments() {
		page = 1;
		prlDesc.setMode(PullToRefreshBase.Mode.BOTH);
		// The end proxy labels pull-up loading and the start proxy labels pull-down refresh.
		prlDesc.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
		prlDesc.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		getComments();
	}

	private void getComments() {
		RequestParams params = new RequestParams("service_package_sn",
				pkgList.get(position).getService_package_sn());
		params.add("pageNum", "" + page);
		netManager.post("http://www.shop.example/phone/getPkgDetailEva.do", params);
		showProgess();
	}

	public void onDefaultSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		prlDesc.onRefreshComplete();
		dismissProgress();
		EvaluationInfo2Holder holder = JsonUtil.jsonToBean(new String(
				responseBody), EvaluationInfo2Holder.class);
		if (holder == null || holder.getData() == null
				|| holder.getData().size() == 0) {
			// On an empty reply, page 1 clears the list so the empty view appears, while later
			// pages only toast. Either way the mode drops to pull-from-start, which disables
			// pull-up until initComments restores BOTH.
			if (page == 1) {
				adapter.setData(new ArrayList<>(), pkgList.get(position));
			} else {
				Toast.makeText(context, "暂无评论...", Toast.LENGTH_SHORT).show();
			}
			prlDesc.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			if (page == 1) {
				adapter.setData(holder.getData(), pkgList.get(position));
			} else {
				adapter.addData(holder.getData());
			}
			// Example: after page 1 returns rows, page becomes 2, so the next pull-up requests
			// page 2. An empty page leaves page unchanged.
			page ++;
		}
	}

	public void onDefaultFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		prlDesc.onRefreshComplete();
		dismissProgress();
		// A failure on page 1 shows the empty list. On later pages the loaded comments are kept,
		// and since page is unchanged a retry asks for the same page.
		if (page == 1) {
			adapter.setData(new ArrayList<>(), pkgList.get(position));
		}
		Toast.makeText(context, "获取详细失败, 请重试", Toast.LENGTH_SHORT).show();
	}

	private PullToRefreshBase.OnRefreshListener2<ListView> lsvListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pull-down restarts from page 1, while pull-up below requests the current page value.
			initComments();

		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			getComments();

		}

	};

	protected void getPkgDetails(String pkgSn) {
		RequestParams params = new RequestParams("service_package_sn", pkgSn);
		netManager.post("http://www.shop.example/phone/getPkgDetail.do", params, detailResponse);
		// The adapter's info is cleared right after posting, before the reply comes back.
		adapter.resetInfo();
	}

	/**
	 * This handler has its own callbacks, so detail replies never reach onDefaultSuccess and leave
	 * the comment progress and paging untouched.
	 */
	protected AsyncHttpResponseHandler detailResponse = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			ServicePackageConfigVoHolder holder = JsonUtil.jsonToBean(new String(responseBody), ServicePackageConfigVoHolder.class);
			// The count is used only when the holder, the VO and the base list are all non-null.
			// Otherwise the price is left as it is.
			if (holder != null && holder.getServicePackageConfigVo() != null
					&& holder.getServicePackageConfigVo().getServiceBaseList() != null) {
				updateBaseTimes(holder.getServicePackageConfigVo().getServiceBaseList().size());
			}
		};
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
		}
		
	};


	private void updateBaseTimes(int times) {
		// A count of zero leaves the price alone. Example: times 3 builds "/3次", so a price of
		// "199元" becomes "199元/3次", and the adapter receives the same suffix.
		if (times != 0) {
			String info = "/" + times +"次";
			txvSouthPrice.setText(txvSouthPrice.getText()+ info);
			adapter.setInfo(info);
		}
	}

}
