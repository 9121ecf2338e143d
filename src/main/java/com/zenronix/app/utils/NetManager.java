/*
 * Keeps one AsyncHttpClient and a list of unfinished request handles for the whole app, plus one
 * default handler set by the latest getInstance caller. Posts without a handler go to that
 * default. Every post first drops finished handles and then records its own, and cancel stops
 * every recorded request at once.
 */
package com.zenronix.app.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The one HTTP client of the app. Each screen hands in its own default handler through
 * getInstance (on create and on resume), so the forms of post without a handler answer the screen
 * that was in front when the request was sent.
 */
public class NetManager {

	private static NetManager instance;

	private AsyncHttpClient client;
	/**
	 * Replaced on every getInstance call, so the last caller's handler is the default.
	 */
	private AsyncHttpResponseHandler defaultHandler;
	// requests sent and not yet finished, for cancel
	private List<RequestHandle> requests;

	private NetManager() {
		client = new AsyncHttpClient() {
			// one context per request, over the client's shared one (cookies): with the shared one
			// itself, requests running at once read each other's connection from it
			@Override
			protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
					HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
					Context context) {
				return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
						responseHandler, context);
			}
		};
		requests = new ArrayList<RequestHandle>();
	}

	/**
	 * Returns the single instance and makes the given handler its default.
	 */
	public static synchronized NetManager getInstance(AsyncHttpResponseHandler handler) {
		if (instance == null) {
			instance = new NetManager();
		}
		// Set even when the instance already exists, which is how each screen takes the answers
		// over. A null handler is stored as it is.
		instance.defaultHandler = handler;
		return instance;
	}

	public AsyncHttpResponseHandler getDefaultHandler() {
		return defaultHandler;
	}

	public void post(String url) {
		// The default is read now, when the request is sent, so a later getInstance call does not
		// redirect this request.
		post(url, null, defaultHandler);
	}

	public void post(String url, RequestParams params) {
		post(url, params, defaultHandler);
	}

	public void post(String url, AsyncHttpResponseHandler handler) {
		post(url, null, handler);
	}

	/**
	 * @param params may be null for a request without parameters
	 */
	public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		// Finished handles are purged first, so the list holds only requests that may still be
		// running and does not grow with every post.
		Iterator<RequestHandle> it = requests.iterator();
		while (it.hasNext()) {
			if (it.next().isFinished()) {
				it.remove();
			}
		}
		// The request is posted with no context, so the client cannot group it by screen, and only
		// this list reaches it for cancel.
		requests.add(client.post(url, params, handler));
	}

	/**
	 * Cancels the requests of the given screen. The posts carry no context, so the requests still
	 * running are those the screen in front (the caller) started, and all of them are cancelled.
	 */
	public void cancel(Context context) {
		// Stops whatever the client itself holds for this context.
		client.cancelRequests(context, true);
		// Every tracked request is cancelled, whichever screen sent it; true lets a running
		// request be interrupted.
		for (RequestHandle request : requests) {
			request.cancel(true);
		}
		// Cleared so that cancelled handles are not kept.
		requests.clear();
	}

}
