/*
 * Hosts the four bottom tabs, swapping a new fragment into R.id.container on each tab change and
 * sliding it in the direction of travel. Around that it restores the cart from shared preferences
 * at start and saves it on destroy, requests periodic location updates, restores a saved account
 * on every resume, and asks the server whether a newer version exists. A non-empty version reply
 * opens a dialog that can download the package to external storage, check that it carries this
 * app's package name and signatures, and hand it to the installer. isEmergency, taken from that
 * reply, makes every cancel and failure path close the activity.
 */
package com.zenronix.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.ServicePackageConfig;
import com.zenronix.app.entities.SysConfig;
import com.zenronix.app.entities.UserAccount;
import com.zenronix.app.utils.JsonUtil;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.Header;

public class ActivityMain extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener, AMapLocationListener {

	private static final String TAG = "ActivityMain";
	/**
	 * Key under which the cart map is stored as JSON in sharedPref.
	 */
	private static final String KEY_CART = "key_cart";
	/**
	 * Request code for the installer; when it returns during a forced upgrade the activity
	 * finishes.
	 */
	private static final int REQUEST_INSTALL = 2;

	private LocationManagerProxy locManager;
	private FragmentManager fragmentManager;

	private RadioGroup tabbar;

	/**
	 * Time in ms of the back press that last showed the exit toast; starting at 0 means the first
	 * press always shows the toast.
	 */
	private long exitTime = 0;

	/**
	 * Tab order 1 to 4, or 0 before any tab is chosen; setAnimations compares against it and the
	 * user-center branch uses it to avoid reopening login.
	 */
	private int checkedPosition;
	private ProgressDialog downloadDialog;
	private boolean isEmergency = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored first so the count that onResume reads from application.getServices() already
		// includes the saved cart.
		restoreCart();
		locManager = LocationManagerProxy.getInstance(this);
		locManager.setGpsEnable(true);
		// Updates use a 180000 ms (3 minute) interval and 10 as the distance setting, and are
		// delivered to this activity's onLocationChanged.
		locManager.requestLocationData("lbs",
				180000, 10, this);
		fragmentManager = getSupportFragmentManager();
		setContentView(R.layout.activity_main);
		setUpView();
		// Must follow setUpView, which attaches the listener; check() then fires onCheckedChanged,
		// which places the home fragment.
		tabbar.check(R.id.tabitem_main);
		setABRightVisible(true);
		setIndictorVisible(true);
		checkUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkUserAccount();
		// The badge shows the number of distinct cart entries (the map's size), not the sum of
		// their quantities.
		setIndictorCount(application.getServices().size());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent
			data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// returned from the login screen
		case REQUEST_LOGIN:
			if (resultCode == RESULT_OK) {
				if (tabbar.getCheckedRadioButtonId() != R.id.tabitem_usercenter) {
					// check() calls onCheckedChanged, as the tab changes
					tabbar.check(R.id.tabitem_usercenter);
				} else {
					// Checking a button that is already checked fires no change, so the handler is
					// called directly to swap the waiting-for-login fragment for the user center.
					onCheckedChanged(null, R.id.tabitem_usercenter);
				}
			}
			break;
		case REQUEST_INSTALL:
			if(isEmergency){
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cart is written only here, so it is saved when the activity is destroyed.
		saveCart();
		if (locManager != null) {
			locManager.destroy();
			locManager = null;
		}
	}

