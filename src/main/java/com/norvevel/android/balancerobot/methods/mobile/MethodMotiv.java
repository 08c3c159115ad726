/*
 * Sets up a balance method that signs in on a web page and reads the first number after a balance
 * label. It extends the custom-regions base class and fills that class's region, link and pattern
 * tables from its own fields.
 */
package com.norvevel.android.balancerobot.methods.mobile;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(
		name = "Мотив",
		customQuery = false,
		icon = R.drawable.motiv_logo,
		internet = true,
		login = true,
		password = true,
		regions = "Мотив",
		mobileOperator = true,
		parseSms = true,
		parseSmsCustom = true,
		sendSms = false
		)
public final class MethodMotiv extends MethodCustomRegions {

	/**
	 * Read from this class's annotation, so the single region name given there becomes a
	 * one-element array.
	 */
	final String[] mregions = this.getClass().getAnnotation(MethodDescription.class).regions();
	String[] mlinks = new String[] {

			"https://lisa.ycc.ru/login/ " +
			"logintype=1 " +
			"abnum=<%LOGIN%> " +
			"passw=<%PASSWORD%>"

			};
	/**
	 * Case-insensitive and dot-all; the lazy gap stops at the first number after the label and
	 * keeps spaces inside it, so "Баланс: -1 250.75" yields "-1 250.75".
	 */
	Pattern[] mpatterns = new Pattern[] {
			Pattern.compile("(?is)Баланс:.*?(-?\\d[\\d\\s]*[.]?\\d*)")
		};

	public MethodMotiv(Widget widget) {
		super(widget);
		// Field initializers of this class run only after super(widget) returns, so the base class
		// constructor cannot yet see these tables.
		regions = mregions;
		links = mlinks;
		patterns = mpatterns;
	}

}
