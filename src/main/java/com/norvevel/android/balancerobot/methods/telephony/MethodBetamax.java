/*
 * Sets up the two-region balance method: index i of the region, link and pattern arrays describes
 * one region, and the constructor copies these arrays into inherited fields.
 */
package com.norvevel.android.balancerobot.methods.telephony;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(name = "Betamax",
internet = true, 
sendSms = false,
parseSms = true,
parseSmsCustom = true,
customQuery = false,
mobileOperator = true, 
login = true,
password = true,
loginName = "Username",
icon = R.drawable.betamax_logo,
regions = {"VoipCheap", "VoipStunt"},
regionsDescr = {"http://voipcheap.com","http://voipstunt.com"},
regionsRegisterSite = {"https://voipcheap.com/","https://voipstunt.com/"})
public final class MethodBetamax extends MethodCustomRegions
{			     	
	String[] mregions = MethodBetamax.class.getAnnotation(MethodDescription.class).regions();
    String[] mlinks = {"https://www.voipcheap.com/myaccount/index.php username=<%LOGIN%> password=<%PASSWORD%>", "https://www.voipstunt.com/myaccount/index.php username=<%LOGIN%> password=<%PASSWORD%>"};
    // Lazily skips past balanceid to the first number, keeping a minus sign and whitespace-split
    // digits, so balanceid: -12 345.5 captures -12 345.5.
    Pattern[] mpatterns = {Pattern.compile("(?is)balanceid.*?(-?\\d[\\d\\s]*[.]?\\d*)"),Pattern.compile("(?is)balanceid.*?(-?\\d[\\d\\s]*[.]?\\d*)")};
	
	public MethodBetamax(Widget widget)
	{
		super(widget);
		// Field initializers run only after super(widget) returns, so the arrays are assigned here
		// rather than passed to the base constructor.
		regions = mregions;
		links = mlinks;
		patterns = mpatterns;
	}
}
