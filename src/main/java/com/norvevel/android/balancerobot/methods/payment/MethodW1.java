/*
 * Handles a wallet account through a light mobile site. The link opens the start page and then
 * posts the wallet number and password, and the pattern takes the first number after the balance
 * page link. The constructor gives these tables to the custom-regions base class.
 */
package com.norvevel.android.balancerobot.methods.payment;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(
		name = "Единый кошелёк",
		customQuery = false,
		icon = R.drawable.w1_logo,
		internet = true,
		login = true,
		loginName = "номер кошелька",
		password = true,
		regions = "PDA",
		regionsDescr = "Не вводите email.",
		mobileOperator = false,
		parseSms = true,
		parseSmsCustom = true,
		sendSms = false
		)
public final class MethodW1 extends MethodCustomRegions {

	/**
	 * One region, "PDA", from the annotation; regionsDescr asks for the wallet number rather than
	 * an email.
	 */
	final String[] mregions = this.getClass().getAnnotation(MethodDescription.class).regions();
	/**
	 * Two lines: the start page, marked with a leading "@", then the same page with the login and
	 * password form fields.
	 */
	String[] mlinks = new String[] {
			"@https://wap.w1.ru/default.aspx\n" +
			"https://wap.w1.ru/default.aspx " +
			"tbLogin=<%LOGIN%> " +
			"tbPassword=<%PASSWORD%>",

			};
	Pattern[] mpatterns = new Pattern[] {
			Pattern.compile("(?is)balance.aspx.*?(-?\\d[\\d\\s]*.?\\d*)")
		};

	public MethodW1(Widget widget) {
		super(widget);
		regions = mregions;
		// Assigned after super(widget), once this class's field initializers have run.
		links = mlinks;
		patterns = mpatterns;
	}

}
