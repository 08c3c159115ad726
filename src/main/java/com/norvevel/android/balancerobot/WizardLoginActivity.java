/*
 * Second-to-last step of the widget setup wizard. It collects the login and password for the
 * chosen method and region, then hands over to ConfigureActivity. start() reads the widget id,
 * method and region from the launching intent and looks up the method's MethodDescription. When
 * the method needs neither a login nor a password, it saves empty credentials at once and skips
 * the form. Otherwise it shows only the fields the method needs, and the Next button saves them.
 * Every route forward goes through skip() with REQUEST_SKIP, and onActivityResult passes the
 * returned result back to the previous wizard screen.
 */
package com.norvevel.android.balancerobot;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class WizardLoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Stays INVALID_APPWIDGET_ID unless the intent supplies a widget id, in which case start()
	 * closes the screen; the value also names the preferences file and goes into every result
	 * intent.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	String methodName, regionName;
	
	SharedPreferences getSharedPreferences(){
		// One preferences file per widget, and every wizard screen builds the same name. Widget id
		// 42 reads "com.norvevel.android.megafonbalance.42".
		return this.getSharedPreferences("com.norvevel.android.megafonbalance."+mAppWidgetId, MODE_PRIVATE);		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        start();
	}
	
    void start(){
    	if (getIntent() != null) {
    		// The current field value is the default, so a missing extra leaves the id invalid.
    		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    		methodName = getIntent().getStringExtra("method");
    		regionName = getIntent().getStringExtra("region");
        }
		
    	if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
		    this.finish();
		}else{
			MethodDescription descr = Method.getMethodDescriptionForName(methodName);
			if (!descr.login() && !descr.password()){
				// Nothing to ask for: store empty credentials and go straight to configuration
				SharedPreferences prefs = getSharedPreferences();
				SharedPreferences.Editor editor=prefs.edit();
				// The region is replaced only when the method has exactly one region; otherwise
				// the intent's value is kept, which is null when the extra was absent.
				if (descr.regions().length==1){
					regionName=descr.regions()[0];
				}
				editor.putString("method", methodName);
				editor.putString("region", regionName);
				editor.putString("login", "");
				editor.putString("password", "");
				editor.commit();				
				skip();				
			} else {
				// requestWindowFeature has to run before setContentView, because Android rejects
				// feature requests once content has been added.
				requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
				setContentView(R.layout.wizardlogin);
		        setTitle(getString(R.string.wizardlogin));
				mLoginLabel = (TextView)findViewById(R.id.conf_loginlabel);
				mLogin = (EditText)findViewById(R.id.conf_login);
				mPasswordLabel = (TextView)findViewById(R.id.conf_passwordlabel);
				mPassword = (EditText)findViewById(R.id.conf_password); 
				
				// A hidden field is still read in onClick, so its text, normally empty, is saved
				// as that credential.
				mLoginLabel.setVisibility(descr.login()?View.VISIBLE:View.GONE);
				mLogin.setVisibility(descr.login()?View.VISIBLE:View.GONE);
				mPasswordLabel.setVisibility(descr.password()?View.VISIBLE:View.GONE);
				mPassword.setVisibility(descr.password()?View.VISIBLE:View.GONE);
		        
		        mSave = (Button)findViewById(R.id.wizard_next);
		        mSave.setOnClickListener(this);
		        String info = getString(R.string.must_registered)+" "+methodName;
		        
	            // The index falls back to 0 when the region is null or unmatched. Matching ignores
	            // case: with regions {"North","South"} and region "south", the index is 1, so the
	            // second entry of regionsRegister and regionsRegisterSite is used.
	            int regionIndex=0;
	            String[] regions = descr.regions();
	            if (regionName != null){
	            	for(int i=0; i< regions.length; i++){
	            		if (regions[i].equalsIgnoreCase(regionName)){
	            			regionIndex=i;
	            			break;
	            		}
	            	}
	            }
	            if (descr.loginName()!=null && descr.loginName().length()>0){
		        	mLoginLabel.setText(descr.loginName());
		        }
		        // The register arrays can be shorter than regions(), so the bounds check is
		        // needed; a missing or empty entry keeps the default "must register" text with the
		        // method name.
		        if (regionIndex < descr.regionsRegister().length 
		        		&& descr.regionsRegister()[regionIndex].length()>0){
		        	info = descr.regionsRegister()[regionIndex];
		        }
		        // The registration site is appended on a new line whether the text above is the
		        // default or the region-specific one.
		        if (regionIndex < descr.regionsRegisterSite().length 
		        		&& descr.regionsRegisterSite()[regionIndex].length()>0){
		        	info += "\n"+getString(R.string.registration_details)+" "+descr.regionsRegisterSite()[regionIndex];
		        }
		        mLoginInfo = (TextView)findViewById(R.id.logininfo); 
		        mLoginInfo.setText(info);
		 
				try {
					// Sets a cancelled result that carries the widget id, so leaving with Back
					// reports cancellation for this widget; with RESULT_CANCELED, storePrefs is
					// not called.
					setConfigureResult(RESULT_CANCELED);
				} catch (Exception e) {
				}
			}
		}
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wizard_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_about:
			about();
			return true;
		// The menu Skip opens configuration without saving anything typed on this screen.
		case R.id.menu_skip:
			skip();
			return true;
		}
		return false;
	}
	
	/**
	 * The dialog cannot be dismissed with Back; only its Ok button closes it.
	 */
	void ShowMessage(String error_message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.app_icon);
		builder.setMessage(error_message)
		       .setCancelable(false)
		       .setPositiveButton("Ok", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void about() {
		MainActivity.about(this);
	}

	private TextView mLoginInfo;
	private EditText mLogin;
	private TextView mLoginLabel;
	private EditText mPassword;
	private TextView mPasswordLabel;
	Button mSave;
	
	public void updateNow(){
		try {
			setConfigureResult(RESULT_OK);
			finish();
		}catch(Exception ex){
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

			
	void storePrefs() throws Exception {
		SharedPreferences prefs = getSharedPreferences();
		prefs.edit();
	}	

	/**
	 * If storePrefs throws, setResult is never reached and the exception goes to the caller, as in
	 * updateNow, which then shows it as a toast.
	 */
	public void setConfigureResult(int result) throws Exception {
		// Make sure we pass back the original appWidgetId
		if (result==RESULT_OK){
			storePrefs();
		}
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(result, resultValue);
	}

	/**
	 * REQUEST_SKIP marks launches of ConfigureActivity, which onActivityResult uses to close this
	 * screen on any result.
	 */
	final int REQUEST_SKIP = 10; 
	final int NEXT = 1; 
	void skip(){
		try {
	        // This is the configuration screen.
			Intent configIntent = new Intent(this, ConfigureActivity.class);

			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

			// Finally, we start the configuration activity.
			startActivityForResult(configIntent, REQUEST_SKIP);
	        
		}catch(Exception ex){
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Any RESULT_OK, whatever the request code, is forwarded with its data, so a finished setup
	 * closes each wizard screen in turn. Any result from ConfigureActivity is forwarded the same
	 * way.
	 */
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data){
		if (resultCode == RESULT_OK){
			setResult(resultCode, data);
			finish();
		}else if (requestCode == REQUEST_SKIP){
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * commit() writes synchronously, so method, region and both credentials are stored in this
	 * widget's preferences before ConfigureActivity starts.
	 */
	@Override
	public void onClick(View v) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString("method", methodName);
		editor.putString("region", regionName);
		editor.putString("login", mLogin.getText().toString());
		editor.putString("password", mPassword.getText().toString());
		editor.commit();
		skip();		
	}
}
