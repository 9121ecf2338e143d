/*
 * Shows the shopping cart held in the application's shared service map as a table, with one row
 * per package and its count. The user can change counts, delete rows, clear everything or go on to
 * payment. setUpCart builds the table once from that map. After that, every button edits the map
 * first, then calls setUpRow to patch only the affected row and caculateTotal to recompute the sum
 * from the map. Each row button is tagged with its row, and each row is tagged with its package,
 * which is how clicks find their data. A successful payment result empties the cart and opens the
 * purchased-packages list.
 */
package com.zenronix.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseActivity;
import com.zenronix.app.entities.ServicePackageConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Map;

public class ActivityCart extends BaseActivity {

	/**
	 * Request code that links the startActivityForResult call for the payment screen to the
	 * matching branch in onActivityResult.
	 */
	private static final int REQUEST_PAY = 2;

	private Button btnContinue;
	private Button btnPayment;
	private TextView txvTotal;
	private TableLayout tblCart;

	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = ImageLoader.getInstance();
		// Shows a loading drawable until the icon arrives and a failure drawable for an empty or
		// failed URI. Icons are cached in memory and on disk, and RGB_565 uses two bytes per pixel
		// instead of four. resetViewBeforeLoading clears any previous image from the view.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_loading)
			.showImageForEmptyUri(R.drawable.ic_fail)
			.showImageOnFail(R.drawable.ic_fail)
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.resetViewBeforeLoading(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		setContentView(R.layout.activity_cart);
		// Must run after setContentView, because setUpView looks up views and then builds the cart
		// table from them.
		setUpView();

		setABLeftVisible(true);
		// The right action-bar button acts as clear-cart; its click goes to onRightClick.
		setABRightStyle("清空");
		setCustomTitle("购物车");
	}

	@Override
	protected void setUpView() {
		super.setUpView();
		tblCart = (TableLayout) findViewById(R.id.tbl_cart);
		txvTotal = (TextView) findViewById(R.id.txv_total);
		btnContinue = (Button) findViewById(R.id.btn_add_cart);
		btnPayment = (Button) findViewById(R.id.btn_payment);

		btnContinue.setText("继续购物");
		btnContinue.setOnClickListener(this);
		btnPayment.setOnClickListener(this);

		setUpCart();
	}

	/**
	 * Rows are added as header, divider, then a row and a divider for each package, so every
	 * package row is directly followed by its own divider. Example total: package A at "30" with
	 * count 2 and package B at "15" with count 1 give 60 + 15 = 75. A null or empty map shows the
	 * placeholder and a total of 0.
	 */
	protected void setUpCart() {
		Map<ServicePackageConfig, Integer> services = application.getServices();
		int total = 0;
		if (services != null && services.size() > 0) {
			LayoutInflater inflater = getLayoutInflater();

			tblCart.addView(inflater.inflate(R.layout.row_cart_header, null));
			tblCart.addView(inflater.inflate(R.layout.divider_vertical_gray, null));
			for (ServicePackageConfig config : services.keySet()) {
				View row = inflater.inflate(R.layout.tablerow_cart, null);
				// The package price must parse as an int; otherwise Integer.parseInt throws
				// NumberFormatException.
				int price = Integer.parseInt(config.getPkg_price());
				int count = services.get(config);
				total += price * count;
				setUpRow(row, config, count, true);

				/* 插入到表格 */
				tblCart.addView(row);
				tblCart.addView(inflater.inflate(R.layout.divider_vertical_gray, null));
			}
		} else {
			clearCartViews();
		}
		txvTotal.setText(Html.fromHtml("合计: <font color='#" + getString(R.string.color_red) + "'>"
				+ total + "</font> 元"));
	}

