/*
 * Base for balance methods that choose a request script and a parse pattern by the user's region.
 * Subclasses fill the parallel arrays regions, links and patterns; the stored region is matched
 * against regions ignoring case, and the same index selects the link and the pattern, with index 0
 * used when nothing matches or the region is null. The chosen link goes to
 * MethodCustom.getHttpCustom and the pattern to MethodCustom.parseCustom.
 */
package com.norvevel.android.balancerobot.methods;

import android.content.SharedPreferences;

import com.norvevel.android.balancerobot.BalanceResult;
import com.norvevel.android.balancerobot.Method;
import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;

import java.util.regex.Pattern;

@MethodDescription(
    name = "Custom",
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
public class MethodCustomRegions extends Method {
	/**
	 * links and patterns must be at least as long as regions, since a match at index i reads both
	 * arrays at i.
	 */
	protected String[] regions = new String[0];
	protected String[] links = new String[0];
	protected Pattern[] patterns = new Pattern[0];

	public MethodCustomRegions(Widget widget) {
		super(widget);
		SharedPreferences prefs = getSharedPreferences();
		this.region = prefs.getString("region", regions.length > 0 ? regions[0] : "");
	    this.login = prefs.getString("login", "");
		this.password = prefs.getString("password", "");
	}
	
	final String login;
	final String password;
	final String region;
	
	@Override
	public String getHttp() throws Exception {
		return getHttp(login, password, region);
	}

	@Override
	public BalanceResult parseHttp(String content) throws Exception {
		if (content == null) return null;
		return parseHttp(content, region);
	}

	public String getHttp(String login, String password, String region) throws Exception {
		// With the default empty arrays this throws, so a subclass must supply links; example:
		// regions {"a","b"} with region "B" selects links[1].
		if (links == null || links.length == 0) {
			throw new Exception("No links");
		}
		String link = links[0];
		if (region != null) {
			for (int i=0; i<regions.length; i++) {
				if (region.equalsIgnoreCase(regions[i])) {
					link = links[i];
					break;
				}
			}
		}
		return MethodCustom.getHttpCustom(link, login, password);
	}

	public BalanceResult parseHttp(String content, String region) throws Exception {
		if (patterns == null || patterns.length == 0) {
			throw new Exception("No patterns");
		}
		Pattern pattern = patterns[0];
		if (region != null) {
			for (int i=0; i<regions.length; i++) {
				if (region.equalsIgnoreCase(regions[i])) {
					pattern = patterns[i];
					break;
				}
			}
		}
		return MethodCustom.parseCustom(pattern, content);
	}
}
