/*
 * Lets the user configure one home-screen widget, chosen by the widget id in the launching intent,
 * and keeps each setting in that widget's own preferences file. start() builds the screen from
 * stored values. The method spinner is filled either from the local Method list or from an
 * Optimizer's list, and methodIdSelected shows only the fields the chosen method uses. storePrefs
 * validates the inputs, writes only changed values through PrefsEditor, records in hasChanges
 * whether anything changed, and makes the widget reread its preferences. It runs through
 * setConfigureResult(RESULT_OK), onPause and the sub-screen launchers, and onDestroy then tells
 * the widget to update now or redisplay its last value, depending on hasChanges.
 */
package com.norvevel.android.balancerobot;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The activity itself serves as the click listener for the Save button and as the item-selection
 * listener for the method spinner only; the optimizer spinner gets its own anonymous listener
 * inside start().
 */
public class ConfigureActivity extends Activity implements OnClickListener, OnItemSelectedListener
{
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id, and start() finishes
     * at once in that case. Every preferences file name and widget lookup uses this value.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    static int count = 0;
    /**
     * Indices reported by mMethod point into this array, so it must be replaced together with the
     * spinner's adapter, which updateMethods does. It starts from the local list.
     */
    String[] methods = Method.getMethodsNames();
    /**
     * Null means methods come from the local Method list. It is non-null only when a non-zero
     * optimizer-spinner entry is chosen and getOptimizer returned without throwing.
     */
    Optimizer optimizer = null;
    
    /**
     * start() replaces these labels with resource strings. The array must stay parallel to
     * updateTimeValues, with the same length and order, because one spinner position indexes both.
     */
    String[] updateTimes = { "none" , "5 seconds", "1 minute", "30 minutes", 
            "1 hour", "2 hours", "5 hours", "12 hours", "day" };
    
    /**
     * Intervals in milliseconds, computed in int arithmetic. The largest, 24*60*60000 =
     * 86,400,000, fits well inside an int. Position 4 gives 3,600,000, the same value as
     * AlarmManager.INTERVAL_HOUR, which start() uses as the default.
     */
    long[] updateTimeValues = { 0, 5000, 60000, 30*60000,
            60*60000, 2*60*60000, 5*60*60000, 12*60*60000, 24*60*60000 };
    
    /**
     * Parallel to updateTimeValuesAfterCall in the same way; start() also replaces these labels
     * with resource strings.
     */
    String[] updateTimesAfterCall = { "none" , "1 second", "2 seconds", "5 seconds", "1 minute" };
    
    long[] updateTimeValuesAfterCall = { 0, 1000, 2000, 5000, 60000 };
    /**
     * Replaced by methodIdSelected with the selected method's regions. storePrefs reads the entry
     * at mRegion's position, so this array and the region adapter must describe the same list.
     */
    String[] regions = { "" };
    /**
     * The selected position, not the text, is stored under "style", so reordering these entries
     * changes the meaning of stored values.
     */
    String[] styles = { "белый", "чёрный", "прозрачный(светлый)", "прозрачный(тёмный)", "Мегафон" };
    /**
     * The optimizer listener tests only for position 0 (use the local method list); any other
     * position tries the optimizer.
     */
    String[] optimizers = { "Непосредственно", "Оптимизатор" };
    /**
     * Reset by start(), set by updateNow and OR-ed with each PrefsEditor.commit result in
     * storePrefs. onDestroy reads it to choose between widget.updateNow and updateLast.
     */
    boolean hasChanges = false;
    int scount = 0;
    
    /**
     * These view references are assigned in start() after setContentView; every method that
     * touches them depends on start() having reached that point.
     */
    private Spinner mOptimizer;
    private Spinner mMethod;
    private Spinner mRegion;
    private Spinner mUpdateTime;
    private Spinner mUpdateTimeAfterCall;
    
    private EditText mId;
    
    private TextView mLoginLabel;
    private EditText mLogin;
    
    private TextView mPasswordLabel;
    private EditText mPassword;
    
    private TextView mQueryLabel;
    private EditText mQuery;
    
    private TextView mParseLabel;
    private EditText mParse;
    
    private TextView mSmsFromLabel;
    private EditText mSmsFrom;
    
    private TextView mSmsParseLabel;
    private EditText mSmsParse;
    
    private TextView mSmsToLabel;
    private EditText mSmsTo;
    
    private TextView mSmsTextLabel;
    private EditText mSmsText;
    
    private EditText mPrefix;
    private EditText mPostfix;
    
    private TextView mSqlCount;
    private CheckBox mRoaming;
    private CheckBox mMobileInternet;
    
    private TextView mUpdateTimeLabel;
    private TextView mUpdateTimeAfterCallLabel;
    
    private Spinner mStyle;

    private Button mSave;
    
