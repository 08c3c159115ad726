/*
 * Sets up the КОМСТАР WiMAX balance lookup by handing one link and one matching pattern to
 * MethodCustomRegions through its inherited regions, links and patterns arrays.
 */
package com.norvevel.android.balancerobot.methods.internet;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(customQuery = false, icon = R.drawable.comstarwimax_logo, internet = true, login = true, mobileOperator = false, name = "КОМСТАР – WiMAX", parseSms = true, parseSmsCustom = true, password = true, regions = "", sendSms = false)
public final class MethodComstarWiMAX extends MethodCustomRegions {

    final String[] mregions = MethodComstarWiMAX.class.getAnnotation(MethodDescription.class).regions();
    /**
     * One string holding two URLs separated by a newline. The second is followed by form fields
     * that use <%LOGIN%> and <%PASSWORD%> placeholders for the credentials.
     */
    String[] mlinks =
            {
                    "http://83.136.24.17/wimax_portal_user/index.jsp\nhttp://83.136.24.17/wimax_portal_user/j_security_check j_username=<%LOGIN%> j_password=<%PASSWORD%>"
            };
    /**
     * (?is) lets .*? cross line breaks and ignore case. The lazy match takes the first number
     * after Остаток средств, allowing space-grouped thousands and a comma decimal, so Остаток
     * средств: 1 234,56 yields 1 234,56.
     */
    Pattern[] mpatterns =
            {
                    Pattern.compile("(?is)Остаток средств.*?(-?\\d[\\d\\s]*,?\\d*)")
            };

    public MethodComstarWiMAX(Widget widget) {
        super(widget);

        // This runs after super(widget), because the m fields get their values only once the super
        // constructor returns.
        regions = mregions;
        links = mlinks;
        patterns = mpatterns;
    }

}
