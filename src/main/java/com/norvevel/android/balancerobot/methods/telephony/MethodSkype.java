/*
 * Sets up the balance method for one region named Intl; the constructor copies the region, the
 * login link template and the balance regex into inherited fields, where the same index means the
 * same region.
 */
package com.norvevel.android.balancerobot.methods.telephony;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(name = "Skype",
    internet = true,
    sendSms = false,
    parseSms = true,
    parseSmsCustom = true,
    customQuery = false,
    mobileOperator = true,
    login = true,
    password = true,
    regions = "Intl",
    icon = R.drawable.skype_logo)
public final class MethodSkype extends MethodCustomRegions
{
    String[] mregions = MethodSkype.class.getAnnotation(MethodDescription.class).regions();
    String[] mlinks = {"https://login.skype.com/intl/en/account/login-form username=<%LOGIN%> password=<%PASSWORD%>"};
    /**
     * [.,] accepts a dot or a comma before the fraction, so balanceAmount 3,50 captures 3,50; with
     * a dot-only class the match would stop at 3.
     */
    Pattern[] mpatterns = {Pattern.compile("(?is)balanceAmount.*?(-?\\d[\\d\\s]*[.,]?\\d*)")};

    public MethodSkype(Widget widget)
    {
        super(widget);
        regions = mregions;
        links = mlinks;
        patterns = mpatterns;
    }
}
