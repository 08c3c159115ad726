/*
 * Fetches an account page by running a user-written script of HTTP requests and pulls the balance
 * out of the response with a regular expression. The constructor reads login, password, script and
 * pattern from the widget's preferences; getHttp runs the script through the static getHttpCustom,
 * and parseHttp hands the last response to parseCustom. Both static methods are also called by the
 * region and optimizer methods, so they depend only on their arguments and on the shared static
 * connection manager, built by whichever of the constructor or getHttpCustom runs first. Script
 * lines can post fields collected from the forms of the previous page, so lines run in order and
 * share one parameter list.
 */
package com.norvevel.android.balancerobot.methods;

import android.content.SharedPreferences;

import com.norvevel.android.balancerobot.BalanceResult;

import com.norvevel.android.balancerobot.HtmlForm;
import com.norvevel.android.balancerobot.Method;
import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@MethodDescription(
    name = "Custom",
    icon = R.drawable.custom_logo,
    descrId = R.string.custom_descr,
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
public final class MethodCustom extends Method {
	/**
	 * Shared by all instances and static callers; null until the first constructor or
	 * getHttpCustom call registers http on port 80 and https on 443.
	 */
	static SchemeRegistry registry = null;
	static ThreadSafeClientConnManager manager = null;
	static HttpParams cparams = null;
	static String defaultCharset = HTTP.UTF_8;

	
	public MethodCustom(Widget widget) {
		super(widget);
		if (registry == null) {
			registry = new SchemeRegistry();
			registry.register(
					new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(
					new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			cparams = new BasicHttpParams();
			HttpProtocolParams.setVersion(cparams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(cparams, defaultCharset);
			// Turning off expect-continue sends POST bodies with the headers instead of first
			// waiting for a 100 Continue reply.
			cparams.setBooleanParameter("http.protocol.expect-continue", false);
			manager = new ThreadSafeClientConnManager(cparams, registry);
		}

		SharedPreferences prefs = getSharedPreferences();
	    login = prefs.getString("login", "");
		password = prefs.getString("password", "");
	    query = prefs.getString("query", "");
		// The default pattern has one group, a signed number with an optional dot or comma, so
		// parseCustom keeps it as text.
		pattern = Pattern.compile(prefs.getString("parse", "(-?\\d+[.,]?\\d*)"));
	}

	final String login;
	final String password;
	final String query;
	final Pattern pattern;
	
	public static String getHttpCustom(String query, String login, String password) throws IOException, ParserConfigurationException  {
		String content = null;
		// A null script yields no content; an empty one runs no request and also returns null.
		if (query == null) return null;

		if (registry == null) {
			registry = new SchemeRegistry();
			registry.register(
					new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(
					new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			cparams = new BasicHttpParams();
			HttpProtocolParams.setVersion(cparams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(cparams,defaultCharset);
			cparams.setBooleanParameter("http.protocol.expect-continue", false);
			manager = new ThreadSafeClientConnManager(cparams, registry);
		}

	    HttpClient httpclient = new DefaultHttpClient(manager, cparams);
		httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, defaultCharset);
	    String[] queries = query.split("\n");
	    // parameters are kept across lines so form inputs feed the next request
	    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    for (String q: queries) {
	    	String form = null;
	    	if (q.length() == 0 || q.startsWith("#")) {
				continue;
			}
	        int i = q.indexOf("@");
	        if (i>=0) {
	        	if (i>0) {
	        		form = q.substring(0,i);
	        	} else {
	        		form = "";
	        	}
        		q = q.substring(i+1);
	        }
	        // first token is the url, the rest are name=value parameters. The login and password
	        // go in after the split, so a space or "=" in them stays part of the value.
	        String[] args = q.split("\\s+");
	        boolean first = true;
	        for (String arg: args) {
	        	if (first) {
	        		first=false;
	        		q = fill(arg, login, password);
	        		continue;
	        	}
	        	// Only tokens that split into exactly two pieces count: "a=b" adds a pair, while
	        	// "a=" and "a=b=c" are dropped.
	        	String[] s = arg.split("=");
	        	if (s.length==2) {
	        		// updatePair replaces an earlier value with the same name, so a later line can
	        		// override a field taken from a form.
	        		MethodCustom.updatePair(params, fill(s[0], login, password), fill(s[1], login, password));
	        	}
	        }
	        // The URL is empty when the line held only a form prefix or began with whitespace,
	        // since the split then yields an empty first token; such a line sends nothing.
	        if (q.length() == 0) continue;
	        HttpResponse response;
	        // params is never cleared, so once any line has added a pair every later line goes out
	        // as a URL-encoded POST instead of a GET.
	        if (params.isEmpty()) {
	        	HttpGet get = new HttpGet(q);
		        response = httpclient.execute(get);
	        } else {
		        HttpPost post = new HttpPost(q);
				HttpEntity entity = new UrlEncodedFormEntity(params, defaultCharset);
				post.addHeader(entity.getContentType());
				post.setEntity(entity);
				response = httpclient.execute(post);
	        }
	        // Each response overwrites content, so only the last request's body is returned and
	        // parsed.
	        content = EntityUtils.toString(response.getEntity(), defaultCharset);
	        // parse forms
	        if (form != null) {
	        	List<HtmlForm.Form> forms = HtmlForm.parseFormsHtml(content);
	        	for (HtmlForm.Form f: forms) {
	        		// A form passes when no form name was given or the form itself has no name;
	        		// otherwise names are compared ignoring case.
	        		if (form.length() != 0 && f.name != null) {
	        			if (!form.equalsIgnoreCase(f.name)) {
	        				continue;
	        			}
	        		}
	        		for (HtmlForm.Input input: f.inputs) {
	        			if (input.name != null && input.name.length() > 0) {
	        				// Inputs are appended rather than merged, so one name can appear
	        				// twice; updatePair later removes only the first copy.
	        				params.add(new BasicNameValuePair(input.name, input.value));
	        			}
	        	    }
	        	}
	        }
	    }
	    return content;
	}
	
	/** Puts the login and password in place of their placeholders. */
	private static String fill(String text, String login, String password) {
		if (login != null) {
			text = text.replace("<%LOGIN%>", login);
		}
		if (password != null) {
			text = text.replace("<%PASSWORD%>", password);
		}
		return text;
	}

	@Override
	public String getHttp() throws Exception {
		return getHttpCustom(query, login, password);
	}
	
	/**
	 * Drops the first pair with the given name and appends the new one at the end, so field order
	 * shifts.
	 */
	private static void updatePair(ArrayList<NameValuePair> params, String name, String value) {
		int i=0;
		for (NameValuePair p: params) {
			if (p.getName() != null && p.getName().equals(name)) {
				params.remove(i);
				// Leaving the loop right after the removal avoids advancing an iterator over a
				// list that has just changed, which ArrayList rejects with an exception.
				break;
			}
			i++;
		}
		params.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * Only the first match counts. With one group, the text is kept with comma turned to dot and
	 * whitespace removed: "1 234,50" becomes "1234.50". With two groups, the second is hundredths
	 * with the sign of the first: "1 234" and "50" give 1234.50, "-12" and "34" give -12.34. Any
	 * other group count returns null.
	 */
	public static BalanceResult parseCustom(Pattern pattern, String content)
	{
		if (content == null) return null;
        Matcher m = pattern.matcher(content);
        if (m.find()) {
        	if (m.groupCount() == 1) {
                String balance = m.group(1).replace(",", ".").replaceAll("\\s", "");
                return new BalanceResult(balance, new Date());
        	} else if (m.groupCount() == 2) {
        		// Integer.parseInt throws on a dot or on values beyond the int range, so the first
        		// group must be digits with an optional sign, spaces or commas.
        		double b = Integer.parseInt(m.group(1).replaceAll("[\\s,]", ""));
        		double cents = Integer.parseInt(m.group(2))/100.0;
        		// The sign is read from the text, not from b, so "-0" with "50" still gives -0.50.
        		b += m.group(1).trim().startsWith("-") ? -cents : cents;
                // Rounding to two places removes double error: "-12" and "34" give a double just
                // off -12.34, which becomes exactly -12.34.
                return new BalanceResult(new BigDecimal(b).setScale(2, BigDecimal.ROUND_HALF_UP), new Date());
        	}
        }
		return null;
	}

	@Override
	public BalanceResult parseHttp(String content) throws Exception {
		return parseCustom(pattern, content);
	}
}
