/*
 * Region step of the widget setup wizard, between the method list and the login form. start()
 * looks up the chosen method's MethodDescription. With fewer than two regions it starts
 * WizardLoginActivity at once and never fills the list. Otherwise it lists every region with its
 * description, and a tap forwards the method and the chosen region. onActivityResult forwards
 * success and ConfigureActivity results back. It also closes this screen when the list was
 * skipped, so Back from the login step returns to the method list.
 */
package com.norvevel.android.balancerobot;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class WizardRegionActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Taken from the intent and passed unchanged to WizardLoginActivity with every region.
	 */
	String methodName;
	
	SharedPreferences getSharedPreferences(){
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
    		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    		methodName = getIntent().getStringExtra("method");
        }
		
    	if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
		    this.finish();
		}else{
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.wizardregion);
	        setTitle(getString(R.string.wizardregion));
	        MethodDescription descr = Method.getMethodDescriptionForName(methodName);
	        // With zero regions the region sent is an empty string, not null. With one region it
	        // is that region.
	        if (descr.regions().length < 2){
	        	// No choice to make: pass the only region (if any) straight to the login step
				String regionName = "";
				if (descr.regions().length==1){
					regionName=descr.regions()[0];
				}
				Intent configIntent = new Intent(this, WizardLoginActivity.class);
				configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				configIntent.putExtra("method", methodName);
				configIntent.putExtra("region", regionName);

				// This screen stays under the login step until a result arrives, and
				// onActivityResult then decides whether it closes.
				startActivityForResult(configIntent, NEXT);				
	        }else{
		        for (int i=0; i<descr.regions().length; i++){
		        	String regionName=descr.regions()[i];
		        	String regionDescr = "";
		        	// regionsDescr() can be shorter than regions(); a region without an entry gets
		        	// an empty second line.
		        	if (i<descr.regionsDescr().length){
		        		regionDescr=descr.regionsDescr()[i];
		        	}
		        	HashMap<String, String> line = new HashMap<String, String>();
					line.put("name", regionName);
					line.put("descr", regionDescr);
					list.add(line);
		        }
		        // Uses the platform two-line row: the region name goes to text1 and its
		        // description to text2.
		        ListAdapter adapter = new SimpleAdapter(this, list,
						android.R.layout.simple_list_item_2, 
						new String[]{"name","descr"},
						new int[]{android.R.id.text1,android.R.id.text2});
				setListAdapter(adapter);
		        
				try {
					// Pre-sets a cancelled result with the widget id for when the user backs out
					// of the list.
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
		case R.id.menu_skip:
			skip();
			return true;
		}
		return false;
	}
	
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
	 * RESULT_OK runs storePrefs first; an exception there skips setResult and reaches updateNow's
	 * toast.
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

	final int REQUEST_SKIP = 10; 
	final int NEXT = 1; 
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	/**
	 * Bypasses the login step. Because the request code is REQUEST_SKIP, this screen closes on
	 * whatever ConfigureActivity returns.
	 */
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
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows were added in region order, so position maps straight to list.
		String regionName = list.get(position).get("name"); 
		if (regionName != null ) {
			Intent configIntent = new Intent(this, WizardLoginActivity.class);

			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			configIntent.putExtra("method", methodName);
			configIntent.putExtra("region", regionName);

			startActivityForResult(configIntent, NEXT);
		}
	}
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data){
		// Only the skipped path leaves list empty (size 0), so that branch finishes. With three
		// listed regions, a cancelled login keeps the list open.
		if (resultCode == RESULT_OK){
			setResult(resultCode, data);
			finish();
		}else if (requestCode == REQUEST_SKIP){
			setResult(resultCode, data);
			finish();
		}else if (list.size()<2){
			// This screen was skipped, so going back from the login step leaves the wizard step too
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		// Shares skip() with the Skip menu item.
		skip();
	}
}
