/*
 * First step of the widget setup wizard. It turns every class from Method.getAllClasses() that has
 * a MethodDescription annotation into a list row with a name, an icon and a description. The
 * optional "type" extra filters the rows by the class's package suffix. Tapping a row starts
 * WizardRegionActivity with the method name and NEXT. onActivityResult closes this screen once a
 * later step reports success, or once ConfigureActivity returns.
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

/**
 * Method step of the widget setup wizard. It lists every class carrying a MethodDescription
 * annotation, optionally narrowed by the "type" extra.
 */
public class WizardMethodActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Null means no filtering. Any other value is compared with the end of each class's package
	 * name.
	 */
	String type;
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	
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
    		type = getIntent().getStringExtra("type");
        }
    	if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
		    this.finish();
		} else {
			
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.wizardmethod);
	        setTitle(getString(R.string.wizardmethod));
	        ArrayList<Class> classes = Method.getAllClasses();
			for (Class c : classes) {
				MethodDescription descr = (MethodDescription) c
						.getAnnotation(MethodDescription.class);
				if (descr != null) {
					String packageName = c.getPackage().getName();
					// An empty type keeps only methods outside the known categories
					if (type != null){
						// A row is skipped when the type is empty and the package is in one of the
						// four known categories, or when the package does not end with the type.
						// Because endsWith("") is always true, the second test only filters
						// non-empty types: type ".internet" keeps package "a.b.internet" and drops
						// "a.b.mobile".
						if (type.length()==0 && 
								(packageName.endsWith(".mobile")
								|| packageName.endsWith(".internet") 
								|| packageName.endsWith(".telephony") 
								|| packageName.endsWith(".payment")	
								)
						|| !packageName.endsWith(type)){
							continue;
						}
					}
					// Description order: the annotation's literal text, then its descrId resource,
					// then a category default chosen by package suffix, with other_descr for
					// unknown packages.
					String descrName = descr.descr();
					if (descrName==null || descrName.length()==0){
						int descrId = descr.descrId();
						if (descrId == 0 ){
							if (packageName.endsWith(".mobile")){
								descrId = R.string.mobile_descr;
							} else if (packageName.endsWith(".internet"))
							{
								descrId = R.string.internet_descr;
							} else if (packageName.endsWith(".telephony"))
							{
								descrId = R.string.telephony_descr;
							} else if (packageName.endsWith(".payment"))
							{
								descrId = R.string.payment_descr;
							}else{
								descrId = R.string.other_descr;
							}
						}
						descrName = getString(descrId);
						
					}
					HashMap<String, String> line = new HashMap<String, String>();
					line.put("name", descr.name());
					// The icon resource id is stored as text. SimpleAdapter parses it back to an
					// int for an ImageView and falls back to a URI when the text is not a number.
					line.put("icon", descr.icon()+"");
					line.put("descr", descrName);
					list.add(line);
				}
			}
			// The from-keys and to-ids match by position: name goes to label, icon to icon and
			// descr to descr.
			ListAdapter adapter = new SimpleAdapter(this, list,
					R.layout.list_row, 
					new String[]{"name","icon","descr"},
					new int[]{R.id.label,R.id.icon,R.id.descr});
			setListAdapter(adapter);
			try {
				// Pre-sets a cancelled result with the widget id, so Back from this first step
				// reports cancellation.
				setConfigureResult(RESULT_CANCELED);
			} catch (Exception e) {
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
	
	/**
	 * OK goes through setConfigureResult, so the widget id is attached before the activity
	 * finishes.
	 */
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
	/**
	 * The list is driven by onListItemClick; these selection callbacks take no action.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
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
		// The adapter was built from list in the same order, so position indexes it directly.
		String methodName = list.get(position).get("name"); 
		if (methodName != null ) {
			Intent configIntent = new Intent(this, WizardRegionActivity.class);

			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			configIntent.putExtra("method", methodName);

			// The launch uses NEXT rather than REQUEST_SKIP, so a cancelled return from the region
			// step leaves this list open for another choice.
			startActivityForResult(configIntent, NEXT);
		}
	}
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data){
		// RESULT_OK from any later step is forwarded unchanged and finishes this screen. A non-OK
		// result is forwarded only for REQUEST_SKIP.
		if (resultCode == RESULT_OK){
			setResult(resultCode, data);
			finish();
		}else if (requestCode == REQUEST_SKIP){
			setResult(resultCode, data);
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		// Any click view wired to this listener skips straight to configuration, as the Skip menu
		// item does.
		skip();
	}
}