	/**
	 * Used when the cart starts empty, when the last row is removed and after clear-all.
	 */
	protected void clearCartViews() {
		tblCart.removeAllViews();
		// The placeholder replaces every child, including the header.
		tblCart.addView(View.inflate(context, R.layout.empty_nocart, null),
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 设置表格的每行
	 * @param isInitial 是否是初始化绑定数据
	 */
	private void setUpRow(final View row, final ServicePackageConfig config, int count, boolean isInitial){
		// A count of 0 removes the row. isInitial binds every view and listener of a freshly
		// inflated row. Any other count only refreshes the count field and line price of an
		// existing row.
		if (count == 0) {
			/* 删除行将导致被删行后边的整条分割线被删 */
			int index = tblCart.indexOfChild(row);
			// After the row at index i is removed, its divider shifts down into index i, so the
			// same index is removed twice. Example: row at 4 and divider at 5 both go by removing
			// index 4 twice.
			tblCart.removeViewAt(index);
			tblCart.removeViewAt(index);
			/* 购物车是否为空 */
			if (application.getServices().size() == 0) {
				clearCartViews();
			}
		} else if (isInitial) {
			ImageView imvIcon = (ImageView) row.findViewById(R.id.imv_icon);
			TextView txvTitle = (TextView) row.findViewById(R.id.txv_title);
			ImageButton imbAdd = (ImageButton) row.findViewById(R.id.imb_add);
			ImageButton imbMinus = (ImageButton) row.findViewById(R.id.imb_minus);
			Button btnDelete = (Button) row.findViewById(R.id.btn_delete);
			EditText edtCount = (EditText) row.findViewById(R.id.edt_count);
			TextView txvPrice = (TextView) row.findViewById(R.id.txv_price);

			/* 绑定数据 */
			imageLoader.displayImage("http://www.shop.example/" + config.getPkg_img(), imvIcon, options);
			txvTitle.setText(config.getPkg_name());
			int price = Integer.parseInt(config.getPkg_price());
			// The line price is count times unit price, for example 3 × 20 shows 60.
			edtCount.setText("" + count);
			txvPrice.setText(Html.fromHtml("<font color='#" + getString(R.string.color_red) + "'>" + count * price
					+ "</font> 元"));

			/* handle add & minus buttons */
			imbAdd.setTag(row);
			// The shared onClick climbs from button to row to package through these tags, because
			// every row reuses the same button ids.
			imbMinus.setTag(row);
			btnDelete.setTag(row);
			imbAdd.setOnClickListener(this);
			imbMinus.setOnClickListener(this);
			btnDelete.setOnClickListener(this);

			/* keep the row's data */
			row.setTag(config);
		} else {	// update
			// 只需更新count
			EditText edtCount = (EditText) row.findViewById(R.id.edt_count);
			TextView txvPrice = (TextView) row.findViewById(R.id.txv_price);
			edtCount.setText("" + count);
			// update the price
			int price = Integer.parseInt(config.getPkg_price());
			txvPrice.setText(Html.fromHtml("<font color='#" 
					+ getString(R.string.color_red) + "'>" + count
					* price + "</font> 元"));
		}
	}

	/* 支付结果回调 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the payment request is handled; a result other than RESULT_OK leaves the cart
		// unchanged.
		switch (requestCode) {
		case REQUEST_PAY:
			if (resultCode == RESULT_OK) {
				// 支付成功
				application.removeAllSerivces();
				// The cart is emptied, the purchased list is opened, and finish takes the cart
				// screen off the back stack.
				Intent pkgs = new Intent(context, ActivityUserPkgsList.class);
				startActivity(pkgs);
				finish();
			}
			break;

		default:
			break;
		}
	}

	// recompute the total from the cart contents
	private void caculateTotal(){
		// Sums price × count over the whole map after every edit, rather than adjusting the old
		// total, so all edit paths show the same figure.
		Map<ServicePackageConfig, Integer> services = application.getServices();
		int total = 0;
		for (ServicePackageConfig config : services.keySet()) {
			int price = Integer.parseInt(config.getPkg_price());
			int count = services.get(config);
			total += price * count;
		}
		txvTotal.setText(Html.fromHtml("合计: <font color='#" + getString(R.string.color_red) + "'>"
				+ total + "</font> 元"));
	}

	@Override
	protected void onLeftClick() {
		super.onLeftClick();
		finish();
	}

	@Override
	protected void onRightClick() {
		// Both dialog buttons share clearLsn, which acts only on the positive button.
		super.onRightClick();
		/* 清空确认 */
		new AlertDialog.Builder(context)
		.setMessage(R.string.clear_confirm)
		.setPositiveButton("确认", clearLsn)
		.setNegativeButton("取消", clearLsn)
		.show();
	}

	private DialogInterface.OnClickListener clearLsn = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Clears the map, swaps in the placeholder, then recomputes, which shows 0.
				application.removeAllSerivces();
				clearCartViews();
				caculateTotal();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// 继续购物
		case R.id.btn_add_cart:
			finish();
			break;

		// 结算
		case R.id.btn_payment:

			// An empty cart is rejected before the login check, so a logged-out user with an empty
			// cart sees only the empty message.
			if(application.getServices().size() == 0){
				// 购物车空
				Toast.makeText(context, "当前购物车为空", Toast.LENGTH_SHORT).show();
			}else{
				// 检测登录
				if(application.getAccount() == null){
					Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
					startLogin();
				}else{
					// 跳转到结算页
					Intent pay = new Intent(ActivityCart.this,
							ActivityMixPay.class);
					// The outcome comes back in onActivityResult under REQUEST_PAY.
					startActivityForResult(pay, REQUEST_PAY);
				}
			}
			break;

			// 减1
		case R.id.imb_minus:
			final View minRow = (View) v.getTag();
			final ServicePackageConfig minConfig = (ServicePackageConfig) minRow.getTag();
			Integer minCount = application.getServices().get(minConfig);
			// For any count other than 1, removeService is called and the row is redrawn with
			// count minus one, for example 3 becomes 2. At 1 the user must confirm, and then the
			// whole entry is removed.
			if (minCount != 1) {
				application.removeService(minConfig);
				setUpRow(minRow, minConfig, minCount - 1, false);
				caculateTotal();
			} else {
				new AlertDialog.Builder(context)
				.setMessage(R.string.zero_confirm)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The entry leaves the map before setUpRow gets 0, so its empty-cart check
						// is accurate. Choosing cancel keeps the count at 1.
						application.getServices().remove(minConfig);
						setUpRow(minRow, minConfig, 0, false);
						caculateTotal();
					}
				})
				.setNegativeButton("取消", null)
				.show();
			}
			break;

			// 加1
		case R.id.imb_add:
			final View addRow = (View) v.getTag();
			final ServicePackageConfig addConfig = (ServicePackageConfig) addRow.getTag();
			// The count is read back from the map after adding, so the row shows whatever the map
			// now holds.
			application.addService(addConfig);
			Integer addCount = application.getServices().get(addConfig);
			setUpRow(addRow, addConfig, addCount, false);
			caculateTotal();
			break;

			// 删除
		case R.id.btn_delete:
			final View actionView = (View) v.getTag();
			final ServicePackageConfig actionConfig = (ServicePackageConfig) actionView.getTag();
			// Deletion always asks for confirmation, whatever the count, and then removes the
			// entry and its row in the same order as the minus path.
			new AlertDialog.Builder(context)
			.setMessage(R.string.delete_comfirm)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					application.getServices().remove(actionConfig);
					setUpRow(actionView, actionConfig, 0, false);
					caculateTotal();
				}
			})
			.setNegativeButton("取消", null)
			.show();
			break;

		default:
			break;
		}
	}
}
