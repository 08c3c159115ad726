/*
 * Gives the payment account two ways to be read, the two regions from the annotation. The links
 * and patterns arrays each hold one entry per region, in the same order, PDA first. The
 * constructor gives all three tables to the custom-regions base class.
 */
package com.norvevel.android.balancerobot.methods.payment;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(
		name = "Qiwi",
		customQuery = false,
		icon = R.drawable.qiwi_logo,
		internet = true,
		login = true,
		loginName = "Телефон",
		password = true,
		regions = {"PDA", "WWW"},
		regionsDescr = {"https://m.qiwi.ru Через сокращённую версию личного кабинета(для КПК) - меньший трафик.",
				"https://w.qiwi.ru Через полную версию личного кабинета"},
		regionsRegister = {"Введите номер телефона в формате 9001234567",
				"Введите номер телефона в формате (900)123-45-67"},
		parseSms = true,
		parseSmsCustom = true,
		mobileOperator = false,
		sendSms = false
		)
public final class MethodQiwi extends MethodCustomRegions {

	// Yields {"PDA", "WWW"}, in the order of regionsDescr and regionsRegister.
	final String[] mregions = this.getClass().getAnnotation(MethodDescription.class).regions();
	String[] mlinks = new String[] {
			"https://m.qiwi.ru/login.action " +
			"phone=<%LOGIN%> " +
			"password=<%PASSWORD%> " +
			"captcha=0",

			"https://w.qiwi.ru/login.action?source=0&phone=<%LOGIN%>&password=<%PASSWORD%>&captcha=0&callback=jsonp1274088563614\n" +
			"https://w.qiwi.ru/userdata.action"

			};
	Pattern[] mpatterns = new Pattern[] {
			Pattern.compile("Баланс:\\s*(-?\\d[\\d\\s]*.?\\d*)"),
			Pattern.compile("(?is)userBalance.*?(-?\\d+[\\d,]*)\\.(\\d\\d)")
		};

	public MethodQiwi(Widget widget) {
		super(widget);
		regions = mregions;
		links = mlinks;
		patterns = mpatterns;
	}

}
