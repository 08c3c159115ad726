/*
 * Fetches and reads a mobile account balance from a web self-service site. getHttp builds its own
 * HTTP client with plain and SSL schemes, logs in with the stored phone number and password, then
 * loads the account page. When the stored region is the exact-balance option, it follows a
 * crc-tagged link found on that page and returns the second page instead. parseHttp reads
 * whichever page it receives: it tries the exact-balance text with its own timestamp first, then
 * the current-balance table cell.
 */
package com.norvevel.android.balancerobot.methods.mobile;

import android.content.SharedPreferences;

import com.norvevel.android.balancerobot.BalanceResult;

import com.norvevel.android.balancerobot.Method;
import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

@MethodDescription(name = MethodEtk.NAME, regions = { "Актуальный баланс", "Точный баланс" }, internet = true,
        customQuery = false, parseSms = true, parseSmsCustom = true, password = true, login = true,
        loginName = "Номер телефона (десятизначный)", mobileOperator = true, icon = R.drawable.etk_logo,
        sendSms = false)
public final class MethodEtk extends Method {
    final static String NAME = "ЕнисейТелеком";
    // Read from this class's own annotation, so regions[0] is "Актуальный баланс", the default
    // when no region preference is stored.
    final String[] regions = this.getClass().getAnnotation(MethodDescription.class).regions();
    
    public MethodEtk(Widget widget){
		super(widget);
	}

	@Override
	public String getHttp() throws Exception {
        String response;
   		HttpParams cparams = new BasicHttpParams();
   		HttpProtocolParams.setVersion(cparams, HttpVersion.HTTP_1_1);
   		HttpProtocolParams.setContentCharset(cparams, "utf-8");
   		// Turning off expect-continue makes each POST go out at once, without waiting for a 100
   		// Continue reply.
   		cparams.setBooleanParameter("http.protocol.expect-continue", false);
   		
   		SchemeRegistry registry = new SchemeRegistry(); 
   		Scheme http =
   		  new Scheme("http", 
   		  PlainSocketFactory.getSocketFactory(), 80); 
   		registry.register(http);

    	SocketFactory sslfactory = SSLSocketFactory.getSocketFactory();
        Scheme https =
           new Scheme("https", sslfactory, 443);
        registry.register(https);
        
   		// The registry maps "http" to plain sockets on port 80 and "https" to SSL sockets on port
   		// 443; the manager built from it is shut down before getHttp returns.
   		ThreadSafeClientConnManager tcm = new ThreadSafeClientConnManager(cparams, registry);
   		
   		DefaultHttpClient http_client = new DefaultHttpClient(tcm, cparams);
   		
   		SharedPreferences sp = getSharedPreferences();
        String region = sp.getString("region", regions[0]);
        // Missing credentials become empty strings, and both are URL-encoded into the login query
        // string.
        final String login = sp.getString("login", "");
        final String password = sp.getString("password", "");
        // Авторизация; сессия сохраняется в клиенте для следующих запросов
        final HttpPost authpost = new HttpPost("https://issa.etk.ru/cgi-bin/cgi.exe?function=is_login&"
        		+ "Lang=2&mobnum=" + URLEncoder.encode(login, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8"));
        // The body of the login reply is never read; only the session state carried by the client
        // matters for the next request.
        http_client.execute(authpost);
        final HttpPost httppost = new HttpPost("https://issa.etk.ru/cgi-bin/cgi.exe?function=is_account");
        final HttpResponse httpresponse = http_client.execute(httppost);
        response = EntityUtils.toString(httpresponse.getEntity());
        
        // Only this exact region string takes the second request; any other stored value,
        // including the default, returns the account page.
        if (region.equals("Точный баланс")) {
            // Ссылка на точный баланс берётся со страницы счёта вместе с её crc
            try {
                // The group takes exactly 16 characters between "crc=" and the closing quote; for
                // example, a link ending in crc=0123456789abcdef" yields 0123456789abcdef, while a
                // shorter value does not match and the account page is kept.
                Pattern pattern = Pattern.compile("\"cgi.exe\\?function=is_realbalance&crc" +
                        "=(.{16})\"");
                Matcher matcher = pattern.matcher(response);
                if (matcher.find()) {
                    String crc = matcher.group(1);
                    final HttpPost httppostbalance = new HttpPost("https://issa.etk.ru/cgi-bin/cgi.exe?"
                    		+ "function=is_realbalance&crc=" + crc);
                    final HttpResponse httpresponsebalance = http_client.execute(httppostbalance);
                    response = EntityUtils.toString(httpresponsebalance.getEntity());
                }
            } catch (Exception exception) {
                // при ошибке остаётся ответ страницы счёта
            }
        }
        
        tcm.shutdown();
        return response;
    }

    @Override
    public BalanceResult parseHttp(String httpresponse) throws Exception {
        // The timestamp group allows 17 to 22 characters, so a 19-character "dd.MM.yyyy HH:mm:ss"
        // value fits and billdf can parse it.
        Pattern pbillbal = Pattern.compile("Точный баланс на<br>(.{17,22}) составляет<br>\\s*(-?\\d+[.,]?\\d*) " +
                "рубль");
        Pattern pbalance = Pattern.compile("Актуальный баланс:</td>\\s*<td class=light width=\"50%\">&nbsp;" +
                "(-?\\d+[.,]?\\d*)&nbsp;рубль");
        Date billdate; DateFormat billdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Matcher mb = pbillbal.matcher(httpresponse);
        BalanceResult bresult = null;
        // A page with both texts gives the exact balance, dated from the page; a parse failure of
        // that date is thrown to the caller.
        if (mb.find()) {
            billdate = billdf.parse(mb.group(1));
        	// Commas become dots, so "-12,50" is stored as "-12.50".
        	String balance = mb.group(2).replace(",", ".");
            bresult = new BalanceResult(balance, billdate);
        } else {
            Matcher m = pbalance.matcher(httpresponse);
            if (m.find()) {
                String balance = m.group(1).replace(",", ".");
            	// The current-balance page carries no timestamp, so the time of parsing is used.
            	bresult = new BalanceResult(balance, new Date());
            }
        }
        // Null when neither pattern matches.
        return bresult;
    }
    
}
