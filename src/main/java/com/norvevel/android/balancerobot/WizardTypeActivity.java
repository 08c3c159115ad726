/*
 * Lets the user pick a category of balance source for one app widget, as the first step of its
 * setup. start() reads the widget id from the launching intent, closes at once if there is none,
 * and otherwise shows six two-line rows and presets a cancelled result carrying that id. A row or
 * the "all" menu item opens WizardMethodActivity with a type suffix, while the last row, the skip
 * menu item or a view click opens ConfigureActivity. onActivityResult passes a child's result up
 * to this activity's caller and finishes, so a completed child setup ends the whole wizard.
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

public class WizardTypeActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Stays INVALID_APPWIDGET_ID until start() reads the launching intent; it names the
     * preferences file and goes into every child intent and result.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;    
    /**
     * Rows shown by the list adapter, each map holding "label" and "descr" texts; filled in
     * start().
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    
    /**
     * Type suffixes passed to WizardMethodActivity, index-aligned with the first five rows; the
     * sixth row (skip) has no entry, so onListItemClick sends any position at or past this length
     * to skip().
     */
    final String[] types = new String[] {
    	".mobile", ".internet", ".telephony", ".payment", ""
    };
    
    /**
     * Request codes for the two child screens; they differ so onActivityResult can tell a skipped
     * setup from a method choice.
     */
    final int REQUEST_SKIP = 10;
    final int NEXT = RESULT_FIRST_USER;
    
    /**
     * One preferences file per widget, named by the fixed prefix plus the widget id, so widgets
     * keep separate settings.
     */
    SharedPreferences getSharedPreferences() {
    	return getSharedPreferences("com.norvevel.android.megafonbalance." + mAppWidgetId, MODE_PRIVATE);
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
    
    void start() {
	    if (getIntent() != null) {
	        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	    }
	    if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	        finish();
	    } else {
	        // Window features must be requested before setContentView, so this comes first.
	        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	        setContentView(R.layout.wizardtype);
	        setTitle(getString(R.string.wizardtype));

	        HashMap<String, String> line;
	        line = new HashMap<String, String>();
	        line.put("label", getString(R.string.wizard_mobile));
	        line.put("descr", getString(R.string.wizard_mobile_descr));
	        list.add(line);

	        line = new HashMap<String, String>();
	        line.put("label", getString(R.string.wizard_internet));
	        line.put("descr", getString(R.string.wizard_internet_descr));
	        list.add(line);

	        line = new HashMap<String, String>();
	        line.put("label", getString(R.string.wizard_telephony));
	        line.put("descr", getString(R.string.wizard_telephony_descr));
	        list.add(line);
	
	        line = new HashMap<String, String>();
	        line.put("label", getString(R.string.wizard_payment));
	        line.put("descr", getString(R.string.wizard_payment_descr));
	        list.add(line);
	
	        line = new HashMap<String, String>();
	        line.put("label", getString(R.string.wizard_other));
	        line.put("descr", getString(R.string.wizard_other_descr));
	        list.add(line);
	
	        line = new HashMap<String, String>();
	        line.put("label", getString(R.string.wizard_skip));
	        line.put("descr", getString(R.string.wizard_skip_descr));
	        list.add(line);
	
	        ListAdapter adapter = new SimpleAdapter(this,
	                list,
	                android.R.layout.simple_list_item_2,
	                new String[] {"label", "descr"},
	                new int[] {android.R.id.text1, android.R.id.text2});
	        setListAdapter(adapter);
	
	        // Presetting RESULT_CANCELED with the widget id means leaving with Back reports a
	        // cancelled configuration rather than no result.
	        try {
	            setConfigureResult(RESULT_CANCELED);
	        } catch (Exception ex) {
	        }
	    }
    }

	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wizardtype_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		switch (item.getItemId()) {
		case R.id.menu_about:
			about();
	        break;
		case R.id.menu_skip:
			skip();
	        break;
		case R.id.menu_all:
			// A null type is sent as the "type" extra, unlike list rows, which always send one of
			// the types entries.
			method(null);
	        break;
		default:
			ok = false;
			break;
		}
		return ok;
	}


    void ShowMessage(String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.app_name);
    	builder.setIcon(R.drawable.app_icon);
    	builder.setMessage(message)
    	       .setCancelable(false)
    	       .setPositiveButton("Ok", null);
    	AlertDialog alert = builder.create();
    	alert.show();	
    }
	
    private void about() {
    	MainActivity.about(this);
    }
    
    public void updateNow() {
        try {
            setConfigureResult(RESULT_OK);
            finish();
        } catch (Exception ex) {
        	Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
 
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    void storePrefs() throws Exception
    {
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit();
    }

    public void setConfigureResult(int result) throws Exception
    {
        // Only a successful result touches the preferences; the widget id extra is attached in
        // every case because the widget host reads it from the result intent.
        if (result == RESULT_OK) {
        	storePrefs();
        }
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(result, resultValue);
    }

	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
	}
	
	public void onNothingSelected(AdapterView<?> parent) {
	}

	void skip() {
		try {
            Intent configIntent = new Intent(this, ConfigureActivity.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            startActivityForResult(configIntent, REQUEST_SKIP);		
		} catch (Exception ex) {
        	Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	void method(String type) {
		try {
	        Intent configIntent = new Intent(this, WizardMethodActivity.class);
		    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		    configIntent.putExtra("type", type);
		    startActivityForResult(configIntent, NEXT);
		} catch (Exception ex) {
        	Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * pos must be below types.length; onListItemClick checks this before calling.
	 */
	void method(int pos) {
		method(types[pos]);
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id) {
    	// Example: row 1 sends ".internet", row 4 sends an empty type, and row 5 (skip) opens
    	// ConfigureActivity.
    	if (pos >= types.length) {
    		skip();
    	} else {
    		method(pos);
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A child finishing with RESULT_OK ends this screen too, handing its result and data on to
    	// the caller.
    	if (resultCode == RESULT_OK) {
    		setResult(resultCode, data);
    		finish();
    	}
    	else if (requestCode == REQUEST_SKIP) {
    		setResult(resultCode, data);
    		finish();
    	}
    }


    public void onClick(View v) {
    	skip();
    }
}
