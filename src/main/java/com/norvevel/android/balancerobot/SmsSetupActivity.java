/*
 * Lets the user turn a sample SMS into a regular expression that pulls a balance out of it, and
 * saves that expression for one app widget. Ranges of the message are tagged with coloured Mark
 * spans as literal, skipped or balance text, first from a guessed pattern in onCreate and then
 * from the menu on the current selection. Every menu change of tags ends in updateRegexp, which
 * writes the expression into the parse field and calls testReg to show what it extracts. setReg
 * and addReg store sender and expression in the widget's preferences file, replacing or appending,
 * and finish the activity.
 */
package com.norvevel.android.balancerobot;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsSetupActivity extends Activity implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {

    EditText mFrom, mText, mParse, mBalance;
    /**
     * Comes from the launching intent and picks the preferences file; if the intent carries no id
     * it stays invalid and onCreate finishes at once.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * One preferences file per widget, named by prefix plus widget id; addReg and setReg build the
     * same name inline.
     */
    SharedPreferences getSharedPreferences() {
        return getSharedPreferences("com.norvevel.android.megafonbalance." + mAppWidgetId, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // No views are set up on this path, so the EditText fields stay null.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setContentView(R.layout.smssetup);

            mFrom = (EditText) findViewById(R.id.smssetup_from);
            mText = (EditText) findViewById(R.id.smssetup_text);
            mParse = (EditText) findViewById(R.id.smssetup_parse);
            mBalance = (EditText) findViewById(R.id.smssetup_balance);

            // Sender and body of the sample message; either extra may be missing.
            String from = this.getIntent().getStringExtra("address");
            String text = this.getIntent().getStringExtra("body");

            if (from != null) {
                mFrom.setText(from);
            }

            if (text != null) {
                mText.setText(text);
            }
            // Pre-mark a typical balance phrase so the user starts with a working expression
            Pattern p = Pattern.compile("Баланс\\s*(-?\\d+[,.]\\d*)|Остаток\\s*(-?\\d+[,.]\\d*)|(-?\\d+[,.]\\d*)\\s*руб|(-?\\d+[,.]\\d*)\\s*RUR", Pattern.CASE_INSENSITIVE);
            // With no body the matcher runs on an empty string, find fails, and text.length()
            // below is never reached with a null text.
            Matcher m = p.matcher(text != null ? text : "");
            if (m.find()) {
                // the amount is in the group of whichever alternative matched
                int g = 1;
                // Each of the four alternatives has one group and exactly one alternative matched,
                // so this stops by group 4 at most; for "Остаток 12,50" group 1 is null and group
                // 2 holds "12,50".
                while (m.group(g) == null) {
                    g++;
                }
                // Text before the match and after it is marked skip and the number balance; the
                // label between, such as "Баланс ", stays unmarked and becomes literal in the
                // expression.
                markSkip(0, m.start());
                markBalance(m.start(g), m.end(g));
                markSkip(m.end(), text.length());
            }
            updateRegexp();
        }

    }

    /**
     * Programmatic marking used by onCreate; it does not rebuild the expression, so the caller
     * must call updateRegexp afterwards. Equal bounds add nothing and reversed bounds are swapped.
     */
    public void markBalance(int start, int end) {
        if (start != end) {
            Spannable str = mText.getText();
            str.setSpan(new MarkBalance(), min(start, end), max(start, end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE|Spannable.SPAN_INTERMEDIATE);
        }
    }

    public void markSkip(int start, int end) {
        if (start != end) {
            Spannable str = mText.getText();
            str.setSpan(new MarkSkip(), min(start, end), max(start, end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE|Spannable.SPAN_INTERMEDIATE);
        }
    }

    public void markEmpty(int start, int end) {
        if (start != end) {
            Spannable str = mText.getText();
            str.setSpan(new MarkEmpty(), min(start, end), max(start, end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE|Spannable.SPAN_INTERMEDIATE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.smssetup_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.sms_mark_balance:
                markBalance();
                return true;
            case R.id.sms_mark_skip:
                markSkip();
                return true;
            case R.id.sms_unmark:
                unmark();
                return true;
            case R.id.sms_test:
                testReg();
                return true;
            case R.id.sms_setreg:
                setReg();
                return true;
            case R.id.sms_addreg:
                addReg();
                return true;
            case R.id.sms_clear:
                clear();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(View view) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    int min(int a, int b) {
        return a < b ? a : b;
    }

    int max(int a, int b) {
        return a > b ? a : b;
    }

    private void clear() {
        Spannable str = mText.getText();
        // Removes every Mark, MarkEmpty included, so the whole message is literal again.
        for (Mark mark : str.getSpans(0, str.length(), Mark.class)) {
            str.removeSpan(mark);
        }

        updateRegexp();
    }

    /**
     * Appends to the stored lists with "|" between entries; an empty stored value gets no leading
     * separator, so stored "A" plus field "B" gives "A|B".
     */
    private void addReg() {
        SharedPreferences prefs = getSharedPreferences("com.norvevel.android.megafonbalance." + mAppWidgetId, Context.MODE_PRIVATE);
        String smsfrom = prefs.getString("smsfrom", "");
        String smsparse = prefs.getString("smsparse", "");
        if (smsfrom.length() > 0) {
            smsfrom += "|";
        }
        if (smsparse.length() > 0) {
            smsparse += "|";
        }
        smsfrom += mFrom.getText().toString();
        smsparse += mParse.getText().toString();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("smsfrom", smsfrom);
        editor.putString("smsparse", smsparse);
        editor.commit();

        this.finish();
    }

    /**
     * Overwrites any stored sender and expression with the field values.
     */
    private void setReg() {
        String smsfrom = mFrom.getText().toString();
        String smsparse = mParse.getText().toString();

        SharedPreferences prefs = getSharedPreferences("com.norvevel.android.megafonbalance." + mAppWidgetId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("smsfrom", smsfrom);
        editor.putString("smsparse", smsparse);
        editor.commit();

        this.finish();
    }

    private void markBalance() {
        // Start may exceed end when the selection was dragged backwards, hence min and max.
        int start = mText.getSelectionStart();
        int end = mText.getSelectionEnd();
        Spannable str = mText.getText();
        // Spans may overlap; in updateRegexp a span later in the span array overwrites the type of
        // shared characters.
        str.setSpan(new MarkBalance(), min(start, end), max(start, end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE|Spannable.SPAN_INTERMEDIATE);

        updateRegexp();
    }

    private void markSkip() {
        int start = mText.getSelectionStart();
        int end = mText.getSelectionEnd();
        Spannable str = mText.getText();
        str.setSpan(new MarkSkip(), min(start, end), max(start, end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        updateRegexp();
    }

    private void unmark() {
        int start = mText.getSelectionStart();
        int end = mText.getSelectionEnd();
        Spannable str = mText.getText();
        // Unmarking adds a span of type Empty rather than removing spans, relying on that
        // overwrite.
        str.setSpan(new MarkEmpty(), min(start, end), max(start, end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        updateRegexp();
    }

    /**
     * Compiles the parse field and shows the first match in the balance field; an invalid pattern
     * shows the exception message instead.
     */
    void testReg() {
        String s = mText.getText().toString();
        String reg = mParse.getText().toString();
        try {
            Pattern pattern = Pattern.compile(reg);
            Matcher matcher = pattern.matcher(s);
            if (matcher.find()) {
                // groupCount counts groups in the pattern, not matched ones; with one group any
                // "." becomes ",".
                if (matcher.groupCount() == 1) {
                    String res = matcher.group(1);
                    mBalance.setText(res.replace(".", ","));
                } else {
                    String res = "";
                    // Groups are joined with "." after the first, so groups "123" and "45" give
                    // "123.45"; a pattern without groups shows an empty string.
                    for (int i = 0; i < matcher.groupCount(); i++) {
                        if (i == 1) {
                            res += ".";
                        }
                        res += matcher.group(i + 1);
                    }
                    mBalance.setText(res);
                }
            } else {
                mBalance.setText("ничего не найдено:" + reg + s);
            }
        } catch (Exception ex) {
            mBalance.setText(ex.getMessage());
        }
    }

    /**
     * One run of consecutive characters sharing a mark type, from inclusive and till exclusive;
     * text is filled in by updateRegexp.
     */
    class Expr {

        int from;
        int till;
        int type;
        public String text;
    }

    // Builds a regular expression from the marked spans of the message text
    void updateRegexp() {

        Spannable str = mText.getText();

        // One type per character plus one sentinel slot past the end, so the last run is closed by
        // the loop below.
        int[] list = new int[str.length() + 1];

        Mark[] p = str.getSpans(0, str.length(), Mark.class);

        for (Mark span : p) {
            int start = str.getSpanStart(span);
            int end = str.getSpanEnd(span);

            // Later spans in the array overwrite earlier ones for shared characters.
            for (int i = start; i < end; i++) {
                list[i] = span.type;
            }
        }

        Expr current = new Expr();

        int last = Mark.Empty;
        current.from = 0;
        current.type = Mark.Empty;

        ArrayList<Expr> array = new ArrayList<Expr>();

        int count = 0;
        list[str.length()] = 0;
        // Run-length grouping: a run closes when the type changes or at the sentinel. Types
        // [0,0,1,1,2] give runs 0..2 Empty, 2..4 Balance and 4..5 Skip; the run opened at the
        // sentinel is dropped.
        for (int i = 0; i < list.length; i++) {
            if (last == list[i] && i != list.length - 1) {
                continue;
            }
            current.till = i;
            // Only true at index 0 when the first character is marked, which would otherwise add
            // an empty run.
            if (current.from != i) {
                array.add(current);
                current = new Expr();
            }
            current.from = i;
            current.type = list[i];
            last = list[i];
            // Counts separate balance runs, which decides the group form below.
            if (current.type == Mark.Balance) {
                count++;
            }
        }

        String reg = "";
        int num = 0;
        for (Expr s : array) {
            s.text = str.subSequence(s.from, s.till).toString();
            if (s.type == Mark.Empty) {
                // Literal runs are escaped so they match themselves; the backslash goes first so
                // backslashes added by later replacements are not doubled.
                String t = s.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace(".", "\\.");
                t = t.replace("[", "\\[").replace("]", "\\]").replace("?", "\\?").replace("*", "\\*").replace("-", "\\-").replace("+", "\\+");
                t = t.replace("{", "\\{").replace("}", "\\}").replace("~", "\\~");
                t = t.replace("|", "\\|").replace("$", "\\$").replace("^", "\\^");
                reg += t;
            }
            if (s.type == Mark.Skip) {
                // Pattern is compiled without DOTALL, so a skip does not cross line breaks.
                reg += ".*";
            }
            if (s.type == Mark.Balance) {
                // One balance run allows a sign and decimal part; with several, the first is a
                // signed integer and the rest plain digits, which testReg joins with ".". Marking
                // both numbers of "12 руб 50" gives "(-?\d+) руб (\d+)" and shows "12.50".
                if (count == 1) {
                    reg += "(-?\\d+[\\.,]?\\d*)";
                }
                if (count > 1 && num == 0) {
                    reg += "(-?\\d+)";
                }
                if (count > 1 && num > 0) {
                    reg += "(\\d+)";
                }
                num++;
            }

        }


        // Writing the field first lets testReg read the new expression from it.
        mParse.setText(reg);

        testReg();

    }

    /**
     * Background colour span that also carries the mark type read by updateRegexp; the colour is
     * chosen by type, all semi-transparent.
     */
    class Mark extends BackgroundColorSpan {

        public static final int Empty = 0;
        public static final int Balance = 1;
        public static final int Skip = 2;
        int type = Empty;

        public Mark(int type) {
            super(
                    type == Empty ? 0x77ffffff :
                    type == Balance ? 0x7700ff00 :
                    0x77777777
                );
            this.type = type;
        }

    }

    /**
     * Fixes the type at construction, as MarkBalance and MarkEmpty do below, so a span's class
     * alone decides its role.
     */
    class MarkSkip extends Mark {

        public MarkSkip() {
            super(Mark.Skip);
        }

    }

    class MarkBalance extends Mark {

        public MarkBalance() {
            super(Mark.Balance);
        }

    }

    class MarkEmpty extends Mark {

        public MarkEmpty() {
            super(Mark.Empty);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returning true reports the touch as consumed.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        mText.setCursorVisible(true);
        return true;
    }
}
