/*
 * Fetches and parses the Спидилайн balance with its own HTTP code instead of MethodCustomRegions.
 * getHttp turns the stored region into one of the billing URLs and posts the stored login and
 * password as a UTF-8 form. It then returns the raw response body. parseHttp pulls the main
 * account balance from that HTML table and stamps it with the current time, or returns null when
 * the row is missing.
 */
package com.norvevel.android.balancerobot.methods.internet;

import android.content.SharedPreferences;

import com.norvevel.android.balancerobot.BalanceResult;
import com.norvevel.android.balancerobot.Method;
import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Метод получения баланса для Спидилайн
 */
@MethodDescription(customQuery = false, icon = R.drawable.speedyline_logo, internet = true, login = true, mobileOperator = false, name = "Спидилайн", parseSms = false, parseSmsCustom = false, password = true, regions =
        {
                "Валуево",
                "Ватутинки",
                "Видное",
                "Воскресенское",
                "Газопровод",
                "г. Московский",
                "Коммунарка",
                "Марьино",
                "пос. Измайлово",
                "пос. Кокошкино",
                "пос. Красная Пахра",
                "пос. Маяк",
                "пос. Мосрентген",
                "Троицк",
                "пос. Шишкин лес",
                "Филимонки",
                "другое"
        }, sendSms = false)
public final class MethodSpeedyline extends Method {

    // Seventeen names from the annotation, parallel by index to links. For example, Троицк at
    // index 13 selects the troitsk billing host, and the last entry, другое, maps to the last
    // link.
    final String[] regions = MethodSpeedyline.class.getAnnotation(MethodDescription.class).regions();
    // Must keep exactly the same length and order as the annotation's regions, since getHttp reads
    // both arrays with the same index.
    final String[] links =
            {
                    "http://mos-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://vos-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://v-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://vos-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://vos-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://mos-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://vos-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://mos-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://v-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://kk-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://kp-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://mos-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://troitsk-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://kp-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://mos-billing.speedyline.ru/cgi-bin/utm5/aaa5",
                    "http://billing.speedyline.ru/cgi-bin/utm5/aaa5"
            };

    public MethodSpeedyline(Widget widget) {
        super(widget);
    }

    @Override
    public String getHttp() throws Exception {
        //Получаем параметры
        SharedPreferences prefs = getSharedPreferences();
        // With no region stored, the first region is assumed.
        String region = prefs.getString("region", regions[0]);

        //Получаем ссылку
        String link = links[0];
        // The match ignores case. A stored region not found in the list leaves link at links[0].
        for (int i = 0; i < regions.length; i++)
            if (region.equalsIgnoreCase(regions[i])) {
                link = links[i];
                break;
            }

        //Параметры HTTP для обычных протоколов
        HttpParams cparams = new BasicHttpParams();
        // The request uses HTTP/1.1 with UTF-8 content. Expect-continue is turned off, so the form
        // body is sent at once without waiting for a 100 Continue reply.
        HttpProtocolParams.setVersion(cparams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(cparams, "utf-8");
        cparams.setBooleanParameter("http.protocol.expect-continue", false);

        //Параметры HTTP для SSL
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Registering both schemes lets the same client serve plain and TLS URLs on their default
        // ports, even though all current links are plain http.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A fresh connection manager is built for every call, and it is shut down once the body
        // has been read.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(cparams, schemeRegistry);
        HttpClient hc = new DefaultHttpClient(ccm, cparams);

        //Готовим параметры для запроса
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // A missing login or password is sent as an empty value rather than stopping the request.
        String login = prefs.getString("login", ""); //Получаем логин
        String password = prefs.getString("password", ""); //Получаем пароль
        nameValuePairs.add(new BasicNameValuePair("login", login));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("cmd", "login"));
        // Produces login, password and cmd=login, URL-encoded as UTF-8.
        HttpEntity payload = new UrlEncodedFormEntity(nameValuePairs, "utf-8");

        //Добавляем параметры для запроса
        HttpPost post = new HttpPost(link);
        // Copies the form entity's Content-Type onto the request as an explicit header.
        post.addHeader(payload.getContentType());
        post.setEntity(payload);

        //Выполняем запрос
        HttpResponse response = hc.execute(post);

        // The body must be read fully into a string before the manager shuts down, because
        // shutting down closes the connection the entity streams from.
        String content = EntityUtils.toString(response.getEntity());
        ccm.shutdown();
        return content;
    }

    @Override
    public BalanceResult parseHttp(String response) throws Exception {
        // Matches the table cell right after the label Баланс основного счета, руб. It accepts a
        // minus sign and either a dot or a comma decimal, and allows whitespace between the two
        // cells.
        Pattern pattern = Pattern.compile("Баланс основного счета, руб\\</TD\\>\\s*<TD class=\\\"utm-table\\\" align=\\\"left\\\"\\>(-?\\d+[.,]?\\d*)\\<\\/TD\\>");
        Matcher m = pattern.matcher(response);
        BalanceResult balance = null;
        if (m.find()) {
            // For example, -15,30 becomes -15.30.
            String b = m.group(1).replace(",", "."); //Найден баланс, и мы его выдёргиваем из скобочек регулярного выражения, возвращая и заменяя запятую на точку
            balance = new BalanceResult(b, new Date());
        }
        // Stays null when the pattern finds no balance cell.
        return balance;
    }

}
