/*
 * Sets up Билайн balance lookups for six countries by filling the inherited regions, links and
 * patterns arrays that MethodCustomRegions works from. The entry at each index in those arrays,
 * and in the annotation's region lists, belongs to the same country.
 */
package com.norvevel.android.balancerobot.methods.mobile;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

/**
 * regions, regionsDescr, regionsRegister and regionsRegisterSite each hold six entries in the same
 * country order. Armenia's registration text is left empty.
 */
@MethodDescription(customQuery = false, icon = R.drawable.beeline_logo, internet = true, login = true, loginName = "Логин(номер телефона без +7)", mobileOperator = true, name = "Билайн", parseSms = true, parseSmsCustom = true, password = true, regions =
        {
                "Россия",
                "Армения",
                "Казахстан",
                "Таджикистан",
                "Узбекистан",
                "Украина"
        }, regionsDescr =
        {
                "http://beeline.ru",
                "http://beeline.am",
                "http://beeline.kz",
                "http://beeline.tj",
                "http://beeline.uz",
                "http://beeline.ua"
        }, regionsRegister =
        {
                "Позвоните со своего телефона на бесплатный номер *110*9# и получите SMS с паролем к системе.",
                "",
                "Позвоните со своего телефона на бесплатный номер *110*9#, и получите SMS с паролем к системе.",
                "Чтобы получить пароль для доступа к системе, наберите со своего мобильного телефона команду *110*9# клавиша ",
                "Чтобы получить пароль для доступа к системе, наберите со своего мобильного телефона команду *110*9# клавиша вызова.",
                "Щоб отримати пароль для доступу до системи, наберіть з свого мобільного телефону команду *110*9# клавіша виклику."
        }, regionsRegisterSite =
        {
                "https://uslugi.beeline.ru",
                "https://uslugi.beeline.am",
                "https://uslugi.beeline.kz",
                "https://uslugi.beeline.tj",
                "https://uslugi.beeline.uz",
                "https://poslugy.beeline.ua"
        }, sendSms = false)
public final class MethodBeeline extends MethodCustomRegions {

    // Six country names read from the annotation, in the same order as mlinks and mpatterns.
    String[] mregions = MethodBeeline.class.getAnnotation(MethodDescription.class).regions();
    // Each string holds three newline-separated steps: the site root marked with @, the login form
    // with <%LOGIN%> and <%PASSWORD%> fields, and the balance page. Only the domain changes from
    // country to country.
    String[] mlinks =
            {
                    "@https://uslugi.beeline.ru\nhttps://uslugi.beeline.ru/loginPage.do; userName=<%LOGIN%> password=<%PASSWORD%>\nhttps://uslugi.beeline.ru/vip/prepaid/refreshedPrepaidBalance.jsp",
                    "@https://uslugi.beeline.am\nhttps://uslugi.beeline.am/loginPage.do; userName=<%LOGIN%> password=<%PASSWORD%>\nhttps://uslugi.beeline.am/vip/prepaid/refreshedPrepaidBalance.jsp",
                    "@https://uslugi.beeline.kz\nhttps://uslugi.beeline.kz/loginPage.do; userName=<%LOGIN%> password=<%PASSWORD%>\nhttps://uslugi.beeline.kz/vip/prepaid/refreshedPrepaidBalance.jsp",
                    "@https://uslugi.beeline.tj\nhttps://uslugi.beeline.tj/loginPage.do; userName=<%LOGIN%> password=<%PASSWORD%>\nhttps://uslugi.beeline.tj/vip/prepaid/refreshedPrepaidBalance.jsp",
                    "@https://uslugi.beeline.uz\nhttps://uslugi.beeline.uz/loginPage.do; userName=<%LOGIN%> password=<%PASSWORD%>\nhttps://uslugi.beeline.uz/vip/prepaid/refreshedPrepaidBalance.jsp",
                    "@https://poslugy.beeline.ua\nhttps://poslugy.beeline.ua/loginPage.do; userName=<%LOGIN%> password=<%PASSWORD%>\nhttps://poslugy.beeline.ua/vip/prepaid/refreshedPrepaidBalance.jsp"
            };
    // Six identical patterns, one per region, so the arrays stay the same length. Each one takes
    // the first number after <table>, across lines and ignoring case, allowing space-grouped
    // thousands and a dot or comma decimal. For example, <table><tr><td>1 250.40 руб yields 1
    // 250.40.
    Pattern[] mpatterns =
            {
                    Pattern.compile("(?is)<table>.*?(-?\\d[\\d\\s]*[.,]?\\d*)"),
                    Pattern.compile("(?is)<table>.*?(-?\\d[\\d\\s]*[.,]?\\d*)"),
                    Pattern.compile("(?is)<table>.*?(-?\\d[\\d\\s]*[.,]?\\d*)"),
                    Pattern.compile("(?is)<table>.*?(-?\\d[\\d\\s]*[.,]?\\d*)"),
                    Pattern.compile("(?is)<table>.*?(-?\\d[\\d\\s]*[.,]?\\d*)"),
                    Pattern.compile("(?is)<table>.*?(-?\\d[\\d\\s]*[.,]?\\d*)")
            };

    public MethodBeeline(Widget widget) {
        super(widget);

        // This must follow super(widget), because the m fields get their values only after the
        // super constructor returns.
        regions = mregions;
        links = mlinks;
        patterns = mpatterns;
    }

}
