/*
 * Opens a web page in a WebView for one widget, lets the user pick that page's login form and
 * saves it as the widget's query. The setup menu item injects a script that reports the forms
 * through alert(). onJsAlert catches that report, formReceived parses it, and selectForm picks a
 * form. The resolved action URL plus its text, password and hidden fields is then offered for
 * saving, with the stored login and password replaced by placeholders. Settings live in a
 * preferences file for each widget, so mAppWidgetId must be read from the intent before any
 * preference is used.
 */
package com.norvevel.android.balancerobot;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class HttpQueryActivity extends Activity 
{
	/**
	 * Stays INVALID until start reads the intent; it selects the preferences file.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	WebView appView;
	StaticWebViewClient viewClient;
	
	SharedPreferences getSharedPreferences()
	{
		// One preferences file per widget id; widget 7 uses the name ending in .7.
		return getSharedPreferences("com.norvevel.android.megafonbalance." + mAppWidgetId, MODE_PRIVATE);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		start();		
	}

	void start()
	{
		if(getIntent()!=null)
		{
			mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// Without a widget id there is nothing to configure, so the activity closes before any
			// view is built.
			if(mAppWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
				return;
			}
		}
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.httpquery);
		
		appView = (WebView)findViewById(R.id.appView);
        appView.getSettings().setJavaScriptEnabled(true);
        viewClient = new StaticWebViewClient();
        appView.setWebViewClient(viewClient);
        final Activity activity = this;
        appView.setWebChromeClient(new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int progress) {
          	// WebView reports 0 to 100 and the window progress bar runs 0 to 10000, so 50 becomes
          	// 5000.
          	activity.setProgress(progress * 100);
          }

          @Override
          public boolean onJsAlert(WebView view, String url, String message, JsResult result)
          {
          	// Only the forms report of httpSetup's script is taken; the page's own alerts show as usual.
          	if(!message.startsWith("<a>"))
          		return false;
          	// confirm() lets the page's script go on, and returning true keeps the default dialog
          	// from showing.
          	formReceived(message);
          	result.confirm();
          	return true;
          }
        });

		Widget widget = WidgetProvider.getWidget(this, mAppWidgetId);
		if(widget==null || widget.mMethod==null)
		{
			finish();
		}
		
    	// Only the first word of the first line, after its form marker, is loaded; with no stored
    	// query the default page opens.
    	String url = getSharedPreferences().getString("query", "http://google.com");
    	String[] lines = url.split("\n");
    	if(lines.length>0)
    	{
    		String sp[] = lines[0].substring(lines[0].indexOf("@") + 1).split(" ");
    		if(sp.length>0)
    			appView.loadUrl(sp[0]);
    	}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Picks the likeliest login form, in this order: a field whose value equals the stored login,
	 * then one equal to the stored password, then any password-type field, then a field name
	 * containing login, user or password in any case, and otherwise the first form. A login or
	 * password of four characters or fewer is not used in the value checks.
	 */
	HtmlForm.Form selectForm(List<HtmlForm.Form> flist, String login, String password)
	{
		if(flist.size()==0) return null;
		if(flist.size()==1) return flist.get(0);
		
		if(login!=null && login.length()>4)
    	for(HtmlForm.Form form:flist)
    	{
    		for(HtmlForm.Input i:form.inputs)
    		{
    			if(i.value!=null && i.value.equals(login))
    				return form;
    		}
    	}
		if(password!=null && password.length()>4)
    	for(HtmlForm.Form form:flist)
    	{
    		for(HtmlForm.Input i:form.inputs)
    		{
    			if(i.value!=null && i.value.equals(password))
    				return form;
    		}
    	}
    	for(HtmlForm.Form form:flist)
    	{
    		for(HtmlForm.Input i:form.inputs)
    		{
    			if(i.type!=null && i.type.equalsIgnoreCase("password"))
    				return form;
    		}
    	}

    	for(HtmlForm.Form form:flist)
    	{
    		for(HtmlForm.Input i:form.inputs)
    		{
    			if(i.name!=null)
    			{
    				// matches needs the whole name to fit, so the .* on each side lets the word
    				// appear anywhere, as in userLogin2.
    				if(i.name.matches("(?i).*login.*")) return form;
    				if(i.name.matches("(?i).*user.*")) return form;
    				if(i.name.matches("(?i).*password.*")) return form;
    			}
    		}
    	}
		
    	// At least two forms remain here, so this returns the first.
    	return flist.size()>0 ? flist.get(0) : null;
	}

	void formReceived(String forms)
	{
		// Writes the raw report to app storage before parsing; its result does not change what
		// follows.
		SerializeString(forms);
		List<HtmlForm.Form> flist = HtmlForm.parseForms(forms);
    	final SharedPreferences prefs = getSharedPreferences();
    	String login = prefs.getString("login", null);
    	String password = prefs.getString("password", null);
    	final HtmlForm.Form form = selectForm(flist, login, password);
    	if(form != null)
    	{
			String url = appView.getUrl();
			url = HtmlForm.setUrl(url, form.action);
			for(HtmlForm.Input i:form.inputs)
			{
				// Only text, password, hidden or typeless fields are appended, each as a space and
				// name=value; checkboxes, submits and other types are left out.
				if(i.type==null || i.type.length()==0 ||
					i.type.equalsIgnoreCase("text") ||
					i.type.equalsIgnoreCase("password") ||
					i.type.equalsIgnoreCase("hidden")
				)
    				url += (" " + i.name + "=" + (i.value == null ? "" : i.value));
			}
			// Every occurrence in the line is replaced, so user=alice12 becomes user=<%LOGIN%>;
			// credentials of four characters or fewer stay as they were typed.
			if(login!=null && login.length()>4)
				url = url.replace(login, "<%LOGIN%>");
			if(password!=null && password.length()>4)
				url = url.replace(password, "<%PASSWORD%>");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.app_name);
        	builder.setIcon(R.drawable.app_icon);
        	final CharSequence mes = "Установить запрос:\n"+url;
        	
        	// The saved query puts "@" and the page URL on its first line and the form line on its
        	// second, the shape start() reads back.
        	final String query = "@" + appView.getUrl() +"\n" + url;
            builder.setMessage(mes)
            	.setCancelable(true)
            	.setPositiveButton("Да", new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface arg0, int arg1)
		            {
		            	SharedPreferences.Editor editor = prefs.edit();
		            	editor.putString("query", query);
		            	editor.commit();
		            	// The page closes only on confirm; cancelling the dialog keeps it open.
		            	finish();
		            }
	            });
            AlertDialog alert = builder.create();
            alert.show();
    	}
    	else
    	{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.app_name);
        	builder.setIcon(R.drawable.app_icon);
        	final CharSequence mes = "Форма авторизации не найдена";
            builder.setMessage(mes)
            	.setCancelable(false)
            	.setPositiveButton("Ok", null);
            AlertDialog alert = builder.create();
            alert.show();
    	}
	}

	boolean SerializeString(String data)
	{
		try {
	        File dir = new File(getFilesDir(), "balancerobot");
	        File file = new File(dir, "test.html");
	        if(!dir.exists()){
	            if(dir.mkdir())
	            {
	            	if(!file.exists())
		                file.createNewFile();
	            }
	        }
	         
	        // FileOutputStream creates or truncates the file, so each report replaces the previous
	        // one.
	        FileOutputStream stream = new FileOutputStream(file);
	        try {
	        	stream.write(data.getBytes("utf-8"));
	        } finally {
	        	stream.close();
	        }

	        return true;
	 
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    // Any I/O failure ends up here and returns false.
	    return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.httpquery_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.menu_querysetup:
            	httpSetup();
	            return true;
	        case R.id.menu_httplist:
	        	httpList();
	            return true;
	        case R.id.menu_cookies:
	        	cookies();
	            return true;
	        default:
	            return false;
	    }
	}

	// Collects the page forms and reports them through alert(), handled in onJsAlert
	private void httpSetup()
    {
        // For each form, collects the inputs under its parent element, skips forms with none and
        // inputs of type button or empty type, builds the <a><f><i> XML that parseForms reads, and
        // delivers it through alert(). x() escapes the values, so that "&", quotes and angle
        // brackets in them keep the XML well formed.
        appView.loadUrl("javascript:(function() { \n" +
			"  function x(v){return String(v).replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/>/g,'&gt;').replace(/\"/g,'&quot;');}\n" +
			"  var s='<a>';                                                    \n" +
			"  var alltags=document.getElementsByTagName('form');           \n" +
			"  for(var i=0;i<alltags.length;i++){                           \n" +
			"    var e=alltags[i];                                          \n" +
			"    var inp=e.parentNode.getElementsByTagName('input');        \n" +
			"    if(inp.length==0) continue;                                \n" +
			"    s+='<f n=\\\"'+x(e.name)+'\\\" a=\\\"'+x(e.action)+'\\\">\\n';      \n" +
			"    for(var j=0;j<inp.length;j++){                             \n" +
			"      var a=inp[j];                                            \n" +
			"      if(a.type=='button' || a.type=='') continue;             \n" +
			"      s+='<i t=\\\"'+x(a.type)+'\\\" n=\\\"'+x(a.name)+'\\\">'+x(a.value)+'</i>\\n';\n" +
			"    }                                                          \n" + 
			"    s+='</f>\\n';          \n" + 
			"  }                        \n" + 
			"  s+='</a>';               \n" + 
			"  alert(s);                \n" + 
			"})()"		
        );
    }
	
	public void httpList()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.app_name);
    	builder.setIcon(R.drawable.app_icon);
    	final StringBuilder mes = new StringBuilder();
    	// Joins viewClient's collected strings with newlines, with no leading or trailing break.
    	for(String s:viewClient.list)
    	{
    		if(mes.length()>0)
    			mes.append("\n");
    		mes.append(s);    		
    	}
        builder.setMessage(mes.toString())
        	.setCancelable(false)
        	.setPositiveButton("Ok", null);
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	public void cookies()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.app_name);
    	builder.setIcon(R.drawable.app_icon);
    	CookieManager cookieManager = CookieManager.getInstance();
    	// Shows the cookie string the WebView's cookie store holds for the currently loaded URL.
    	String cookie = cookieManager.getCookie(appView.getUrl());
        builder.setMessage(cookie)
        	.setCancelable(false)
        	.setPositiveButton("Ok", null);
        AlertDialog alert = builder.create();
        alert.show();
	}	
	
}
