/*
 * Sets up the Akado balance lookup by filling the inherited regions, links and patterns arrays
 * with one entry each, so index 0 of all three belongs together. Fetching the page and matching it
 * is left to MethodCustomRegions.
 */
package com.norvevel.android.balancerobot.methods.internet;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

/**
 * Метод получения баланса Акадо
 */
@MethodDescription(customQuery = false, icon = R.drawable.akado_logo, internet = true, login = true, loginName = "№ договора", mobileOperator = false, name = "Акадо", parseSms = false, parseSmsCustom = false, password = true, regions = "Акадо", sendSms = false)
public final class MethodAkado extends MethodCustomRegions {

    /**
     * Read from the annotation above, so this holds the single region name. Its position must line
     * up with the entries in mlinks and mpatterns.
     */
    String[] mregions = MethodAkado.class.getAnnotation(MethodDescription.class).regions();
    String[] mlinks =
            {
                    "@https://office.akado.ru\nhttps://office.akado.ru/pls/apex/wwv_flow.accept p_t01=<%LOGIN%> p_t02=<%PASSWORD%>"
            };
    /**
     * Without DOTALL and with a greedy .*, this takes the last number between > and < on the line
     * holding Остаток. For example, >Остаток</td><td>-12.50< yields -12.50. Comma decimals do not
     * match.
     */
    Pattern[] mpatterns =
            {
                    Pattern.compile(">Остаток.*>(-?\\d+\\.?\\d*)<")
            };

    public MethodAkado(Widget widget) {
        super(widget);

        // The m fields are still null while the super constructor runs, so they can only be copied
        // into the inherited arrays here.
        regions = mregions;
        links = mlinks;
        patterns = mpatterns;
    }

}
