/*
 * Offers three ways to share a fixed invitation text. One opens an SMS/MMS compose screen; the
 * other two send a plain-text intent aimed at a single messaging app, fired only when that app's
 * package is installed. The title and text are loaded in onCreate and read by every click.
 */
package com.zenronix.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenronix.app.R;
import com.zenronix.app.base.BaseFragment;

public class FragmentShare extends BaseFragment implements View.OnClickListener {

	String shareContent;
	String shareTitle;
	View itemMms;
	View itemWeibo;
	View itemWeixin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shareTitle = "分享标题";
		// Read from resources once; every share option sends this same text.
		shareContent = this.getActivity().getResources().getString(R.string.share_content);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_share, container, false);
		setUpView();
		return rootView;
	}

	@Override
	protected void setUpView() {
		itemMms = rootView.findViewById(R.id.txv_mms_share);
		itemWeibo = rootView.findViewById(R.id.txv_weibo_share);
		itemWeixin = rootView.findViewById(R.id.txv_weixin_share);
		
		itemMms.setOnClickListener(this);
		itemWeibo.setOnClickListener(this);
		itemWeixin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txv_mms_share:
			// ACTION_VIEW with the mms-sms type and an sms_body extra opens the messaging compose
			// screen with the text filled in.
			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.putExtra("sms_body", shareContent);
			mIntent.setType("vnd.android-dir/mms-sms");
			context.startActivity(mIntent);
			break;
		case R.id.txv_weibo_share:
			startAPPFromPackageName(context, "com.sina.weibo", "新浪微博");
			break;
		case R.id.txv_weixin_share:
			startAPPFromPackageName(context, "com.tencent.mm", "微信");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks the installation first, so startActivity is only called for an installed package;
	 * otherwise a toast naming appName is shown.
	 */
	private void startAPPFromPackageName(Context mContext, String packagename, String appName){
        if (isInstalled(mContext, packagename)) {  
			Intent share = new Intent(Intent.ACTION_SEND);  
			share.setType("text/plain");  
			// setPackage limits the send to that one app instead of letting the system offer
			// others.
			share.setPackage(packagename);
			share.putExtra(Intent.EXTRA_SUBJECT, "邀请好友");
			share.putExtra(Intent.EXTRA_TEXT, shareContent);  
			share.putExtra(Intent.EXTRA_TITLE, shareTitle);
			// NEW_TASK lets the intent start even when mContext is not an Activity.
			share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(share);  
		} else {  
			Toast.makeText(mContext, "未安装"+appName+"...", Toast.LENGTH_SHORT).show(); 
		}  
    }
	private boolean isInstalled(Context context, String packageName) {  
		boolean result = false;  
		PackageManager packageManager = context.getPackageManager();  
		try {  
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which leaves result false.
			packageManager.getPackageInfo(packageName, 0);  
			result = true;  
		} catch (PackageManager.NameNotFoundException e) {  
			e.printStackTrace();    }  
		return result;  
	}  
}
