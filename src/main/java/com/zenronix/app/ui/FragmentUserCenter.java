/*
 * Acts as the signed-in user's menu: each item opens a records, history or account-edit screen,
 * and the logout button signs out through the host ActivityMain. The password screen is started
 * for a result, and a successful change runs the same logout path, so the user must sign in again.
 */
package com.zenronix.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseFragment;

public class FragmentUserCenter extends BaseFragment implements View.OnClickListener {

	/**
	 * Request code for the password screen, matched in onActivityResult.
	 */
	public static final int REQUEST_MODIFY_PW = 2;
	private Button btnLogout;
	private View itemHomeRecord,
					itemShopRecord,
					itemReset,
					itemHistory,
					itemName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_usercenter, container, false);
		setUpView();
		return rootView;
	}
	
	@Override
	protected void setUpView() {
		btnLogout = (Button) rootView.findViewById(R.id.btn_logout);
		itemHomeRecord = rootView.findViewById(R.id.txv_home_record);
		itemShopRecord = rootView.findViewById(R.id.txv_shop_record);
		itemHistory = rootView.findViewById(R.id.txv_history);
		itemReset = rootView.findViewById(R.id.txv_change_pw);
		itemName = rootView.findViewById(R.id.txv_change_name);
		
		btnLogout.setOnClickListener(this);
		itemHomeRecord.setOnClickListener(this);
		itemShopRecord.setOnClickListener(this);
		itemReset.setOnClickListener(this);
		itemHistory.setOnClickListener(this);
		itemName.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txv_home_record:
			Intent packages = new Intent(context, ActivityUserPkgsList.class);
			startActivity(packages);
			break;
		case R.id.txv_shop_record:
			Intent inshops = new Intent(context, ActivityUserInshopsList.class);
			startActivity(inshops);
			break;
		case R.id.txv_history:
			Intent history = new Intent(context, ActivityHistory.class);
			startActivity(history);
			break;
		case R.id.txv_change_pw:
			// Passes the current account to the password screen and waits for its result under
			// REQUEST_MODIFY_PW.
			startActivityForResult(ActivityPWChange_.intent(context).account(application.getAccount()).get(),
					REQUEST_MODIFY_PW);
			break;
		case R.id.txv_change_name:
			// Started without a result, so a name change never triggers logout.
			ActivityNameChange_.intent(context).account(application.getAccount()).start();
			break;
		case R.id.btn_logout:
			// Requires the host activity to be ActivityMain; after logout, the action bar's left
			// item is relabelled and the user-center tab is re-selected through onCheckedChanged
			// with a null group.
			ActivityMain main = (ActivityMain) activity;
			main.userLogout();
			main.setABLeftStyle("登录", 0);
			main.onCheckedChanged(null, R.id.tabitem_usercenter);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case REQUEST_MODIFY_PW:
			if(resultCode == Activity.RESULT_OK){
				// Reuses the logout button's handler, so a successful password change signs the
				// user out exactly as a tap on logout would; any other result leaves them signed
				// in.
				btnLogout.performClick();
			}
		}
	}

}
