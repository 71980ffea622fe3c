// Stand-in for the maker's sign-in library (a sign-in service, not rebuilt). Signing in succeeds when the
// device holds exactly one account of type com.zalvibex.lms.sync. Requests are real HTTP calls through loopj
// that carry the signed-in account's name as "Authorization: Bearer <name>".
package com.zalvibex.oauthutil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.nio.charset.StandardCharsets;

/** Signs the device's account in and makes signed GET and POST requests. */
public class OAuthHelper {
	public static final String ACCOUNT_TYPE = "com.zalvibex.lms.sync";

	public static boolean isDebugable;

	// loopj shares one HttpContext between all requests; with httpclient 4.5 two requests at once would then read
	// each other's connection from it, so each request gets a context of its own over the shared one.
	private static final AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext,
				HttpUriRequest request, String contentType, ResponseHandlerInterface handler, Context context) {
			return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), request, contentType,
					handler, context);
		}
	};
	private static volatile String accountName;

	public static void loginForAuthentication(Activity activity, final OAuthCallback callback) {
		Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
		final boolean ok = accounts.length == 1;
		accountName = ok ? accounts[0].name : null;
		final String message = ok ? accounts[0].name : "expected one account, found " + accounts.length;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					callback.onSuccess(message);
				} else {
					callback.onFailure(401, message);
				}
			}
		});
	}

	public static void get(String url, OAuthCallback callback) {
		client.get(null, url, headers(), null, handler(callback));
	}

	public static void post(String url, RequestParams params, OAuthCallback callback) {
		client.post(null, url, headers(), params, null, handler(callback));
	}

	private static Header[] headers() {
		String name = accountName;
		return name == null ? new Header[0] : new Header[] { new BasicHeader("Authorization", "Bearer " + name) };
	}

	private static AsyncHttpResponseHandler handler(final OAuthCallback callback) {
		return new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				callback.onSuccess(body == null ? "" : new String(body, StandardCharsets.UTF_8));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				String message = body != null ? new String(body, StandardCharsets.UTF_8)
						: error != null ? String.valueOf(error.getMessage()) : "";
				callback.onFailure(statusCode, message);
			}
		};
	}
}
