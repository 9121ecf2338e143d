/*
 * Sets up the tab fragments' common parts: on create it caches the host activity, its context and
 * the MyApplication, builds a loading dialog and registers a response handler of its own as the
 * NetManager default. A subclass shows the dialog and posts without a handler. The answer lands in
 * that handler, which hides the dialog and passes the answer on to the onDefault hooks the
 * subclass overrides. NetManager keeps only one default for the whole app, so this registration
 * has to be repeated whenever the fragment comes back to the front.
 */
package com.zenronix.app.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;

import com.zenronix.app.utils.NetManager;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Base for the tab fragments. Like BaseActivity it gives the loading dialog and the default
 * network callbacks, bound to the shared NetManager on create and again on resume, so the
 * fragment in front gets the default answers.
 */
public class BaseFragment extends Fragment {

	protected View rootView;
	protected Context context;
	protected Activity activity;
	protected MyApplication application;
	protected ProgressDialog progressDialog;
	/**
	 * Built on the first initNetComponent call and kept for the fragment's lifetime;
	 * initNetComponent compares the manager's current default against this exact object.
	 */
	protected AsyncHttpResponseHandler defaultHandler;
	/**
	 * Holds the NetManager singleton once onCreate has run, and null before that.
	 */
	protected NetManager netManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is attached by the time onCreate runs, so getActivity is available here;
		// context and activity are the same object.
		activity = getActivity();
		context = activity;
		// The cast requires the app's application class to be MyApplication; any other class
		// throws ClassCastException here.
		application = (MyApplication) activity.getApplication();
		// The dialog has to exist before the handler is registered, because every handler callback
		// calls dismissProgress, which assumes a dialog.
		initProgressDialog();
		initNetComponent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// While this fragment was hidden, another screen may have made its own handler the
		// default; this puts the fragment's handler back.
		initNetComponent();
	}

	protected void setUpView() {
	}

	protected void initProgressDialog() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在加载...");
		progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// A tap outside the dialog does not close it; the back key still can, because the dialog
		// stays cancelable.
		progressDialog.setCanceledOnTouchOutside(false);
	}

	protected void showProgess() {
		// The dialog is rebuilt if a subclass cleared it, and a dialog already on screen is not
		// shown a second time.
		if (progressDialog == null) {
			initProgressDialog();
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	protected void dismissProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * The handler is built once per fragment and made the manager's default whenever another one
	 * took its place.
	 */
	private void initNetComponent() {
		// First call: the handler is built and registered. Later calls reach the else branch.
		if (this.netManager == null) {
			defaultHandler = new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					// The dialog is hidden before the hook runs, so a hook that sends a follow-up
					// request and shows the dialog again keeps it on screen.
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
					// Progress never touches the dialog; only the byte counts go to the hook.
					super.onProgress(bytesWritten, totalSize);
					onDefaultProgress(bytesWritten, totalSize);
				}

			};
			netManager = NetManager.getInstance(defaultHandler);
		} else if (netManager.getDefaultHandler() != defaultHandler) {
			// getInstance sets the default as a side effect and returns the same singleton, so
			// this assignment only restores the default.
			netManager = NetManager.getInstance(defaultHandler);
		}
	}

	/**
	 * These hooks are empty so that subclasses override only what they need; the dialog is already
	 * hidden when they run.
	 */
	public void onDefaultSuccess(int statusCode, Header[] headers, byte[] responseBody) {

	}

	public void onDefaultFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

	}

	public void onDefaultProgress(int bytesWritten, int totalSize) {

	}

}