    /**
     * Each widget has its own preferences file, named with its id as a suffix, so mAppWidgetId
     * must be set before this is called.
     */
    SharedPreferences getSharedPreferences()
    {
        return 
            getSharedPreferences("com.norvevel.android.megafonbalance." + mAppWidgetId, MODE_PRIVATE);
    }
    
    
    /**
     * This runs after onCreate and after each return from a screen launched here; onPause has
     * stored what was typed. These four fields are reloaded so they show what is stored now. The
     * defaults apply only when a key is absent, and they differ from the ones in start().
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
    
        SharedPreferences prefs = getSharedPreferences();
        
        mSmsFrom.setText(prefs.getString("smsfrom", "000100|MEGAFON.*"));
        mSmsParse.setText(prefs.getString("smsparse", "[Бб]аланс\\s*(-?\\d+[.,]?\\d*)\\s*р"));
        mQuery.setText(prefs.getString("query", "@https://www.\nhttps://www. login=<%LOGIN%> password=<%PASSWORD%>"));
        mParse.setText(prefs.getString("parse", "(-?\\d+[.,]?\\d*)"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // A closing screen is stored by onDestroy. An invalid pattern leaves everything unsaved,
        // as Save does.
        if(isFinishing())
            return;
        // Any exception from storePrefs is discarded here, so leaving the screen shows no message.
        try
        {
            storePrefs();
        }
        catch(Exception ex)
        {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // All setup is in start(), which may call finish before any view exists.
        super.onCreate(savedInstanceState);

        start();
    }

    Parcel parcel;

    /**
     * Order matters here: labels are localized first, then the widget id is checked, the running
     * widget is stopped, the window feature is requested before setContentView (Android rejects it
     * afterwards), views are looked up, listeners and adapters are attached, and finally stored
     * values are applied.
     */
    void start()
    {
        hasChanges = false;

        // Rebuilding these arrays keeps their lengths (9, 5 and 5) equal to the value arrays they
        // are indexed against.
        updateTimes = new String[] 
        {
                getString(R.string.update_none),
                getString(R.string.update_5_seconds),
                getString(R.string.update_1_minute), 
                getString(R.string.update_30_minutes),
                getString(R.string.update_1_hour),
                getString(R.string.update_2_hours),
                getString(R.string.update_5_hours),
                getString(R.string.update_12_hours),
                getString(R.string.update_day)
        };
        
        updateTimesAfterCall = new String[] 
        {
                getString(R.string.update_none),
                getString(R.string.update_1_second),
                getString(R.string.update_2_seconds), 
                getString(R.string.update_5_seconds),
                getString(R.string.update_1_minute)
        };
        
        styles = new String[]
        { 
                getString(R.string.styleWhite),
                getString(R.string.styleBlack),
                getString(R.string.styleTransWhite),
                getString(R.string.styleTransBlack),
                getString(R.string.styleMegafon)
        };

        // When the extra is missing, getIntExtra returns the current value, which is still
        // INVALID_APPWIDGET_ID.
        if(getIntent() != null)
            mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    mAppWidgetId);
        
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
        {
            // No result has been set at this point, so the caller gets the Activity default,
            // RESULT_CANCELED.
            finish();
            return;
        }

