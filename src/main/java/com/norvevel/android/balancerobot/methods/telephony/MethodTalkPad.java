/*
 * Sets up a single-region balance method: the constructor copies a region list, a login link
 * template and a regex for the balance after a Cyrillic label into inherited fields.
 */
package com.norvevel.android.balancerobot.methods.telephony;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(name = "TalkPad",
    internet = true,
    sendSms = false,
    parseSms = true,
    parseSmsCustom = true,
    customQuery = false,
    mobileOperator = false,
    login = true,
    password = true, 
    regions = "", icon = R.drawable.talkpad_logo)
public final class MethodTalkPad extends MethodCustomRegions
{
    final String[] mregions = MethodTalkPad.class.getAnnotation(MethodDescription.class).regions();
    String[] mlinks = {"https://talkpad.ru/auth_user/ username=<%LOGIN%> password=<%PASSWORD%>"};
    Pattern[] mpatterns = {Pattern.compile("(?is)Баланс:.*?(-?\\d[\\d\\s]*[.]?\\d*)")};

    public MethodTalkPad(Widget widget)
    {
        super(widget);
        // These inherited fields are set after super(widget) because the m-prefixed initializers
        // have not run while the base constructor executes.
        regions = mregions;
        links = mlinks;
        patterns = mpatterns;
    }
}
