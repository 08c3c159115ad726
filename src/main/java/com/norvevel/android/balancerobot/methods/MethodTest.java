/*
 * Simulates a balance query: after a one-second pause it reports the error "Query" about half the
 * time and otherwise a random balance between -50 and 50 with two decimals.
 */
package com.norvevel.android.balancerobot.methods;

import com.norvevel.android.balancerobot.BalanceResult;
import com.norvevel.android.balancerobot.Method;
import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;

@MethodDescription(
    name = "Тест",
    icon = R.drawable.app_icon,
    descrId = R.string.test_descr,
    internet = true,
    mobileOperator = false,
    regions = "",
    login = false,
    password = false,
    sendSms = false,
    parseSms = false,
    customQuery = false,
    parseSmsCustom = false
)
public final class MethodTest extends Method {

	public MethodTest(Widget widget) {
		super(widget);
	}

	@Override
	public void queryNormal() throws Exception {
		Thread.sleep(1000);
		double r = Math.random(); 
		if (r > 0.5) {
			setError("Query");
		} else {
    		double v = (Math.random()-0.5)*100;
    		int rub = (int)v;
			// kop takes two digits of the fraction and the sign comes from v itself: v = -12.345
			// gives rub -12, kop 34 and "-12.34", and v = -0.3 gives "-0.30" although rub is 0.
			int kop = (int)(Math.abs(v-rub)*100);
    		String value = (v < 0 ? "-" : "") + Math.abs(rub) + "." + (kop < 10 ? "0" : "") + kop;

            setResult(new BalanceResult(value));
		}
	}
}
