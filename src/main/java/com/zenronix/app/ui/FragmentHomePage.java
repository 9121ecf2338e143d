/*
 * Builds the home screen: a three-page poster pager that advances every five seconds, four ad
 * images, and a grid of service packages followed by a fixed in-shop booking tile. onCreate fires
 * two requests. Ads are handled by handleFourAD, while the package list returns through
 * onDefaultSuccess or onDefaultFailure, is sorted by sort_order and becomes grid tiles. The
 * auto-advance runs on mHandler: onCreateView starts it, handleMessage re-arms it after each step,
 * onPageSelected restarts it after a swipe and onDestroyView stops it. Tapping either retry area
 * re-runs the matching request.
 */
package com.zenronix.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseFragment;
import com.zenronix.app.entities.ServicePackageConfig;
import com.zenronix.app.entities.SysConfig;
import com.zenronix.app.entities.holder.PkgConfigListHolder;
import com.zenronix.app.entities.holder.SysConfigHolder;
import com.zenronix.app.ui.adapters.ViewPagerAdapter;
import com.zenronix.app.utils.JsonUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;

public class FragmentHomePage extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
		Handler.Callback {
	private static final String TAG = "FragmentHomePage";
	private View ervAD, ervPkgs;
	private ViewPager vpgPoster;
	private GridLayout panelItems;
	private ViewPagerAdapter viewPagerAdapter;
	private PageIndicator indictorPoster;
	private Handler mHandler;
	/**
	 * Index of the poster on show, kept in 0..2 by handleMessage and set from swipes by
	 * onPageSelected.
	 */
	protected int currentPos = 0;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ImageView[] imvAD;
	/**
	 * Screen width in pixels, set by initView and used to size both the poster pager and the
	 * package tiles.
	 */
	private int screenW = 0;
	// list of service packages
	private List<ServicePackageConfig> pkgList;
	/**
	 * Orders packages ascending by the compareTo of their sort_order values.
	 */
	private Comparator<ServicePackageConfig> comparator = new Comparator<ServicePackageConfig>() {

		@Override
		public int compare(ServicePackageConfig lhs, ServicePackageConfig rhs) {
			return lhs.getSort_order().compareTo(rhs.getSort_order());
		};
	};

	private static final int MSG_UPDATE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoader.getInstance();
		// Shared by all ad and package images: placeholders while loading and for empty or failed
		// URLs, disk and memory caching, and RGB_565 bitmaps at two bytes per pixel.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_loading)
				.showImageForEmptyUri(R.drawable.ic_fail).showImageOnFail(R.drawable.ic_fail).cacheOnDisk(true)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Ads use their own handler and packages the default one, so the two replies are handled
		// separately.
		getFourAD();
		getPackages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_homepage, container, false);
		setUpView();
		mHandler = new Handler(this);
		// The first poster step fires five seconds after the view is built; handleMessage then
		// schedules each later step with the same delay.
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 5000);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the pending step so the loop stops touching views once the view is gone; mHandler
		// is created in onCreateView, so it exists here.
		mHandler.removeMessages(MSG_UPDATE);
	}

	@Override
	protected void setUpView() {
		panelItems = (GridLayout) rootView.findViewById(R.id.panel_mainpage_items);
		indictorPoster = (CirclePageIndicator) rootView.findViewById(R.id.idt_poster);
		vpgPoster = (ViewPager) rootView.findViewById(R.id.vpg_poster);
		ervAD = rootView.findViewById(R.id.erv_ad);
		ervPkgs = rootView.findViewById(R.id.erv_pkgs);

		ervAD.setOnClickListener(this);
		ervPkgs.setOnClickListener(this);
		vpgPoster.setOnPageChangeListener(this);
		// Three fixed poster drawables; handleMessage wraps after index 2 to match this count.
		viewPagerAdapter = new ViewPagerAdapter(getActivity(), new int[] { R.drawable.pic_poster1,
				R.drawable.pic_poster2, R.drawable.pic_poster3 });
		vpgPoster.setAdapter(viewPagerAdapter);

		indictorPoster.setViewPager(vpgPoster);
		indictorPoster.setCurrentItem(currentPos);
		// Listening on the indicator as well as the pager sends page changes to onPageSelected.
		indictorPoster.setOnPageChangeListener(this);
		// 初始化尺寸参数
		initView();

		imvAD = new ImageView[4];
		imvAD[0] = (ImageView) rootView.findViewById(R.id.imv_ad1);
		imvAD[1] = (ImageView) rootView.findViewById(R.id.imv_ad2);
		imvAD[2] = (ImageView) rootView.findViewById(R.id.imv_ad3);
		imvAD[3] = (ImageView) rootView.findViewById(R.id.imv_ad4);
	}

	private void initView() {
		screenW = getResources().getDisplayMetrics().widthPixels;
		// The base argument is 0 and pbase is screenW, so a parent-relative (%p) fraction scales
		// by the screen width, e.g. 40%p of 1080 px gives 432, while a plain % value would give 0.
		int targetH = (int) getResources().getFraction(R.fraction.homepage_poster_height_fraction, 0, screenW);
		// viewpager
		vpgPoster.getLayoutParams().height = targetH;
	}

	/**
	 * 创建服务套餐元素
	 * 
	 * @param pkgs
	 */
	private void createPkgViews(List<ServicePackageConfig> pkgs) {
		panelItems.removeAllViews();
		// Each square tile is a quarter of the screen width, e.g. 1080 / 4 = 270 px.
		int size = screenW / 4;
		for (int i = 0; i < pkgs.size(); i++) {
			ServicePackageConfig pkg = pkgs.get(i);
			View itemView = View.inflate(context, R.layout.griditem_homepage, null);
			TextView txvItem = (TextView) itemView.findViewById(R.id.txv_item);
			ImageView imvItem = (ImageView) itemView.findViewById(R.id.imv_item);
			txvItem.setText(pkg.getPkg_name());
			imageLoader.displayImage("http://www.app.example/" + pkg.getPkg_img(), imvItem, options);

			// The tag holds the list index, which onClick reads back to pick the package from
			// pkgList.
			itemView.setTag(Integer.valueOf(i));
			itemView.setOnClickListener(this);
			panelItems.addView(itemView, size, size);
		}

		// The booking tile is always appended last, even when the package list is empty, and has
		// its own listener, so it never reaches onClick.
		View inshopItem = View.inflate(context, R.layout.griditem_homepage, null);
		TextView txvItem = (TextView) inshopItem.findViewById(R.id.txv_item);
		ImageView imvItem = (ImageView) inshopItem.findViewById(R.id.imv_item);
		txvItem.setText("下店预约");
		imageLoader.displayImage("drawable://" + R.drawable.ic_inshop, imvItem, options);
		inshopItem.setOnClickListener(inshopItemLsn);
		panelItems.addView(inshopItem, size, size);
	}

	private View.OnClickListener inshopItemLsn = new View.OnClickListener() {
		public void onClick(View v) {
			// 获取经纬度
			String[] latlon = ((ActivityMain) activity).getLastLocation();
			Intent shoplist = new Intent(context, ActivityShopList.class);
			shoplist.putExtra(ActivityShopList.ARG_LAT, latlon[0]);
			shoplist.putExtra(ActivityShopList.ARG_LON, latlon[1]);
			startActivity(shoplist);
		};
	};

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_UPDATE:
			// Cycles 0, 1, 2, 0 over the three posters; setting the indicator moves the pager, and
			// each step schedules the next one five seconds later.
			currentPos++;
			if (currentPos > 2) {
				currentPos = 0;
			}
			indictorPoster.setCurrentItem(currentPos);
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 5000);
			break;
		default:
			break;
		}
		// Returning false passes the message on to the Handler's own handleMessage, which does
		// nothing for a plain Handler.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.erv_pkgs:
			getPackages();
			break;
		case R.id.erv_ad:
			getFourAD();
			break;
		case R.id.panel_griditem:
			// The tag is the index set in createPkgViews; the whole sorted list is copied into an
			// ArrayList for the extra.
			int position = (Integer) v.getTag();
			Intent pkgDetailAct = new Intent(context, ActivityPkgDescription.class);
			pkgDetailAct.setFlags(position);
			pkgDetailAct.putExtra(ActivityPkgDescription.ARG_PKG_LIST, new ArrayList<ServicePackageConfig>(pkgList));
			startActivity(pkgDetailAct);
			break;
		default:
			break;
		}
	}

	private void getPackages() {
		netManager.post("http://www.app.example/phone/getPkgList.do");
		showProgess();
	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		// Dismissed before parsing, so the progress closes even if parsing throws.
		dismissProgress();
		// 解析json
		try {
			PkgConfigListHolder holder = JsonUtil.jsonToBean(new String(responseBody), PkgConfigListHolder.class);
			// Kept as a field because tile clicks pass it on; it is sorted in place so that tile
			// indices match list indices.
			pkgList = holder.getPkgConfigList().getList();
			Collections.sort(pkgList, comparator);
			createPkgViews(pkgList);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "加载套餐失败, 请重试", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDefaultFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		dismissProgress();
		Toast.makeText(context, "加载套餐失败, 请重试", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles only the ad request; getFourAD shows no progress, so neither callback dismisses any.
	 */
	private AsyncHttpResponseHandler handleFourAD = new AsyncHttpResponseHandler() {
		// 加载4张广告图
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			SysConfigHolder holder = JsonUtil.jsonToBean(new String(responseBody), SysConfigHolder.class);
			List<SysConfig> datas = holder.getData();
			if (datas != null) {
				// Loads at most four images, one per ad slot. With fewer entries the remaining
				// slots keep what they showed before, and a null list changes nothing.
				for (int i = 0; i < 4 && i < datas.size(); i++) {
					// Unlike package image paths, the config_value is joined to the host with no
					// added slash.
					imageLoader.displayImage("http://www.app.example" + datas.get(i).getConfig_value(), imvAD[i],
							options);
				}
			}
		};

		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			Toast.makeText(context, "加载图片失败", Toast.LENGTH_SHORT).show();
		};
	};

	private void getFourAD() {
		netManager.post("http://www.app.example/phone/adFour.do", null, handleFourAD);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pos) {
		currentPos = pos;
		// A manual swipe restarts the five-second wait from the new page, so auto-advance does not
		// jump right after the user moves.
		mHandler.removeMessages(MSG_UPDATE);
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 5000);
	}

}
