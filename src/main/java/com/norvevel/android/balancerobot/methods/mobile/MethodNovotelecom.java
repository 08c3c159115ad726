/*
 * Defines a balance method whose link opens the account page and then sends the login form. Its
 * pattern returns the roubles and kopecks of the balance as two separate groups. The constructor
 * copies these tables into the custom-regions base class.
 */
package com.norvevel.android.balancerobot.methods.mobile;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(
		name = "Новотелеком",
		customQuery = false,
		icon = R.drawable.novotelecom_logo,
		internet = true,
		login = true,
		password = true,
		regions = "Новотелеком",
		mobileOperator = true,
		parseSms = true,
		parseSmsCustom = true,
		sendSms = false,
		regionsRegisterSite = "https://billing.novotelecom.ru"
		)
public final class MethodNovotelecom extends MethodCustomRegions {

	String[] mregions = this.getClass().getAnnotation(MethodDescription.class).regions();
	/**
	 * One entry with two lines joined by a newline: first the plain index page, then the login URL
	 * followed by space-separated login and password fields.
	 */
	String[] mlinks = new String[] {

			"https://billing.novotelecom.ru/billing/user/index\n" +
			"https://billing.novotelecom.ru/billing/user/index?act=login login=<%LOGIN%> private_password=<%PASSWORD%>",

			};
	/**
	 * Group 1 takes the signed rouble part and group 2 the kopecks, so markup holding "-150" and
	 * then "25" gives "-150" and "25".
	 */
	Pattern[] mpatterns = new Pattern[] {
			Pattern.compile("Ваш баланс:.+<strong>(-?\\d+)<span.+руб.+;(\\d+)<span.+коп")
		};

	public MethodNovotelecom(Widget widget) {
		super(widget);
		// Assigned after super(widget), since this class's field initializers have only then run.
		regions = mregions;
		links = mlinks;
		patterns = mpatterns;
	}

}
