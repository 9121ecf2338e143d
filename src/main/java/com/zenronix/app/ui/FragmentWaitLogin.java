/*
 * Shows a centred "please log in" hint in place of the user center while no account is loaded.
 */
package com.zenronix.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stands in for the user center while nobody is logged in; the action bar's login button leads on.
 */
public class FragmentWaitLogin extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The whole view is a single TextView built in code, with no layout file. The account test
		// looks for this hint text in the main screen's container after a log out.
		TextView txvHint = new TextView(getActivity());
		txvHint.setGravity(Gravity.CENTER);
		txvHint.setText("请先登录");
		return txvHint;
	}

}
