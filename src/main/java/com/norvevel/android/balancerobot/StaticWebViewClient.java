/*
 * Records each URL the WebView tries to navigate to or load as a resource, without letting
 * navigation go ahead, and keeps the URL of the last page that finished loading. The record is
 * emptied whenever a new page starts, and any SSL error cancels the load.
 */
package com.norvevel.android.balancerobot;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collection;

class StaticWebViewClient extends WebViewClient {
	public Collection<String> list = new ArrayList<String>();
	String lastPageFinished = "";

	public StaticWebViewClient() {
	}

	@Override
	public boolean shouldOverrideUrlLoading (WebView view, String url) {
		list.add (url);
		// Returning true stops the WebView from loading the URL, so a link is only added to list.
		return true;
	}

	@Override
	public void onFormResubmission (WebView view, Message dontResend, Message resend) {

	}

	@Override
	public void onPageFinished (WebView view, String url) {
		lastPageFinished = url;
		super.onPageFinished (view, url);
	}

	@Override
	public void onPageStarted (WebView view, String url, Bitmap favicon) {
		// Clearing here means list holds only the URLs requested since the current page started.
		list.clear();
		super.onPageStarted (view, url, favicon);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		list.add (url);
	}

	@Override
	public void onReceivedSslError (final WebView view, final SslErrorHandler handler, final SslError error) {
		handler.cancel();
	}
}
