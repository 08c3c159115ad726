/*
 * Configures a balance source for a single unnamed region that needs a specially encoded password.
 * getHttp puts the output of Code.Code, computed from the password and a fixed hex sequence, into
 * the PASS placeholder of the only link. It puts that same sequence into the SEQ placeholder, then
 * hands the link to MethodCustom.getHttpCustom. parseHttp ignores the region and applies the
 * single tenge-balance pattern through MethodCustom.parseCustom.
 */
package com.norvevel.android.balancerobot.methods.mobile;

import com.norvevel.android.balancerobot.BalanceResult;
import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustom;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

import meltetra.crypto.Code;
import meltetra.crypto.Utl;

@MethodDescription(name = MethodMeltetra.NAME, regions = "", internet = true, customQuery = false, parseSms = true,
        parseSmsCustom = true, password = true, login = true, loginName = "Тел. номер, например, 77011234567",
        mobileOperator = true, icon = R.drawable.meltetra_logo, sendSms = false)
public final class MethodMeltetra extends MethodCustomRegions {
    final static String NAME = "MelteTra";
    /**
     * The annotation gives regions = "", so this is a one-element array holding an empty string.
     */
    final String[] mregions = this.getClass().getAnnotation(MethodDescription.class).regions();
    String[] mlinks = {"http://www.meltetra.kz:8080/websms/checkern.jsp?msisdn=<%LOGIN%>&pass=" +
            "<%PASS%>&par=<%SEQ%>&site=kcell&lang=ru&serv=bal"};
    Pattern[] mpatterns = {Pattern.compile("Ваш баланс равен (-?\\d+[.,]?\\d*) тенге")};
    
    public MethodMeltetra(Widget widget){
		super(widget);
		regions = mregions;
		links = mlinks;
		patterns = mpatterns;
	}
	
	@Override
	public String getHttp(String login, String password, String region) throws Exception {
		String link = links[0];
		String seq = "3d5921eedf5b741825f6c684bb767dcdd4c409af8427a264";
		// Пароль кодируется фиксированной последовательностью, которая также передаётся в запросе
		String pass = Code.Code(password.toCharArray(), Utl.ParseHexToChar(seq));
		// Both placeholders are filled here, and <%LOGIN%> is left in the link. getHttpCustom
		// receives the login and an empty password, because the encoded password is already in the
		// link.
		return MethodCustom.getHttpCustom(link.replace("<%PASS%>", pass).replace("<%SEQ%>", seq), login, "");
	}

	@Override
	public BalanceResult parseHttp(String httpresponse, String region)
			throws Exception {
		// The region argument is not used; every call applies the same pattern.
		Pattern pattern = mpatterns[0];
		return MethodCustom.parseCustom(pattern, httpresponse);
	}
    
}
