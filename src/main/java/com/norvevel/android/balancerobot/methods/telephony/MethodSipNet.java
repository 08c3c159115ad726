/*
 * Sets up a single-region balance method whose constructor copies a region list, a login link
 * template and a balance regex into inherited fields.
 */
package com.norvevel.android.balancerobot.methods.telephony;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(name = "SipNet", 
internet = true,
sendSms = false,
parseSms = true,
mobileOperator = false,
customQuery = false,
parseSmsCustom = true,
login = true,
password = true, 
regions = "", icon = R.drawable.sipnet_logo)
public final class MethodSipNet extends MethodCustomRegions
{
	/**
	 * In the annotation, regions = "" is shorthand for a one-element array holding an empty
	 * string, so its length of 1 matches the single link and the single pattern.
	 */
	final String[] mregions = MethodSipNet.class.getAnnotation(MethodDescription.class).regions();
    String[] mlinks = {"https://customer.sipnet.ru/cabinet/ CabinetAction=login Name=<%LOGIN%> Password=<%PASSWORD%>"};
    Pattern[] mpatterns = {Pattern.compile("(?is)Баланс:.*?(-?\\d[\\d\\s]*[.]?\\d*)")};

    public MethodSipNet(Widget widget)
	{
		super(widget);
        regions = mregions;
        links = mlinks;
        patterns = mpatterns;
	}
}