	@Override
	protected void setUpView() {
		tabbar = (RadioGroup) findViewById(R.id.tabbar);
		tabbar.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onLeftClick() {
		super.onLeftClick();
		startLogin();
	}

	@Override
	protected void onRightClick() {
		super.onRightClick();
		startShopingCart();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FragmentTransaction trans = fragmentManager.beginTransaction();
		switch (checkedId) {
		case R.id.tabitem_main:
			trans = setAnimations(1, trans);
			trans.replace(R.id.container, new FragmentHomePage()).commit();
			checkedPosition = 1;
			break;
		case R.id.tabitem_charge:
			trans = setAnimations(2, trans);
			trans.replace(R.id.container, new FragmentCharge()).commit();
			checkedPosition = 2;
			break;
		case R.id.tabitem_share:
			trans = setAnimations(3, trans);
			trans.replace(R.id.container, new FragmentShare()).commit();
			checkedPosition = 3;
			break;
		case R.id.tabitem_usercenter:
			// Without an account the tab shows a waiting-for-login fragment, and login is opened
			// only when arriving from another tab, not when this tab is already showing.
			if (application.getAccount() == null) {
				if (checkedPosition != 4) {
					startLogin();
				}
				trans.replace(R.id.container, new FragmentWaitLogin()).commit();
			} else {
				trans = setAnimations(4, trans);
				trans.replace(R.id.container, new FragmentUserCenter())
						.commit();
			}
			checkedPosition = 4;
			break;
		default:
			break;
		}
	}

	public FragmentTransaction setAnimations(int targetPos, FragmentTransaction
			trans) {
		// For example going from home (1) to share (3) slides in from the right; an equal position
		// adds no animation.
		if (targetPos > checkedPosition) {
			trans = trans.setCustomAnimations(R.anim.slide_right_in, R.anim
					.slide_left_out);
		} else if (targetPos < checkedPosition) {
			trans = trans.setCustomAnimations(R.anim.slide_left_in, R.anim
					.slide_right_out);
		}
		return trans;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果距离超过2s, 提示, 否则退出
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出应用",
						Toast.LENGTH_SHORT).show();
				// 更新时间
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// The back key is consumed either way, so the default back behaviour never runs: two
			// presses 1.5 s apart finish, while 2.5 s apart shows the toast again and resets the
			// timer.
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	/**
	 * 检查用户是否登录账号，没有则提示用户登录
	 */
	private void checkUserAccount() {
		if (application.getAccount() == null) {
			// A saved account JSON is turned back into a UserAccount and logged in, which also
			// hides the left login button.
			if (sharedPref.contains(KEY_ACCOUNT)) {
				String accountJson = sharedPref.getString(KEY_ACCOUNT, null);
				userLogin(JsonUtil.jsonToBean(accountJson, UserAccount.class));
				setABLeftVisible(false);
			} else {
				setABLeftStyle("登录", 0);
			}
		} else {
			setABLeftVisible(false);
		}
	}

	private void saveCart() {
		Map<ServicePackageConfig, Integer> cart = application.getServices();
		// An empty cart removes the key, so restoreCart finds nothing at the next start.
		if (cart.size() > 0) {
			sharedPref.edit()
					.putString(KEY_CART, JsonUtil.objectToJson(cart)).commit();
		} else {
			sharedPref.edit().remove(KEY_CART).commit();
		}
	}

	private void restoreCart() {
		if (sharedPref.contains(KEY_CART)) {
			// The TypeToken carries the map's key and value types so the JSON can be turned back
			// into a typed map.
			Map<ServicePackageConfig, Integer> cart = JsonUtil.jsonToMap
					(sharedPref.getString(KEY_CART, null), new TypeToken<Map<ServicePackageConfig, Integer>>() {
					}.getType());
			application.addAllSerivces(cart);
		}
	}

	private void checkUpdate() {
		RequestParams params = new RequestParams("type", "USER");
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the package lookup failed, version "1" is sent instead of the real versionCode.
		params.add("version", info == null ? "1" : info.versionCode + "");
		netManager.post("http://www.shopapp.example/phone/checkVersion.do", params);
	}

	@Override
	public void onDefaultSuccess(int statusCode, Header[] headers, byte[]
			responseBody) {
		super.onDefaultSuccess(statusCode, headers, responseBody);
		// An empty body after trimming means no newer version is available.
		String json = new String(responseBody).trim();
		if (json.equals("")) {
			Log.i(TAG, "检测新版本成功, 无需更新");
		} else {
			final SysConfig config = JsonUtil.jsonToBean(json, SysConfig
					.class);
			// A config_state of "YES" marks a forced upgrade: the negative button closes the app
			// and a red note is added.
			isEmergency = "YES".equals(config.getConfig_state());
			String nButton = isEmergency ? "关闭程序" : "稍后更新";
			// The \r characters are removed first so each \r\n becomes a single <br>;
			// Html.fromHtml does not break lines at plain newlines.
			String content = config.getRemarks().replaceAll("\r", "")
					.replace("\n", "<br>");
			String message = "更新内容:<br>" + content + (isEmergency ?
					"<br><br><font color='#" + context.getString(R.string
							.color_red) + "'>注意:本版本要求强制升级</font>" : "");
			// Not cancelable, so the dialog closes only through one of its two buttons.
			new AlertDialog.Builder(context).setTitle("发现新版本: " + config
					.getConfig_type()).setMessage(Html.fromHtml(message))
					.setPositiveButton("立刻更新", new DialogInterface
							.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int
								which) {
							// config_name is a path appended to the host to form the download
							// request.
							startUpdate(config.getConfig_name());
						}
					}).setNegativeButton(nButton,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(isEmergency){
								finish();
							}
						}
					}).setCancelable(false).show();
		}
	}

	@Override
	public void onDefaultFailure(int statusCode, Header[] headers, byte[]
			responseBody, Throwable error) {
		super.onDefaultFailure(statusCode, headers, responseBody, error);
		Log.e(TAG, "检测新版本失败");
	}

	private void startUpdate(String url) {
		createDownloadDialog();
		netManager.post("http://www.shopapp.example" + url, downloadResponse);
	}

	/**
	 * Progress runs from 0 to 100; the cancel button cancels requests tied to this context and
	 * closes the activity during a forced upgrade.
	 */
	private void createDownloadDialog() {
		downloadDialog = new ProgressDialog(this);
		downloadDialog.setCancelable(false);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				"取消下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						netManager.cancel(context);
						if(isEmergency){
							finish();
						}
					}
				});
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setMax(100);
		downloadDialog.setTitle("正在下载...");
		downloadDialog.show();
	}

	/**
	 * Called from the downloadResponse field initializer, so any earlier package file is deleted
	 * when the activity object is built, not when a download starts.
	 */
	private File createApkFile() {
		File file = new File(Environment.getExternalStorageDirectory() +
				"/shopapp.apk");
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Returns true only when the archive parses, has signatures, names this app's package, and the
	 * installed app's signature array equals it element by element; any exception gives false.
	 */
	private boolean isSignedAsInstalledApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private FileAsyncHttpResponseHandler downloadResponse = new
			FileAsyncHttpResponseHandler(createApkFile()) {
				@Override
				public void onSuccess(int statusCode, File file) {
					super.onSuccess(statusCode, file);
					downloadDialog.dismiss();
					// A missing file, or one that fails the signature check, is deleted and
					// treated like a download error.
					if (file == null || !isSignedAsInstalledApp(file)) {
						if (file != null) {
							file.delete();
						}
						Toast.makeText(ActivityMain.this.context, "下载出错",
								Toast.LENGTH_SHORT).show();
						if(isEmergency){
							ActivityMain.this.finish();
						}
						return;
					}
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file), "application/vnd" +
							".android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ActivityMain.this.startActivityForResult(install,
							REQUEST_INSTALL);
				}

				@Override
				public void onFailure(Throwable e, File response) {
					super.onFailure(e, response);
					downloadDialog.dismiss();
					Toast.makeText(ActivityMain.this.context, "下载出错",
							Toast.LENGTH_SHORT).show();
					if(isEmergency){
						ActivityMain.this.finish();
					}
				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					super.onProgress(bytesWritten, totalSize);
					// The 100L keeps the multiplication in long: 30,000,000 bytes times 100 would
					// exceed the int range, while in long it gives the percentage directly.
					downloadDialog.setProgress((int) (bytesWritten * 100L /
							totalSize));
				}
			};

	/** ************************地图定位相关************************ */

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Updates are only logged; callers read positions through getLastLocation.
		Log.i(TAG, "locationChanged: lat=" + aMapLocation.getLatitude()
				+ ",  lon=" + aMapLocation.getLongitude());
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Returns latitude and longitude as strings, or "0" and "0" when there is no last known fix.
	 */
	public String[] getLastLocation() {
		String[] latlon = new String[2];
		AMapLocation location = locManager.getLastKnownLocation
				("lbs");
		if (location == null) {
			latlon[0] = "0";
			latlon[1] = "0";
		} else {
			latlon[0] = "" + location.getLatitude();
			latlon[1] = "" + location.getLongitude();
		}
		return latlon;
	}
}
