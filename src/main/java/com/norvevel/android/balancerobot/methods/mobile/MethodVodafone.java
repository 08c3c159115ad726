/*
 * Describes a balance method that signs in with a username and password and then reads the traffic
 * page. The first number after the label "Il tuo traffico disponibile" is the result. The
 * constructor hands the region, link and pattern tables to the custom-regions base class.
 */
package com.norvevel.android.balancerobot.methods.mobile;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(
		name = "Vodafone",
		customQuery = false,
		icon = R.drawable.vodafone_logo,
		internet = true,
		login = true,
		loginName = "Username",
		password = true,
		regions = "Italy",
		mobileOperator = true,
		parseSms = true,
		parseSmsCustom = true,
		sendSms = false,
		regionsRegisterSite = "http://www.vodafone.it"
		)
public final class MethodVodafone extends MethodCustomRegions {

	String[] mregions = this
			.getClass().getAnnotation(MethodDescription.class).regions();
	/**
	 * Two lines in one entry: the login URL with space-separated username and password fields,
	 * then the traffic page it opens next.
	 */
	String[] mlinks = new String[] {

			"https://www.vodafone.it/190/trilogy/jsp/login.do " +
			"username=<%LOGIN%> " +
			"password=<%PASSWORD%>\n" +
			"https://www.areaprivati.vodafone.it/190/fads/IlTuoTraffico.do",

	};
	/**
	 * A comma or a dot may separate decimals, and spaces inside the number are kept, so "1 234,50"
	 * is captured whole.
	 */
	Pattern[] mpatterns = new Pattern[] {
			Pattern.compile("(?is)Il tuo traffico disponibile.*?(-?\\d[\\d\\s]*[.,]?\\d*)")
		};

	public MethodVodafone(Widget widget) {
		super(widget);
		// Set after super(widget), because this class's field initializers have not run while the
		// base constructor executes.
		regions = mregions;
		links = mlinks;
		patterns = mpatterns;
	}

}
