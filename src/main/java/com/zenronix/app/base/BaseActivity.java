/*
 * Base screen that gives every subclass a shared custom action bar, a loading dialog, a cart badge
 * and one network response handler. onCreate locks the screen to portrait and caches the
 * application and preferences. It then builds the action bar, the network component and the
 * dialog, and registers a cart-update receiver that onDestroy unregisters. Action bar taps pass
 * through onClick to the onLeftClick and onRightClick hooks. Network results go through one
 * handler that hides the dialog before calling the onDefault hooks. The signed-in account is kept
 * both in the application and as JSON in preferences.
 */
package com.zenronix.app.base;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.entities.UserAccount;
import com.zenronix.app.ui.ActivityCart;
import com.zenronix.app.ui.ActivityLogin;
import com.zenronix.app.utils.JsonUtil;
import com.zenronix.app.utils.NetManager;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class BaseActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Set to this activity in onCreate and used to build dialogs, toasts and intents.
	 */
	protected Context context;
	protected ActionBar actionBar;
	/**
	 * Found in initActionBar; the right text button and the right image button both lead to
	 * onRightClick.
	 */
	protected TextView btnABLeft, btnABRight, indictorABRight, txvABTitle;
	protected ImageView imvABLogo;
	protected ImageButton imbABRight;
	protected View panelABRight;
	protected MyApplication application;
	protected ProgressDialog progressDialog;
	protected SharedPreferences sharedPref;
	protected AsyncHttpResponseHandler defaultHandler;
	protected NetManager netManager;
	/**
	 * Stays null unless a subclass assigns it, and showContent does nothing while it is null.
	 */
	protected View contentView;

	/**
	 * Request code used by startLogin, so subclasses can match the login result in
	 * onActivityResult.
	 */
	public final static int REQUEST_LOGIN = 1;
	/**
	 * Sent by the application on every cart change, with ARG_CART_COUNT holding the number of
	 * distinct cart entries.
	 */
	public final static String ACTION_UPDATE_SHOPPING_CART = "com.zenronix.app.ACTION_UPDATE_SHOPPING_CART";
	public static final String KEY_ACCOUNT = "account";
	public static final String PREF = "preferences";
	public static final String ARG_CART_COUNT = "arg_cart_count";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		application = (MyApplication) getApplication();
		sharedPref = getSharedPreferences(PREF, MODE_PRIVATE);
		// Must be set before initProgressDialog, which builds the dialog with this context.
		context = this;
		initActionBar();
		initNetComponent();
		initProgressDialog();
		// Paired with the unregister in onDestroy, and keeps the badge in step with the cart.
		registerReceiver(shoppingCartRec, new IntentFilter(ACTION_UPDATE_SHOPPING_CART));
	}

	protected void setUpView() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the manager's default handler is no longer this activity's handler, initNetComponent
		// calls getInstance with it again.
		initNetComponent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Same rebinding as in onResume, run after returning from another screen.
		initNetComponent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(shoppingCartRec);
	}

	protected void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Inflated with no parent; the match-parent params below make it fill the whole bar.
		View actionBarView = getLayoutInflater().inflate(R.layout.action_bar, null);
		actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// left
		btnABLeft = (TextView) actionBarView.findViewById(R.id.txv_ab_left);
		btnABLeft.setOnClickListener(this);
		// right
		panelABRight = actionBarView.findViewById(R.id.panel_ab_right);
		imbABRight = (ImageButton) panelABRight.findViewById(R.id.btn_ab_right);
		indictorABRight = (TextView) panelABRight.findViewById(R.id.indictor_ab_right);
		imbABRight.setOnClickListener(this);

		// These three views are looked up through the activity's own findViewById, not through
		// actionBarView.
		btnABRight = (TextView) findViewById(R.id.txv_ab_right);
		btnABRight.setOnClickListener(this);

		txvABTitle = (TextView) findViewById(R.id.txv_ab_title);
		imvABLogo = (ImageView) findViewById(R.id.imv_ab_logo);

	}

	/**
	 * Shows the text title in place of the logo; nothing here shows the logo again.
	 */
	public void setCustomTitle(String title) {
		txvABTitle.setVisibility(View.VISIBLE);
		imvABLogo.setVisibility(View.GONE);
		txvABTitle.setText(title);
	}

	public void setABLeftVisible(boolean visible) {
		btnABLeft.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setABLeftStyle(String text, int drawRes) {
		btnABLeft.setText(text);
		btnABLeft.setCompoundDrawablesWithIntrinsicBounds(drawRes, 0, 0, 0);
		setABLeftVisible(true);
	}

	/**
	 * INVISIBLE, unlike the GONE used for the left button, keeps the panel's space in the layout.
	 */
	public void setABRightVisible(boolean visible) {
		panelABRight.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The image and text variants exclude each other: each one shows its own right control and
	 * hides the other.
	 */
	public void setABRightStyle(int drawRes) {
		setABRightVisible(true);
		imbABRight.setImageResource(drawRes);
		imbABRight.setVisibility(View.VISIBLE);
		btnABRight.setVisibility(View.GONE);
	}

	public void setABRightStyle(String text) {
		setABRightVisible(true);
		btnABRight.setText(text);
		btnABRight.setVisibility(View.VISIBLE);
		imbABRight.setVisibility(View.GONE);
	}

	/**
	 * Also resets the badge text to the number of distinct entries in the application's cart.
	 */
	public void setIndictorVisible(boolean visible) {
		indictorABRight.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		setIndictorCount(application.getServices().size());
	}

	public void setIndictorCount(int count) {
		// Appending "" turns the int into text; passing the int itself would be read as a string
		// resource id.
		indictorABRight.setText(count + "");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txv_ab_left:
			onLeftClick();
			break;
		case R.id.btn_ab_right:
			onRightClick();
			break;
		case R.id.txv_ab_right:
			onRightClick();
			break;

		default:
			break;
		}

	}

	/**
	 * Empty hook that subclasses override to handle the left action bar button.
	 */
	protected void onLeftClick() {

	}

	protected void onRightClick() {

	}

	protected void initProgressDialog() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在加载...");
		progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		progressDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Creates the dialog on demand and skips show while it is visible, so repeated calls display
	 * it once.
	 */
	protected void showProgess() {
		if (progressDialog == null) {
			initProgressDialog();
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Called by the shared handler after every success and every failure.
	 */
	protected void dismissProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	protected void showContent(boolean visible) {
		if (contentView != null) {
			contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private BroadcastReceiver shoppingCartRec = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Falls back to 0 when the broadcast lacks the count extra.
			setIndictorCount(intent.getIntExtra(ARG_CART_COUNT, 0));
		}

	};

	public void startShopingCart() {
		Intent cartAct = new Intent(this, ActivityCart.class);
		startActivity(cartAct);
	}

	/**
	 * The result comes back in onActivityResult with REQUEST_LOGIN; the login screen slides down
	 * in, and the current screen has no exit animation.
	 */
	public void startLogin() {
		Intent loginAct = new Intent(context, ActivityLogin.class);
		startActivityForResult(loginAct, REQUEST_LOGIN);
		overridePendingTransition(R.anim.slide_down_in, 0);
	}

	/**
	 * Keeps the account in memory and saves it as JSON under KEY_ACCOUNT with a blocking commit.
	 */
	public void userLogin(UserAccount account) {
		application.setAccount(account);
		sharedPref.edit().putString(KEY_ACCOUNT, JsonUtil.objectToJson(account)).commit();
	}

	/**
	 * Clears both the in-memory account and the saved JSON.
	 */
	public void userLogout() {
		application.setAccount(null);
		Toast.makeText(context, "账号已成功登出", Toast.LENGTH_SHORT).show();
		sharedPref.edit().remove(KEY_ACCOUNT).commit();
	}

	/**
	 * Builds defaultHandler once per activity; later calls only rebind NetManager when its default
	 * handler differs from this one.
	 */
	private void initNetComponent() {
		if (this.netManager == null) {
			defaultHandler = new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					// The dialog is hidden before the hook runs, so subclasses see it closed.
					dismissProgress();
					onDefaultSuccess(statusCode, headers, responseBody);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					dismissProgress();
					onDefaultFailure(statusCode, headers, responseBody, error);

				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					super.onProgress(bytesWritten, totalSize);
					onDefaultProgress(bytesWritten, totalSize);
				}

			};
			netManager = NetManager.getInstance(defaultHandler);
		} else {
			if (netManager.getDefaultHandler() != defaultHandler) {
				netManager = NetManager.getInstance(defaultHandler);
			}
		}
	}

	/**
	 * Empty hooks that subclasses override to receive results from requests sent with the default
	 * handler.
	 */
	public void onDefaultSuccess(int statusCode, Header[] headers, byte[] responseBody) {

	}

	public void onDefaultFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

	}

	public void onDefaultProgress(int bytesWritten, int totalSize) {

	}

}
