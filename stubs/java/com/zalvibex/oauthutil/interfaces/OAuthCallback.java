// Stand-in for the maker's sign-in library (a sign-in service, not rebuilt): the callback of its calls.
package com.zalvibex.oauthutil.interfaces;

/** Receives the outcome of a sign-in or of a signed request, on the main thread. */
public interface OAuthCallback {
	void onSuccess(String result);

	void onFailure(int code, String message);
}
