/*
 * Configures a single-region balance source for a mobile operator. The constructor passes one
 * login link with LOGIN and PASSWORD placeholders, and one balance pattern, to the inherited
 * regions, links and patterns fields, where they are matched by index.
 */
package com.norvevel.android.balancerobot.methods.mobile;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(name = MethodKievstar.NAME, regions = "Мій Київстар", internet = true, customQuery = false,
        parseSms = true, parseSmsCustom = true, password = true, login = true,
        mobileOperator = true, icon = R.drawable.kievstar_logo, sendSms = false)
public final class MethodKievstar extends MethodCustomRegions {
    final static String NAME = "Київстар";
    final String[] mregions = this.getClass().getAnnotation(MethodDescription.class).regions();
    String[] mlinks = {"https://my.kyivstar.ua/tbmb/login/perform.do?user=<%LOGIN%>&password=<%PASSWORD%>"};
    /**
     * Captures a signed number in bold inside a cell; for example, "<td><b>-3.5</b>" gives "-3.5".
     */
    Pattern[] mpatterns = {Pattern.compile("<td><b>(-?\\d+[.,]?\\d*)</b>")};
    
    public MethodKievstar(Widget widget){
		super(widget);
		regions = mregions;
		links = mlinks;
		patterns = mpatterns;
	}
}
