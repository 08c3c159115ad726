/*
 * Sets up the Onlime balance lookup with a single form-login link and one balance pattern, both
 * passed to MethodCustomRegions through the inherited arrays.
 */
package com.norvevel.android.balancerobot.methods.internet;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(customQuery = false, icon = R.drawable.onlime_logo, internet = true, login = true, mobileOperator = false, name = "Onlime", parseSms = false, parseSmsCustom = false, password = true, regions = "Onlime", sendSms = false)
public final class MethodOnlime extends MethodCustomRegions {

    String[] mregions = MethodOnlime.class.getAnnotation(MethodDescription.class).regions();
    /**
     * One URL followed by form fields whose values use the <%LOGIN%> and <%PASSWORD%>
     * placeholders.
     */
    String[] mlinks =
            {
                    "https://my.onlime.ru/session/login login_credentials[login]=<%LOGIN%> login_credentials[password]=<%PASSWORD%>"
            };
    /**
     * Captures a dot-decimal number wrapped in big tags right after Баланс:, so Баланс:
     * <big>350.75</big> yields 350.75. A comma decimal would not match.
     */
    Pattern[] mpatterns =
            {
                    Pattern.compile("Баланс:\\s*<big>(-?\\d+\\.?\\d*)</big>")
            };

    public MethodOnlime(Widget widget) {
        super(widget);

        regions = mregions;
        links = mlinks;
        patterns = mpatterns;
    }

}
