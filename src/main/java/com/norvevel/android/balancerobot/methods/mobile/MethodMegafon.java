/*
 * Configures a mobile operator with eight regional balance sources. The annotation lists the
 * regions together with a description, a registration instruction and a registration site for each
 * one, all in the same order. The regions, links and patterns arrays follow that order index by
 * index. The constructor installs them into the fields inherited from MethodCustomRegions, so all
 * three arrays must keep eight entries in matching order.
 */
package com.norvevel.android.balancerobot.methods.mobile;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

@MethodDescription(name = MethodMegafon.NAME,
		           regions = {"Москва",      "Центр", "Поволжье",   "Урал", "Сибирь",
		                      "Кавказ", "Волга", "Северо-Запад" },
				   regionsDescr = {"http://megafonmoscow.ru Робот", "http://megafoncenter.ru Робот", "http://megafonvolga.ru Робот",
		                           "http://megafonural.ru Робот", "http://megafonsib.ru Робот", "http://megafonkavkaz.ru Робот",
		                           "http://megafonvolga.ru Сервис-Гид", "http://megafonnw.ru Сервис-Гид"},
		           regionsRegister = {"Позвоните по номеру 0505, выберите пункт меню 8 и установите новый пароль. Далее необходимо зайти в Систему самообслуживания(Сервис-Гид), перейти в \"Безопасность\" и разрешить доступ для автоматизированных систем.",
		        		   			  "Зарегистрируйтесь в системе Сервис-Гид с помощью восстановления пароля по SMS, Либо Вам следует обратиться в Контактный центр по телефонам:0500 (с мобильного при нахождении на территории Брянской, Владимирской, Калужской, Курской, Нижегородской, Орловской, Рязанской, Тульской областей) . Далее необходимо зайти в Систему самообслуживания(Сервис-Гид), перейти в пункт \"Безопасность\" и разрешать доступ для автоматизированных систем.",
		        		   			  "Зарегистрируйтесь в системе Сервис-Гид и разрешите доступ для автоматизированных систем.",
		        		   			  "Зарегистрируйтесь в системе Сервис-Гид и разрешите доступ для автоматизированных систем.",
		        		   			  "Зарегистрируйтесь в системе Сервис-Гид и разрешите доступ для автоматизированных систем.",
		        		   			  "Зарегистрируйтесь в системе Сервис-Гид и разрешите доступ для автоматизированных систем.",
		        		   			  "Зарегистрируйтесь в системе Сервис-Гид и получите пароль.",
		        		   			  "Зарегистрируйтесь в системе Сервис-Гид и получите пароль." },
                   regionsRegisterSite = {
                		                 "https://www.serviceguide.megafonmoscow.ru",
                		                 "https://serviceguide.megafoncenter.ru",
                		                 "https://serviceguide.megafonvolga.ru",
                		                 "https://www.sg.megafonural.ru",
                		                 "https://sg.megafonsib.ru",
                		                 "https://serviceguide.megafonkavkaz.ru",
                		                 "https://serviceguide.megafonvolga.ru",
                		                 "https://serviceguide.megafonnw.ru" },
		sendSms = false,
		parseSms = true,
		parseSmsCustom = true,
		password = true,
		login = true,
		loginName = "Номер телефона, например, 9261234567",
		mobileOperator = true,
		icon = R.drawable.megafon_logo,
		customQuery = false,
		internet = true
)
public final class MethodMegafon extends MethodCustomRegions {
	final static String NAME = "Мегафон";
	// Taken from the annotation, so index i here is the same region as index i in regionsDescr,
	// regionsRegister and regionsRegisterSite.
	String[] mregions = this.getClass().getAnnotation(MethodDescription.class).regions();
	// Entry i serves region i; each entry carries LOGIN and PASSWORD placeholders for the stored
	// credentials. The first six use query-string parameters, and the last two place their
	// parameters after a space.
	String[] mlinks = {
			 "https://www.serviceguide.megafonmoscow.ru/TRAY_INFO/TRAY_INFO?LOGIN=<%LOGIN%>&PASSWORD=<%PASSWORD%>",
			 "https://serviceguide.megafoncenter.ru/ROBOTS/SC_TRAY_INFO?X_Username=<%LOGIN%>&X_Password=<%PASSWORD%>",
			 "https://serviceguide.megafonvolga.ru/ROBOTS/SC_TRAY_INFO?X_Username=<%LOGIN%>&X_Password=<%PASSWORD%>",
			 "https://www.sg.megafonural.ru/ROBOTS/SC_TRAY_INFO?X_Username=<%LOGIN%>&X_Password=<%PASSWORD%>",
			 "https://sg.megafonsib.ru/ROBOTS/SC_TRAY_INFO?X_Username=<%LOGIN%>&X_Password=<%PASSWORD%>",
			 "https://serviceguide.megafonkavkaz.ru/ROBOTS/SC_TRAY_INFO?X_Username=<%LOGIN%>&X_Password=<%PASSWORD%>",
			 "https://serviceguide.megafonvolga.ru/SCWWW/ACCOUNT_INFO PREFIX= LOGIN=<%LOGIN%> PASSWORD=<%PASSWORD%>",
			 "https://serviceguide.megafonnw.ru/ifon/personal username=<%LOGIN%> pwd=<%PASSWORD%>"
	};
	// Shared by the first six regions; it accepts only a dot as the decimal mark, so
	// "<BALANCE>-15.30</BALANCE>" gives "-15.30", while "-15,30" gives only "-15".
	Pattern mpattern = Pattern.compile("<BALANCE>(-?\\d+\\.?\\d*)</BALANCE>");
	// The seventh pattern lets the lazy ".*?" skip as little text as possible after "balance", so
	// in "balance: -5,20" the match starts at the minus sign and captures "-5,20". The eighth
	// reads a table cell followed by "руб".
	Pattern[] mpatterns = { mpattern, 
			                mpattern,
							mpattern,
							mpattern,
							mpattern,
							mpattern,
			                Pattern.compile("balance.*?(-?\\d+[,.]?\\d*)"),
			                Pattern.compile("Состояние баланса</b></td><td>(-?\\d+\\.?\\d*)\\s*руб")
	};
	
	// The arrays are assigned after super returns, so the inherited fields hold this class's
	// values only once the constructor finishes.
	public MethodMegafon(Widget widget){
		super(widget);
		regions = mregions;
		links = mlinks;
		patterns = mpatterns;
	}
	
}