        // The widget for this id is stopped while it is being configured; onDestroy later calls
        // updateNow or updateLast on it.
        Widget widget = WidgetProvider.getWidget(this, mAppWidgetId);
        if(widget != null)
        {
            widget.stop();
        }

        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.configure);

        SharedPreferences prefs = getSharedPreferences();
        
        mOptimizer = (Spinner) findViewById(R.id.conf_optimizer);
        mMethod = (Spinner) findViewById(R.id.conf_method);
        mRegion = (Spinner) findViewById(R.id.conf_region);
        mId = (EditText) findViewById(R.id.conf_id);
        mLoginLabel = (TextView) findViewById(R.id.conf_loginlabel);
        mLogin = (EditText) findViewById(R.id.conf_login);
        mPasswordLabel = (TextView) findViewById(R.id.conf_passwordlabel);
        mPassword = (EditText) findViewById(R.id.conf_password);
        
        mSqlCount = (TextView) findViewById(R.id.conf_sqlcount);
        
        mUpdateTimeLabel = (TextView) findViewById(R.id.conf_updateTimeLabel);
        mUpdateTime = (Spinner) findViewById(R.id.conf_updateTime);
        mUpdateTimeAfterCallLabel = (TextView) findViewById(R.id.conf_updateTimeAfterCallLabel);
        mUpdateTimeAfterCall = (Spinner) findViewById(R.id.conf_updateTimeAfterCall);
        mRoaming = (CheckBox) findViewById(R.id.conf_roaming);
        mMobileInternet = (CheckBox) findViewById(R.id.conf_mobileinternet);
        
        mSmsFromLabel = (TextView) findViewById(R.id.conf_smsfromlabel);
        mSmsFrom = (EditText) findViewById(R.id.conf_smsfrom);
        mSmsParseLabel = (TextView) findViewById(R.id.conf_smsparselabel);
        mSmsParse = (EditText) findViewById(R.id.conf_smsparse);
        mSmsToLabel = (TextView) findViewById(R.id.conf_smstolabel);
        mSmsTo = (EditText) findViewById(R.id.conf_smsto);
        mSmsTextLabel = (TextView) findViewById(R.id.conf_smstextlabel);
        mSmsText = (EditText) findViewById(R.id.conf_smstext);
        
        mQueryLabel = (TextView) findViewById(R.id.conf_querylabel);
        mQuery = (EditText) findViewById(R.id.conf_query);
        mParseLabel = (TextView) findViewById(R.id.conf_parselabel);
        mParse = (EditText) findViewById(R.id.conf_parse);
        mPrefix = (EditText) findViewById(R.id.conf_prefix);
        mPostfix = (EditText) findViewById(R.id.conf_postfix);
        
        mStyle = (Spinner) findViewById(R.id.conf_style);
        
        mMethod.setOnItemSelectedListener(this);
        // Switching between direct and optimizer mode rebuilds the method list while trying to
        // keep the same method name selected.
        mOptimizer.setOnItemSelectedListener(new OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 means direct mode; any failure to obtain the optimizer also falls
                // back to direct mode.
                if(position == 0)
                    optimizer = null;
                else
                {
                    try
                    {
                        optimizer = Optimizer.getOptimizer("http://balance-optimizer.example:8080/BalanceRobot/MethodsServlet");
                    }
                    catch(Exception ex)
                    {
                        optimizer = null;
                    }
                }
                
                // The current method name is captured before updateMethods replaces the methods
                // array, because the old position may mean another method in the new list. If the
                // position is out of range, the stored "method" value is used instead.
                int methodId = mMethod.getSelectedItemPosition();
                String method;
                if(!(methods == null || methods.length <= 0 || methodId < 0 || methodId >= methods.length))
                    method = methods[methodId];
                else
                    method = getSharedPreferences().getString("method", null);
                
                updateMethods();
                
                if(!(methods == null || methods.length <= 0 || method == null))
                {
                    // Index 0 is used when the name is absent from the new list. For example, a
                    // name offered locally but not by the optimizer selects the optimizer's first
                    // method.
                    int index = 0;
                    for(int i = 0; i < methods.length; i++)
                    {
                        if(methods[i].equals(method))
                        {
                            index = i;
                            break;
                        }
                    }
                    mMethod.setSelection(index);
                    mMethod.setVisibility(View.VISIBLE);
                    // Refreshes field visibility for the chosen index immediately instead of
                    // waiting for a selection callback from the method spinner.
                    methodIdSelected(index);
                }
                else
                {
                    setEmptyMethods();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                optimizer = null;
            }});
        
        ArrayAdapter<String> aaUpdateTime = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, updateTimes);
        aaUpdateTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mUpdateTime.setAdapter(aaUpdateTime);
        
        ArrayAdapter<String> aaUpdateTimeAfterCall = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, updateTimesAfterCall);
        aaUpdateTimeAfterCall.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mUpdateTimeAfterCall.setAdapter(aaUpdateTimeAfterCall);
        
        // This first fill uses the local list, because optimizer is still null here. Once the
        // optimizer spinner reports its selection, its listener rebuilds the list again.
        updateMethods();
        
        ArrayAdapter<String> aaOptimizer = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optimizers);
        aaOptimizer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOptimizer.setAdapter(aaOptimizer);

        ArrayAdapter<String> aaStyle = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, styles);
        aaStyle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStyle.setAdapter(aaStyle);

        // Only the presence of the "optimizer" key matters, not its value. storePrefs removes the
        // key in direct mode and writes it in optimizer mode.
        if(prefs.contains("optimizer"))
        {
            mOptimizer.setSelection(1);
        }
        else
        {
            mOptimizer.setSelection(0);
        }
        
        mId.setText(prefs.getString("id", ""));
        mLogin.setText(prefs.getString("login", ""));
        mPassword.setText(prefs.getString("password", ""));
        
        // smsto and smstext are set only here; onResume then reloads the other four fields with
        // its own defaults.
        mSmsFrom.setText(prefs.getString("smsfrom", "000100|MEGAFON.*"));
        mSmsParse.setText(prefs.getString("smsparse", "[Бб]аланс\\s*(-?\\d+)[.,](\\d+)\\s*р"));
        mSmsTo.setText(prefs.getString("smsto", "000100"));
        mSmsText.setText(prefs.getString("smstext", "B"));
        
        mQuery.setText(prefs.getString("query", "https://www.?login=<%LOGIN%>&password=<%PASSWORD%>"));
        mParse.setText(prefs.getString("parse", "(-?\\d+)[.,](\\d+)"));
        
        mPrefix.setText(prefs.getString("prefix", ""));
        mPostfix.setText(prefs.getString("postfix", ""));
        
        long updateTime = prefs.getLong("updateTime", AlarmManager.INTERVAL_HOUR);
        
        // Picks the first entry whose value is at least the stored one. A stored 600,000 ms (10
        // minutes) selects index 3 (30 minutes), 3,600,000 selects index 4, and a value above a
        // day finds no match and leaves index 0.
        int index = 0;
        for(int i = 0; i < updateTimeValues.length; i++)
        {
            if(updateTimeValues[i] >= updateTime)
            {
                index = i;
                break;
            }
        }    
        mUpdateTime.setSelection(index);
        
        
        // The default of 2000 ms selects index 2. A stored 3000 ms would round up to index 3 (5000
        // ms).
        long updateTimeAfterCall = prefs.getLong("updateTimeAfterCall", 2000L);
        
        index = 0;
        for(int i = 0; i < updateTimeValuesAfterCall.length; i++)
        {
            if(updateTimeValuesAfterCall[i] >= updateTimeAfterCall)
            {
                index = i;
                break;
            }
        }    
        mUpdateTimeAfterCall.setSelection(index);
        
        if(methods != null)
        {
            // The first method name is the default; a stored name that is no longer listed also
            // falls back to index 0.
            String method = prefs.getString("method", methods[0]);
            index = 0;
            for(int i = 0; i < methods.length; i++)
            {
                if(methods[i].equals(method))
                {
                    index = i;
                    break;
                }
            }
            mMethod.setSelection(index);
        }
        
        // The checkbox label gets the current network state appended, so the user sees whether the
        // phone is roaming right now.
        mRoaming.setChecked(prefs.getBoolean("roaming", false));
        
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                TELEPHONY_SERVICE));
        
        String roamingText;
        if (telephonyManager.isNetworkRoaming())
        {
            roamingText = getString(R.string.label_roaming_network);
        }
        else
        {
            roamingText = getString(R.string.label_home_network);
        }
        
        mRoaming.setText(getString(R.string.label_roaming) + roamingText);
        
        mMobileInternet.setChecked(prefs.getBoolean("mobileInternet", true));
        
        ConnectivityManager cmgr = 
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // getActiveNetworkInfo returns null when no network is active, which selects the
        // no-internet text.
        NetworkInfo info = cmgr.getActiveNetworkInfo();
        
        String mobileInternetText;
        if(info == null)
            mobileInternetText = getString(R.string.label_now_no_internet);
        else if(info.getType() == ConnectivityManager.TYPE_MOBILE)
            mobileInternetText = getString(R.string.label_now_mobile_internet) + "(" + 
                    info.getTypeName() + ")";
        else
            mobileInternetText = getString(R.string.label_now_wifi_internet) + "(" + 
                    info.getTypeName() + ")";
        
        mMobileInternet.setText(getString(R.string.label_mobile_internet) + 
                mobileInternetText);
        
        mStyle.setSelection(prefs.getInt("style", 0));
        
        mSave = (Button) findViewById(R.id.conf_save);
        mSave.setOnClickListener(this);

        // RESULT_CANCELED does not call storePrefs, so this only sets the initial result that the
        // host sees if nothing is saved.
        try
        {
            setConfigureResult(Activity.RESULT_CANCELED);
        }
        catch(Exception ex)
        {
        }
    }
    
    /**
     * Chooses the name source from optimizer and rebuilds the method spinner around the new array,
     * keeping the spinner positions and the methods indices in step.
     */
    void updateMethods()
    {
        if(optimizer != null)
            methods = optimizer.getMethodNames();
        else
            methods = Method.getMethodsNames();
        
        if(methods != null)
        {
            mMethod.setVisibility(View.VISIBLE);
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, methods);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mMethod.setAdapter(aa);
            mMethod.setVisibility(View.VISIBLE);
        }
        else
        {
            setEmptyMethods();
            // With no names, an empty adapter replaces the old one, so the spinner keeps no stale
            // entries whose positions no longer match methods.
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[0]);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mMethod.setAdapter(aa);
            mMethod.setVisibility(View.GONE);
        }
    }
    
    /**
     * Returning false when there are no methods keeps the menu from being shown. Otherwise menu
     * items are enabled from the selected method's description flags.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        if(methods == null)
            return false;

        // Relies on the method adapter having been built from the current methods array, so the
        // spinner position is a valid index.
        String methodName = methods[mMethod.getSelectedItemPosition()];
        if(optimizer == null)
        {
            MethodDescription descr = Method.getMethodDescriptionForName(methodName);
            MenuItem smssetup = menu.findItem(R.id.menu_smssetup);
            smssetup.setEnabled((descr != null) && descr.parseSmsCustom());

            MenuItem httpsetup = menu.findItem(R.id.menu_httpsetup);
            httpsetup.setEnabled((descr != null) && descr.internet());
            
            MenuItem httpquery = menu.findItem(R.id.menu_httpquery);
            httpquery.setEnabled((descr != null) && descr.customQuery());
            
            // Save and load of the query file are offered only for the method named "Custom",
            // matched ignoring case.
            boolean custom = (methodName != null && methodName.equalsIgnoreCase("Custom"));
            
            menu.findItem(R.id.menu_savequery).setVisible(custom);
            menu.findItem(R.id.menu_loadquery).setVisible(custom);
        }
        else
        {
            // In optimizer mode the SMS setup item is not touched and keeps whatever enabled state
            // it had.
            OptimizerMethodDesription descr = optimizer.getMethodDescriptionForName(methodName);
            
            MenuItem httpsetup = menu.findItem(R.id.menu_httpsetup);
            httpsetup.setEnabled(descr != null);
            
            MenuItem httpquery = menu.findItem(R.id.menu_httpquery);
            httpquery.setEnabled((descr != null) && descr.getCustomQuery());
            
            boolean custom = (methodName != null && methodName.equalsIgnoreCase("Custom"));
            
            menu.findItem(R.id.menu_savequery).setVisible(custom);
            menu.findItem(R.id.menu_loadquery).setVisible(custom);
        }


        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.configure_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Every handled item returns true; unknown ids return false so other handlers can see
        // them.
        switch(item.getItemId())
        {
        case R.id.menu_updatenow:
            updateNow();
            return true;
        case R.id.menu_statistic:
            statistic();
            return true;
        case R.id.menu_httpsetup:
            httpSetup();
            return true;
        case R.id.menu_httpquery:
            httpQuery();
            return true;
        case R.id.menu_smssetup:
            smsSetup();
            return true;
        case R.id.menu_about:
            about();
            return true;
        case R.id.menu_savequery:
            saveQuery();
            return true;
        case R.id.menu_loadquery:
            loadQuery();
            return true;
        }
        return false;
    }
    
    /**
     * Preferences are stored first so the statistics screen reads current values. If storing
     * throws, a toast shows the message and nothing is launched.
     */
    private void statistic()
    {
        try
        {
            storePrefs();
            Intent configIntent = new Intent(this, StatisticActivity.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            startActivity(configIntent);
        }
        catch(Exception ex)
        {
            Toast.makeText(ConfigureActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void smsSetup()
    {
        // Unlike the other launchers, this one does not store prefs first; onPause stores them.
        Intent smsListIntent = new Intent(this, IncomingSmsListActivity.class);
        smsListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        startActivity(smsListIntent);
    }

    /**
     * Same store-then-launch pattern as statistic(); an invalid SMS pattern or an empty method
     * list stops the launch with a toast.
     */
    private void httpSetup()
    {
        try
        {
            storePrefs();
            Intent configIntent = new Intent(this, HttpSetupActivity.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            startActivity(configIntent);
        }
        catch(Exception ex)
        {
            Toast.makeText(ConfigureActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same store-then-launch pattern as httpSetup(), opening the query editor for this widget.
     */
    private void httpQuery()
    {
        try
        {
            storePrefs();
            Intent configIntent = new Intent(this, HttpQueryActivity.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            startActivity(configIntent);
        }
        catch(Exception ex)
        {
            Toast.makeText(ConfigureActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The dialog cannot be dismissed with Back; only its Ok button closes it.
     */
    void ShowMessage(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.app_icon);
        builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", null);
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void saveQuery()
    {
      //save query to file
        String query = mQuery.getText().toString().replaceAll("\\n+", "\n");
        // Runs of newlines were collapsed to one and trailing ones are stripped here, so a blank
        // line can appear only as the block separator. For example "a\n\n\nb\n" becomes "a\nb".
        // The other three fields get the same treatment.
        while(query.endsWith("\n"))
        {
            query = query.substring(0, query.length() - 1);
        }
        
        String parse = mParse.getText().toString().replaceAll("\\n+", "\n");
        while(parse.endsWith("\n"))
        {
            parse = parse.substring(0, parse.length() - 1);
        }

        String smsFrom = mSmsFrom.getText().toString().replaceAll("\\n+", "\n");
        while(smsFrom.endsWith("\n"))
        {
            smsFrom = smsFrom.substring(0, smsFrom.length() - 1);
        }
        
        String smsParse = mSmsParse.getText().toString().replaceAll("\\n+", "\n");
        while(smsParse.endsWith("\n"))
        {
            smsParse = smsParse.substring(0, smsParse.length() - 1);
        }

        // Writes four blocks separated by blank lines: query, parse, smsFrom and smsParse.
        // loadQuery also accepts two or six blocks, but login and password are never written here.
        String text = query + "\n\n" + parse + "\n\n" + smsFrom + "\n\n" + smsParse;
        
        String fileName = "query.text";
        String filePath = "sdcard/balancerobot";
        
        try
        {
            File dir = new File(filePath);
            if(!dir.exists())
                if (dir.mkdir()) 
                {
                    File file = new File(filePath + "/" + fileName);
                    if(!file.exists())
                        file.createNewFile();
                }
            // FileOutputStream creates the file if needed and overwrites an existing one, so the
            // createNewFile step above matters only for a new directory.
            FileOutputStream fos = new FileOutputStream(filePath + "/" + fileName);
            try
            {
                fos.write(text.getBytes("utf-8"));
            }
            finally
            {
                // The stream is closed in finally, so a failed write still releases the file
                // before the IOException reaches the handler below.
                fos.close();
            }
            ShowMessage("Файл сохранён в " + filePath + "/" + fileName);
        }
        catch (IOException e)
        {
            ShowMessage("Ошибка сохранения:\n" + e.getLocalizedMessage());
        }
    }
    
    /**
     * Reads the whole file, decodes it as UTF-8, splits it on blank lines and copies the pieces
     * into the fields; the field contents change only after the whole file has been read and the
     * piece count checked.
     */
    private void loadQuery()
    {
        String fileName = "query.text";
        String filePath = "sdcard/balancerobot";
        
        try
        {
            File dir = new File(filePath);
            if(!dir.exists())
                if (dir.mkdir()) 
                {
                    File file = new File(filePath + "/" + fileName);
                    if(!file.exists())
                        ShowMessage("Файл не найден:\n" + filePath + "/" + fileName);
                }
            FileInputStream instream = new FileInputStream(filePath + "/" + fileName);
            
            // buffer the content
            ByteArrayBuffer baf = new ByteArrayBuffer(4096);
            byte[] tmp = new byte[4096];
            int l;
            try
            {
                // read returns -1 at end of file, and only the l bytes actually read are appended
                // on each pass.
                while ((l = instream.read(tmp)) != -1)
                {
                    baf.append(tmp, 0, l);
                }
            }
            finally
            {
                instream.close();
            }
            

            // The limit -1 keeps trailing empty pieces, so a file whose last blocks are empty
            // yields as many pieces as it was written with.
            String[] text = new String(baf.toByteArray(), "utf-8").split("\n\n", -1);

            // Only 2, 4 or 6 pieces are accepted. A file written by saveQuery gives 4. An extra
            // blank line at the end adds an empty piece and makes it 5, which is rejected with the
            // count shown.
            if(!(text.length == 2 || text.length == 4 || text.length == 6))
            {
                ShowMessage("Запрос НЕ загружен " + text.length + ":\n" + filePath + "/" + fileName);
            }
            else
            {
                mQuery.setText(text[0]);
                mParse.setText(text[1]);
                // Four pieces also fill the SMS sender and SMS parse fields; six pieces
                // additionally fill login and password.
                if(text.length > 2)
                {
                    mSmsFrom.setText(text[2]);
                    mSmsParse.setText(text[3]);
                }
                if(text.length > 4)
                {
                    mLogin.setText(text[4]);
                    mPassword.setText(text[5]);
                }
                ShowMessage("Запрос успешно загружен:\n" + filePath + "/" + fileName);
            }
        }
        catch (Exception e)
        {
            ShowMessage("Ошибка загрузки:\n" + e.getLocalizedMessage());
        }
    }

    private void about()
    {
        MainActivity.about(this);
    }

    /**
     * Stores via setConfigureResult and then marks hasChanges, so onDestroy calls widget.updateNow
     * even when no value changed. If storing throws, the toast shows the message and finish is not
     * called.
     */
    public void updateNow()
    {
        try
        {
            setConfigureResult(Activity.RESULT_OK);
            hasChanges = true;
            finish();
        }
        catch(Exception ex)
        {
            Toast.makeText(ConfigureActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back stores the settings and returns RESULT_OK instead of cancelling. If storing throws,
        // the message is shown and false is returned without calling finish.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            try
            {
                setConfigureResult(Activity.RESULT_OK);
                finish();
                return true;
            }
            catch(Exception ex)
            {
                Toast.makeText(ConfigureActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event); 
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Storing runs once more here and its errors are ignored; the widget is notified even when
        // it fails.
        try
        {
            setConfigureResult(Activity.RESULT_OK);
        }
        catch(Exception ex)
        {
        }
        
        Widget widget = WidgetProvider.getWidget(this, mAppWidgetId);
        if(widget != null)
        {
            // updateNow is called after an explicit "update now" or any counted preference change;
            // otherwise updateLast is called.
            if(hasChanges)
                widget.updateNow();
            else
                widget.updateLast();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }
    
    
    /**
     * Throws when methods is null or when an SMS pattern does not compile. Because the single
     * commit comes at the end, an exception leaves none of these edits stored. Values written
     * directly on editor (id, prefix, postfix, intervals, checkboxes, style) are committed too,
     * but they do not count toward hasChanges; only writes through pe do.
     */
    void storePrefs() throws Exception
    {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        PrefsEditor pe = new PrefsEditor(prefs, editor);
        
        if(methods == null)
        {
            throw new Exception("No methods");
        }
        else
        {
            // The spinner position must index the current methods array, which updateMethods keeps
            // in step with the adapter.
            String methodName = methods[mMethod.getSelectedItemPosition()];
            
            boolean login;
            boolean password;
            boolean internet;
            boolean parseSms;
            boolean parseSmsCustom;
            boolean sendSms;
            boolean customQuery;
            
            if(optimizer == null)
            {
                pe.remove("optimizer");
                
                MethodDescription descr = Method.getMethodDescriptionForName(methodName);

                login = descr.login();
                password = descr.password();
                internet = descr.internet();
                parseSms = descr.parseSms();
                parseSmsCustom = descr.parseSmsCustom();
                sendSms = descr.sendSms();
                customQuery = descr.customQuery();
            }
            else
            {
                // clear works on the same editor, so its edits land in the same commit without
                // being counted by PrefsEditor.
                OptimizerMethodDesription.clear(editor);
                pe.putString("optimizer", optimizer.url);
                
                OptimizerMethodDesription descr = optimizer.getMethodDescriptionForName(methodName);
                
                login = descr.getLogin();
                password = descr.getPassword();
                // In optimizer mode, internet is always true, SMS sending is always off, and both
                // SMS parsing flags come from getMobileOperator.
                internet = true;
                parseSms = descr.getMobileOperator();
                parseSmsCustom = descr.getMobileOperator();
                customQuery = descr.getCustomQuery();
                sendSms = false;
            }
            
            pe.putString("method", methodName);
            
            editor.putString("id", mId.getText().toString());
            
            // Login and password are written only when the method uses them; otherwise the stored
            // values are left as they were.
            if(login)
                pe.putString("login", mLogin.getText().toString());
            if(password)
                pe.putString("password", mPassword.getText().toString());

            if(parseSmsCustom)
            {
                String smsfrom = mSmsFrom.getText().toString();
                // Pattern.compile throws PatternSyntaxException on an invalid expression, which
                // aborts storing before the commit.
                Pattern.compile(smsfrom); // check!
                pe.putString("smsfrom", smsfrom);
                
                String smsparse = mSmsParse.getText().toString();
                Pattern.compile(smsparse); // check!
                pe.putString("smsparse", smsparse);
            }
            
            if(sendSms)
            {
                pe.putString("smsto", mSmsTo.getText().toString());
                pe.putString("smstext", mSmsText.getText().toString());
            }

            // Query and parse are stored only when both flags hold, matching the rule
            // methodIdSelected uses to show these fields.
            if(internet && customQuery)
            {
                pe.putString("query", mQuery.getText().toString());
                pe.putString("parse", mParse.getText().toString());
            }
            editor.putString("prefix", mPrefix.getText().toString());
            editor.putString("postfix", mPostfix.getText().toString());
            
            // The position refers to the regions array that methodIdSelected set for the current
            // method; with no valid position, any stored region is removed.
            int regionId = mRegion.getSelectedItemPosition();
            if(regions != null && regionId >= 0 && regionId < regions.length)
                pe.putString("region", regions[regionId]);
            else
                pe.remove("region");
            
            // The spinner position indexes the value array; position 4, for example, stores
            // 3,600,000.
            long updateTime = updateTimeValues[mUpdateTime.getSelectedItemPosition()]; 
            editor.putLong("updateTime", updateTime);
            
            editor.putBoolean("roaming", mRoaming.isChecked());
            editor.putBoolean("mobileInternet", mMobileInternet.isChecked());
            
            long updateTimeAfterCall = updateTimeValuesAfterCall[mUpdateTimeAfterCall.getSelectedItemPosition()]; 
            editor.putLong("updateTimeAfterCall", updateTimeAfterCall);

            editor.putInt("style", mStyle.getSelectedItemPosition());

                boolean changes = pe.commit();
                // OR-ing keeps hasChanges true once any commit during this session changed a
                // counted value.
                hasChanges |= changes;

                // The widget rereads the preferences right after the commit. When the method
                // parses SMS and countData reports zero for this widget, existing incoming
                // messages are parsed once to seed it.
                Widget widget = WidgetProvider.getWidget(this, mAppWidgetId);
                if(widget != null)
                {
                    widget.readPreferences(prefs);
                    Method method = widget.mMethod;
                    if(method != null)
                    {
                        DatabaseHelper db = new DatabaseHelper(ConfigureActivity.this);
                        if(parseSms && db.countData(mAppWidgetId) == 0)
                            method.parseAllIncomingSms(ConfigureActivity.this);
                    }
                        
                }
        }
    }
    
    /**
     * Storing happens before setResult, so if storePrefs throws, the previously set result stays
     * in place and the exception reaches the caller.
     */
    public void setConfigureResult(int resultCode) throws Exception
    {
        if (resultCode == Activity.RESULT_OK)
        {
           storePrefs(); 
        }

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(resultCode, resultValue);
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            // Only the Save button is handled. On success the settings are stored with RESULT_OK
            // and the screen closes; on failure a toast shows the message and the screen stays
            // open.
            switch (v.getId()) 
            {
                case R.id.conf_save:
                    try
                    {
                        setConfigureResult(Activity.RESULT_OK);
                        finish();
                    }
                    catch(Exception ex)
                    {
                        Toast.makeText(ConfigureActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Hides the method spinner and every method-dependent field. The id, prefix, postfix, style
     * and Save views stay visible.
     */
    void setEmptyMethods()
    {
        mMethod.setVisibility(View.GONE);
        mRegion.setVisibility(View.GONE);
        mLoginLabel.setVisibility(View.GONE);
        mLogin.setVisibility(View.GONE);
        mPasswordLabel.setVisibility(View.GONE);
        mPassword.setVisibility(View.GONE);
        mSmsToLabel.setVisibility(View.GONE);
        mSmsTo.setVisibility(View.GONE);
        mSmsTextLabel.setVisibility(View.GONE);
        mSmsText.setVisibility(View.GONE);
        mSmsFromLabel.setVisibility(View.GONE);
        mSmsFrom.setVisibility(View.GONE);
        mSmsParseLabel.setVisibility(View.GONE);
        mSmsParse.setVisibility(View.GONE);
        mMobileInternet.setVisibility(View.GONE);
        mQueryLabel.setVisibility(View.GONE);
        mQuery.setVisibility(View.GONE);
        mParseLabel.setVisibility(View.GONE);
        mParse.setVisibility(View.GONE);
        mRoaming.setVisibility(View.GONE);
        mUpdateTimeLabel.setVisibility(View.GONE);
        mUpdateTime.setVisibility(View.GONE);
        mUpdateTimeAfterCallLabel.setVisibility(View.GONE);
        mUpdateTimeAfterCall.setVisibility(View.GONE);
    }

    /**
     * Recomputes which fields the method at pos needs and rebuilds the region spinner for it. pos
     * must be a valid index into methods.
     */
    public void methodIdSelected(int pos)
    {
        if(methods == null)
        {
            setEmptyMethods();
            return;
        }

        // The region name is captured before regions is replaced. For example, position 1 in {"",
        // "A", "B"} captures "A", which is then searched for in the new method's list ignoring
        // case; an invalid position falls back to the stored region.
        int regionId = mRegion.getSelectedItemPosition();
        String region;
        if(regions != null && !(regions.length <= 0 || regionId < 0 || regionId >= regions.length))
            region = regions[regionId]; 
        else
            region = getSharedPreferences().getString("region", null);

        String method = methods[pos];
        
        boolean login = false;
        boolean password = false;
        boolean sendSms = false;
        boolean parseSmsCustom = false;
        boolean internet = false;
        boolean customQuery = false;
        boolean mobileOperator = false;
        // Resetting to a single blank region means a method without a description gets a hidden
        // region spinner.
        regions = new String[] { "" };

        if(optimizer == null)
        {
            MethodDescription descr = Method.getMethodDescriptionForName(method);

            if(descr != null)
            {
                login = descr.login();
                password = descr.password();
                sendSms = descr.sendSms();
                parseSmsCustom = descr.parseSmsCustom();
                internet = descr.internet();
                customQuery = descr.customQuery();
                mobileOperator = descr.mobileOperator();
                regions = descr.regions();
            }
        }
        else
        {
            OptimizerMethodDesription descr = optimizer.getMethodDescriptionForName(method);

            if(descr != null)
            {
                login = descr.getLogin();
                password = descr.getPassword();
                // In optimizer mode sendSms and parseSmsCustom stay false, so the SMS fields
                // remain hidden.
                internet = true;
                customQuery = descr.getCustomQuery();
                mobileOperator = descr.getMobileOperator();
                regions = descr.getRegions();
            }
        }
        
        if(login)
        {
            mLoginLabel.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.VISIBLE);
        }
        else
        {
            mLoginLabel.setVisibility(View.GONE);
            mLogin.setVisibility(View.GONE);
        }

        if(password)
        {
            mPasswordLabel.setVisibility(View.VISIBLE);
            mPassword.setVisibility(View.VISIBLE);
        }
        else
        {
            mPasswordLabel.setVisibility(View.GONE);
            mPassword.setVisibility(View.GONE);
        }

        if(sendSms)
        {
            mSmsToLabel.setVisibility(View.VISIBLE);
            mSmsTo.setVisibility(View.VISIBLE);
            mSmsTextLabel.setVisibility(View.VISIBLE);
            mSmsText.setVisibility(View.VISIBLE);
        }
        else
        {
            mSmsToLabel.setVisibility(View.GONE);
            mSmsTo.setVisibility(View.GONE);
            mSmsTextLabel.setVisibility(View.GONE);
            mSmsText.setVisibility(View.GONE);
        }

        if(parseSmsCustom)
        {
            mSmsFromLabel.setVisibility(View.VISIBLE);
            mSmsFrom.setVisibility(View.VISIBLE);
            mSmsParseLabel.setVisibility(View.VISIBLE);
            mSmsParse.setVisibility(View.VISIBLE);
        }
        else
        {
            mSmsFromLabel.setVisibility(View.GONE);
            mSmsFrom.setVisibility(View.GONE);
            mSmsParseLabel.setVisibility(View.GONE);
            mSmsParse.setVisibility(View.GONE);
        }
        
        if(internet)
            mMobileInternet.setVisibility(View.VISIBLE);
        else
            mMobileInternet.setVisibility(View.GONE);

        if(internet && customQuery)
        {
            mQueryLabel.setVisibility(View.VISIBLE);
            mQuery.setVisibility(View.VISIBLE);
            mParseLabel.setVisibility(View.VISIBLE);
            mParse.setVisibility(View.VISIBLE);
        }
        else
        {
            mQueryLabel.setVisibility(View.GONE);
            mQuery.setVisibility(View.GONE);
            mParseLabel.setVisibility(View.GONE);
            mParse.setVisibility(View.GONE);
        }
        
        // Roaming and the update interval matter only for methods that use the internet or send
        // SMS.
        if(internet || sendSms)
        {
            mRoaming.setVisibility(View.VISIBLE);
            mUpdateTimeLabel.setVisibility(View.VISIBLE);
            mUpdateTime.setVisibility(View.VISIBLE);
        }
        else
        {
            mRoaming.setVisibility(View.GONE);
            mUpdateTimeLabel.setVisibility(View.GONE);
            mUpdateTime.setVisibility(View.GONE);
        }
        
        // The after-call interval is offered only when the method reports mobileOperator.
        if(mobileOperator)
        {
            mUpdateTimeAfterCallLabel.setVisibility(View.VISIBLE);
            mUpdateTimeAfterCall.setVisibility(View.VISIBLE);
        }
        else
        {
            mUpdateTimeAfterCallLabel.setVisibility(View.GONE);
            mUpdateTimeAfterCall.setVisibility(View.GONE);
        }

        // An empty list, or a single blank entry, means the method has no region choice. The
        // spinner is hidden but still gets an adapter at position 0.
        if(regions == null || regions.length == 0 || 
                (regions.length == 1 && (regions[0] == null || regions[0].length() == 0)))
        {
            mRegion.setVisibility(View.GONE);

            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, 
                    android.R.layout.simple_spinner_item, regions);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mRegion.setAdapter(aa);

            mRegion.setSelection(0);
        }
        else
        {
            // A single named region is hidden but still selected, so storePrefs stores it. For
            // example {"X"} is hidden and "X" is saved.
            if(regions.length > 1)
                mRegion.setVisibility(View.VISIBLE);
            else
                mRegion.setVisibility(View.GONE);

            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, 
                    android.R.layout.simple_spinner_item, regions);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mRegion.setAdapter(aa);

            // When no region name is known, the spinner stays at the adapter's default position.
            if(region != null)
            {
                int index = 0;
                for(int i = 0; i < regions.length; i++)
                {
                    if(regions[i].equalsIgnoreCase(region))
                    {
                        index = i;
                        break;
                    }
                }
                mRegion.setSelection(index);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // Called only by the method spinner, since the optimizer spinner has its own listener.
        methodIdSelected(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
    
    // Writes only changed values and counts the changes so commit() can report them
    class PrefsEditor
    {
        SharedPreferences p;
        SharedPreferences.Editor e;
        /**
         * Number of keys actually written with a different value or actually removed.
         */
        int count;
        
        public PrefsEditor(SharedPreferences prefs, SharedPreferences.Editor editor)
        {
            count = 0;
            p = prefs;
            e = editor;
        }
        
        public void remove(String name)
        {
            // Removing an absent key is not counted as a change.
            if(p.contains(name))
            {
                e.remove(name);
                ++count;
            }
        }
        
        public PrefsEditor putString(String name, String value)
        {
            // An absent key reads as null, so null and a missing key compare equal. For example, a
            // stored "abc" and a new "abc" skip the write and leave count unchanged, while an
            // absent key and a new "" write and count one change.
            String v = p.getString(name, null);

            boolean eq = false;
            
            if(v == null && value != null)
                eq = false;
            else if(v != null && value == null)
                eq = false;
            else if(v == null && value == null)
                eq = true;
            
            if(v != null && value != null && v.equals(value))
                eq = true;
            
            if(!eq)
            {
                e.putString(name, value);
                ++count;
            }
            
            return this;
        }
        
        boolean commit()
        {
            // Commits everything on the shared editor, including the direct writes made in
            // storePrefs, but reports only whether counted changes happened.
            e.commit();
            return count > 0;
        }
    }

}
