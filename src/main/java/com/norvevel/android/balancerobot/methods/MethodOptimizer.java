/*
 * Runs a balance query whose request comes from an Optimizer descriptor instead of a user-written
 * script. The descriptor's action is a template: getHttp puts the stored region, query and parse
 * pattern into it URL-encoded, then MethodCustom.getHttpCustom fills the login and password
 * placeholders and runs it. The response is expected to contain a "balance" field, which parseHttp
 * extracts with a fixed pattern.
 */
package com.norvevel.android.balancerobot.methods;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.norvevel.android.balancerobot.BalanceResult;
import com.norvevel.android.balancerobot.Method;
import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.Optimizer;
import com.norvevel.android.balancerobot.OptimizerMethodDesription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;

import java.net.URLEncoder;
import java.util.regex.Pattern;

@MethodDescription(
		name = "Optimizer",
	    icon = R.drawable.custom_logo,
	    internet = true,
	    mobileOperator = true,
	    regions = "",
	    login = true,
	    password = true,
	    sendSms = false,
	    parseSms = true,
	    customQuery = true,
	    parseSmsCustom = true
)
public class MethodOptimizer extends Method {
	OptimizerMethodDesription descr = null;
	final String login;
	final String password;
	final String region;
	final String query;
	final String parse;
	
	public MethodOptimizer(Widget widget) {
		super(widget);
		SharedPreferences prefs = getSharedPreferences();
		// Missing preferences read as null, and a null value leaves its placeholder untouched in
		// the action.
		login = prefs.getString("login", null);
		password = prefs.getString("password", null);
		region = prefs.getString("region", null);
		query = prefs.getString("query", null);
		parse = prefs.getString("parse", null);
		String methodName = prefs.getString("method", null);
		String optimizerUrl = prefs.getString("optimizer", null);
		// This constructor looks the descriptor up from the stored optimizer address and method
		// name; the other one takes a descriptor directly.
		Optimizer optimizer = Optimizer.getOptimizer(optimizerUrl);
		descr = optimizer.getMethodDescriptionForName(methodName);
	}
	
	public MethodOptimizer(Widget widget, OptimizerMethodDesription descr) {
		super(widget);
		this.descr = descr;
		SharedPreferences prefs = getSharedPreferences();
		login = prefs.getString("login", null);
		password = prefs.getString("password", null);
		region = prefs.getString("region", null);
		query = prefs.getString("query", null);
		parse = prefs.getString("parse", null);
	}
	
	@Override
	public Bitmap getBitmapIcon() {
		return descr == null ? null : descr.getBitmap();
	}

	@Override
	public String getHttp() throws Exception {
		String action = descr.getAction();
		if (region != null) {
			// Encoding keeps a value with spaces or "&" inside one parameter, e.g. "a b&c" becomes
			// "a+b%26c".
			action = action.replace("<%REGION%>", URLEncoder.encode(region, "UTF-8"));
		}
		if (query != null) {
			action = action.replace("<%QUERY%>", URLEncoder.encode(query, "UTF-8"));
		}
		if (parse != null) {
			action = action.replace("<%PARSE%>", URLEncoder.encode(parse, "UTF-8"));
		}

		// The action may hold several lines, since getHttpCustom treats it as a script; login and
		// password are inserted there without URL encoding.
		return MethodCustom.getHttpCustom(action, login, password);
	}

	/**
	 * Matches text like "balance":"-12.5" and keeps -12.5; the single group means parseCustom
	 * returns the text form with any comma turned to a dot.
	 */
	static final Pattern pattern = Pattern.compile("balance\":\"(-?\\d+[.,]?\\d*)\"");
	@Override
	public BalanceResult parseHttp(String content) throws Exception {
		if (content == null) return null;
		return MethodCustom.parseCustom(pattern, content);
	}
}
