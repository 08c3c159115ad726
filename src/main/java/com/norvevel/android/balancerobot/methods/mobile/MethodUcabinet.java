/*
 * Fetches the balance over HTTPS with two POSTs on one client: the first sends the stored login
 * and password, the second asks for the account info page. parseHttp then tries two page layouts
 * in turn and turns the amount into a BalanceResult. getHttp must supply the page that parseHttp
 * reads, and null means neither layout matched.
 */
package com.norvevel.android.balancerobot.methods.mobile;

import android.content.SharedPreferences;

import com.norvevel.android.balancerobot.BalanceResult;
import com.norvevel.android.balancerobot.Method;
import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;

import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

@MethodDescription(
		name = "Uкабинет",
		customQuery = false,
		icon = R.drawable.ucabinet_logo,
		internet = true,
		login = true,
		password = true,
		regions = "",
		mobileOperator = true,
		parseSms = true,
		parseSmsCustom = false,
		sendSms = false
		)
public final class MethodUcabinet extends Method {

	public MethodUcabinet(Widget widget) {
		super(widget);
	}

	@Override
	public String getHttp() throws Exception {
		// Login and password come from this method's shared preferences; a missing key gives an
		// empty string.
		final SharedPreferences prefs = getSharedPreferences();

		//логинимся в uкабинет
		HttpParams cparams = new BasicHttpParams();
        HttpProtocolParams.setVersion(cparams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(cparams, "utf-8");
        // Turning off Expect: 100-continue makes each POST send its request at once, without
        // waiting for an interim reply.
        cparams.setBooleanParameter("http.protocol.expect-continue", false);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The thread-safe manager handles both schemes, and it is shut down once the answer has
        // been read.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(cparams, registry);

        HttpClient httpclient = new DefaultHttpClient(manager, cparams);

        // Empty values are still URL-encoded and sent.
        final String login = prefs.getString("login", "");
        final String password = prefs.getString("password", "");

		HttpPost loginPost = new HttpPost ("https://ucabinet.u-tel.ru/?LOGIN=" + URLEncoder.encode(login, "UTF-8")
				+ "&PASSWORD=" + URLEncoder.encode(password, "UTF-8"));

		// The login reply is thrown away; because the same client sends the next request, any
		// cookies set here go with it.
		httpclient.execute(loginPost);

		//получаем баланс
		HttpPost getPost = new HttpPost("https://ucabinet.u-tel.ru/?a=gsminfo&svc=0");
		HttpResponse response = httpclient.execute(getPost);
		// The body must be read before manager.shutdown(), which closes the connections.
		String ans = EntityUtils.toString(response.getEntity());
		manager.shutdown();

		return ans;
	}

	@Override
	public BalanceResult parseHttp(String http) throws Exception {
		//парсим ответ
		Pattern regex = Pattern.compile("<p>Остаток средств на счете: <strong>(-?\\d+[.,]?\\d*) руб.</strong><br /></p>");
		Matcher matcher = regex.matcher(http);
		if (matcher.find())
		{
			// Commas become dots, so "-12,50" is returned as "-12.50".
			String balance = matcher.group(1).replace(",", ".");
			return new BalanceResult(balance, new Date());
		}
		else
		{
			// Second layout, tried only when the first finds nothing: the amount inside the
			// element with id balanceAll.
			Pattern regexArh = Pattern.compile("id=\\\"balanceAll\\\"\\>(-?\\d+[.,]?\\d*) руб.\\</div\\>");
			Matcher matcherArh = regexArh.matcher(http);
			if (matcherArh.find())
			{
				String balance = matcherArh.group(1).replace(",", ".");
				return new BalanceResult(balance, new Date());
			}
			else
			{
				// Returns null when neither layout matches, and no balance is built.
				return null;
			}
		}
	}
}
