/*
 * Fetches the page that a widget's method queries and shows it in a WebView, so the user can see
 * whether the balance appears on it. onCreate finds the widget by the id in the launching intent
 * and runs method.getHttp on a background thread. It then posts the result back to the UI thread,
 * where it becomes the html field and is loaded into the view. The menu actions all work on that
 * html field: Find runs the method's own parser, Save writes the page to app storage, and two more
 * show the page as plain text or as source.
 */
package com.norvevel.android.balancerobot;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs the widget's method query and shows the page it gets, to check that the balance is there.
 */
public class HttpSetupActivity extends Activity {
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	WebView appView;
	Method method;
	String html = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra the id stays INVALID_APPWIDGET_ID, and then getWidget is expected to
		// return nothing, so the screen closes.
		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		Widget widget = WidgetProvider.getWidget(this, mAppWidgetId);
		// A widget with no method has nothing to query, so the screen closes before any layout is
		// set.
		if (widget == null || widget.mMethod == null) {
			finish();
			return;
		}
		method = widget.mMethod;
		// requestWindowFeature must come before setContentView, or the progress spinner feature
		// cannot be added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.httpsetup);
		appView = (WebView) findViewById(R.id.appView);
		appView.setWebViewClient(new StaticWebViewClient());
		setProgressBarIndeterminateVisibility(true);
		// The query blocks on the network, so it runs off the UI thread.
		new Thread() {
			@Override
			public void run() {
				String page;
				try {
					page = method.getHttp();
				} catch (Exception ex) {
					page = ex.getLocalizedMessage();
				}
				// A null page becomes "", so html is never null. Html.fromHtml and getBytes in the
				// menu actions rely on this.
				final String result = page == null ? "" : page;
				runOnUiThread(new Runnable() {
					public void run() {
						// html is only written here on the UI thread, and the menu handlers that
						// read it run on the same thread. Until this runs, html stays "".
						html = result;
						setProgressBarIndeterminateVisibility(false);
						// The same UTF-8 charset is used when saving, so the saved file matches
						// what was shown.
						appView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.httpsetup_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_htmlfind:
			find();
			return true;
		case R.id.menu_htmlsave:
			save();
			return true;
		case R.id.menu_htmltext:
			// Html.fromHtml drops the tags, leaving the page's visible text; for example,
			// "<b>152.30</b>" shows as "152.30".
			showText(Html.fromHtml(html).toString());
			return true;
		case R.id.menu_htmlcode:
			showText(html);
			return true;
		}
		return false;
	}

	void find() {
		String message;
		try {
			// The method's own parser works on the page as loaded, so this shows exactly what a
			// real query would take from it. A null result means no balance was found and gives a
			// fixed message instead.
			BalanceResult result = method.parseHttp(html);
			message = result != null ? result.balance.toPlainString() : "Баланс не найден";
		} catch (Exception ex) {
			message = ex.getLocalizedMessage();
		}
		ShowMessage(message);
	}

	void save() {
		// The file goes into a "balancerobot" folder under the app's private files dir. It is
		// overwritten on each save.
		File file = new File(new File(getFilesDir(), "balancerobot"), "page.html");
		try {
			file.getParentFile().mkdirs();
			FileOutputStream stream = new FileOutputStream(file);
			try {
				stream.write(html.getBytes("utf-8"));
			} finally {
				// The stream is closed in finally, so a failed write does not leave it open. The
				// IOException still reaches the catch below.
				stream.close();
			}
			ShowMessage("Файл сохранён в " + file.getPath());
		} catch (IOException e) {
			ShowMessage("Ошибка сохранения:\n" + e.getLocalizedMessage());
		}
	}

	void showText(CharSequence text) {
		// This replaces the whole layout, so the WebView is gone after it. The menu keeps working
		// because it reads the html field, not the view.
		setContentView(R.layout.httptext);
		((TextView) findViewById(R.id.textView)).setText(text);
	}

	/**
	 * Not cancelable: the dialog closes only through its Ok button.
	 */
	void ShowMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.app_icon);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton("Ok", null);
		builder.create().show();
	}
}
