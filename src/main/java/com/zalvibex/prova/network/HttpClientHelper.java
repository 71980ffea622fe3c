package com.zalvibex.prova.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * One shared loopj AsyncHttpClient for file downloads; the handler's callbacks come on the thread
 * that created it.
 */
public class HttpClientHelper {

	/**
	 * There is one client for the whole process, so its settings are shared by every download.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String absoluteUrl, AsyncHttpResponseHandler responseHandler) {
		client.get(absoluteUrl, responseHandler);
	}
}
