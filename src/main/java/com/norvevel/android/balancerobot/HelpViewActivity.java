/*
 * Shows one help page in a text view, choosing its title and text from the intent's "topic" extra;
 * only "widgets" is handled, and any other topic leaves the title and view as the layout sets
 * them. The menu opens the contents page or the about box. When the contents activity returns, its
 * result code and data are passed straight back to this page's caller and this page closes, so
 * backing out of a chain of help pages unwinds every page in it.
 */
package com.norvevel.android.balancerobot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class HelpViewActivity extends Activity 
{
	private TextView mText;
	String topic;
	ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
	
	@Override
	protected void onResume()
	{
		super.onResume();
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
			topic = getIntent().getStringExtra("topic");

		// The layout must be set before findViewById, or mText would be null.
		setContentView(R.layout.helpview);
		mText = (TextView)findViewById(R.id.help_text);
	
		if(topic!=null && topic.equals("widgets"))
		{
			setTitle(getString(R.string.help_widgets));
			mText.setText(getString(R.string.help_widgets_info));
		}
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.helpview_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.menu_contents:
	        	contents();
	        	return true;
	        case R.id.menu_about:
            	about();
	            return true;
	        default:
	            // Returning false lets normal menu processing go on for items not handled here.
	            return false;
	    }
	}

	void contents()
	{
		Intent configIntent = new Intent(this, HelpActivity.class);
		startActivityForResult(configIntent, 0);
	}
	
	private void about()
	{
		MainActivity.about(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Pass the result back to the caller
		setResult(resultCode, data);
		finish();
	}
	
}
