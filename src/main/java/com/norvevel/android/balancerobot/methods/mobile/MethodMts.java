/*
 * Sets up balance checking for one mobile operator with fourteen regions, using three parallel
 * arrays. The regions come from the class's own annotation, each link entry holds a login request,
 * and each pattern pulls the balance figure from the returned page. The constructor stores all
 * three arrays in inherited fields, so an index chosen in one array selects the matching entry in
 * the other two. The annotation's description, registration-text and registration-site arrays also
 * have fourteen entries in the same order.
 */
package com.norvevel.android.balancerobot.methods.mobile;

import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;
import com.norvevel.android.balancerobot.methods.MethodCustomRegions;

import java.util.regex.Pattern;

/**
 * Every array in this annotation is ordered the same way as mlinks and mpatterns. Adding or
 * reordering a region means editing all six arrays at the same position, or regions will pair with
 * the wrong URL and pattern. The two Belarus entries differ only in the number prefix. The last
 * two Moscow entries share a login URL and are told apart only by their patterns.
 */
@MethodDescription(
    name = "МТС",
	loginName = "Номер телефона, например, 9161234567",
	customQuery = false,
	internet = true,
	sendSms = false,
	parseSms = true,
	parseSmsCustom = true,
	login = true,
	password = true, mobileOperator = true, 
	regions = {"Москва", "Дальний Восток", "Поволжье СЗ", "Поволжье-ЮВ", "Сибирь", "Урал", "Центр", "Северо-запад", "ЮГ", "Иркутск", "Беларусь 29", "Беларусь 33", "Москва(корпорация)", "Москва(интернет-пакет)" },
	regionsDescr = { "http://mts.ru", "http://primorye.mts.ru", "http://nnov.mts.ru", "http://samara.mts.ru", "http://sib.mts.ru", "http://ural.mts.ru", "http://rekom.ru", "http://nw.mts.ru", "http://ug.mts.ru", "http://irkutsk.mts.ru", "http://mts.by для номеров, начинающихся с 29", "http://mts.by для номеров, начинающихся с 33", "http://mts.ru Для корпораций \"израсходовано за период\"", "http://mts.ru Остаток трафика по пакету Интернет"},
	icon = R.drawable.mts_logo,
	regionsRegister = 
	{
			"Подключите услугу «Интернет-Помощник» со своего мобильного телефона одним из следующих способов:— наберите *111*23# Кнопка подтверждения вызова и следуйте подсказкам системы;—позвоните по номеру 1118 (при нахождении в домашней сети) и следуйте инструкции автоинформатора. ",
			"Подключите услугу «Интернет-Помощник» со своего мобильного телефона одним из следующих способов:— наберите *111*23# Кнопка подтверждения вызова и следуйте подсказкам системы;—позвоните по номеру 111 (при нахождении в домашней сети) и следуйте инструкции автоинформатора. ",
			"Подключите услугу «Интернет-Помощник» со своего мобильного телефона одним из следующих способов:— наберите *111*23# Кнопка подтверждения вызова и следуйте подсказкам системы;—позвоните по номеру 111 (при нахождении в домашней сети) и следуйте инструкции автоинформатора. ",
			"Подключите услугу «Интернет-Помощник» со своего мобильного телефона одним из следующих способов:— наберите *111*23# Кнопка подтверждения вызова и следуйте подсказкам системы;—позвоните по номеру 111 (при нахождении в домашней сети) и следуйте инструкции автоинформатора. ",
			"Подключите услугу «Интернет-Помощник» со своего мобильного телефона одним из следующих способов:— наберите *111*23# Кнопка подтверждения вызова и следуйте подсказкам системы;—позвоните по номеру 111 (при нахождении в домашней сети) и следуйте инструкции автоинформатора. ",
			"Подключите услугу «Интернет-Помощник» со своего мобильного телефона одним из следующих способов:— наберите *111*23# Кнопка подтверждения вызова и следуйте подсказкам системы;—позвоните по номеру 111 8 (при нахождении в домашней сети) и следуйте инструкции автоинформатора. ",
			"Подключите услугу «Интернет-Помощник»", 
			"Подключите услугу «Интернет-Помощник» со своего мобильного телефона одним из следующих способов: — наберите *111*23#  и следуйте подсказкам системы; —позвоните по номеру 111 (при нахождении в домашней сети) и следуйте инструкции автоинформатора.",
			"Подключите услугу «Интернет-Помощник» со своего мобильного телефона одним из следующих способов: — наберите *111*23#  и следуйте подсказкам системы; —позвоните по номеру 111 (при нахождении в домашней сети) и следуйте инструкции автоинформатора.",
			"Подключите услугу «Интернет-Помощник» со своего мобильного телефона одним из следующих способов: — наберите *111*23#  и следуйте подсказкам системы; —позвоните по номеру 111 (при нахождении в домашней сети) и следуйте инструкции автоинформатора",
			"Подключите «Интернет-Помощника» (бесплатно)\tПозвонив по номеру 08702446 (обязательно дослушайте инструкцию электронного администратора до конца, чтобы подтвердить подключение услуги нажатием клавиши). Установить пароль\tПозвонив по номеру 087021 с Вашего мобильного телефона (обязательно дослушайте инструкцию электронного администратора до конца, чтобы сохранить введенный Вами пароль нажатием клавиши).",
			"Подключите «Интернет-Помощника» (бесплатно)\tПозвонив по номеру 08702446 (обязательно дослушайте инструкцию электронного администратора до конца, чтобы подтвердить подключение услуги нажатием клавиши). Установить пароль\tПозвонив по номеру 087021 с Вашего мобильного телефона (обязательно дослушайте инструкцию электронного администратора до конца, чтобы сохранить введенный Вами пароль нажатием клавиши).",
			"Подключите услугу «Интернет-Помощник» со своего мобильного телефона одним из следующих способов:— наберите *111*23# Кнопка подтверждения вызова и следуйте подсказкам системы;—позвоните по номеру 1118 (при нахождении в домашней сети) и следуйте инструкции автоинформатора. ",
			"Подключите услугу «Интернет-Помощник»"
	},
	regionsRegisterSite = 
	{
			"https://ihelper.mts.ru/SELFCARE",
			"https://issa.primorye.mts.ru/SELFCARE",
			"https://ihelper.nnov.mts.ru/SELFCARE",
			"https://issa.samara.mts.ru",
			"https://issa.sib.mts.ru/SELFCARE",
			"https://ihelper.ural.mts.ru/SELFCARE",
			"https://issa.rekom.ru/customerselfcare/logon.aspx",
			"https://ihelper.nw.mts.ru/SELFCARE",
			"https://ihelper.ug.mts.ru/SELFCARE",
			"https://issa.irkutsk.mts.ru/SELFCARE",
			"https://ihelper.mts.by/login.aspx",
			"https://ihelper.mts.by/login.aspx",
			"https://ihelper.mts.ru/SELFCARE",
			"https://ihelper.mts.ru/SELFCARE"
	}
	)

public final class MethodMts extends MethodCustomRegions {
	// The region list is read back from the annotation so it is not written out twice. This needs
	// MethodDescription to be kept at runtime. Otherwise getAnnotation returns null and building
	// any instance throws a NullPointerException.
	final String[] mregions = MethodMts.class.getAnnotation(MethodDescription.class).regions();

	// Each entry is a URL followed by space-separated name=value pairs, with <%LOGIN%> and
	// <%PASSWORD%> placeholders where the credentials go. The two Belarus entries post ASP.NET
	// form fields, then add a newline and a second URL for the account-status page. The Irkutsk
	// returnLink is percent-encoded while the others are not.
	String[] mlinks = {
    		"https://ihelper.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://ihelper.mts.ru/SELFCAREPDA/Home.mvc username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://issa.primorye.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://issa.primorye.mts.ru/SELFCAREPDA/Home.mvc username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://ihelper.nnov.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://ihelper.nnov.mts.ru/SELFCAREPDA/Home.mvc username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://issa.samara.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://issa.samara.mts.ru/SELFCAREPDA/Home.mvc username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://issa.sib.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://issa.sib.mts.ru/SELFCAREPDA/Home.mvc username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://ihelper.ural.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://ihelper.ural.mts.ru/SELFCAREPDA/Home.mvc username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://issa.rekom.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://issa.rekom.ru/SELFCAREPDA/Home.mvc username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://ihelper.nw.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://ihelper.nw.mts.ru/SELFCAREPDA/Home.mvc username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://ihelper.ug.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://ihelper.ug.mts.ru/SELFCAREPDA/Home.mvc username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://issa.irkutsk.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https%3A%2F%2Fissa.irkutsk.mts.ru%2FSELFCAREPDA%2FHome.mvc username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://ihelper.mts.by/login.aspx __EVENTTARGET=loginLinkButton DropDownList1=29 phoneNumberEdit=<%LOGIN%> passwordEdit=<%PASSWORD%>\nhttps://ihelper.mts.by/account-status.aspx",
            "https://ihelper.mts.by/login.aspx __EVENTTARGET=loginLinkButton DropDownList1=33 phoneNumberEdit=<%LOGIN%> passwordEdit=<%PASSWORD%>\nhttps://ihelper.mts.by/account-status.aspx",
		    "https://ihelper.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://ihelper.mts.ru/SELFCAREPDA/Account.mvc/Status username=<%LOGIN%> password=<%PASSWORD%>",
		    "https://ihelper.mts.ru/SELFCAREPDA/Security.mvc/LogOn?returnLink=https://ihelper.mts.ru/SELFCAREPDA/Account.mvc/Status username=<%LOGIN%> password=<%PASSWORD%>"
    };	
	
	// Shared by the first ten regions. The capture takes an optional minus sign, digits, an
	// optional dot or comma, and more digits. For example, "<br/>Баланс:
	// <strong><strong>-12,50</strong> руб.</strong>" yields "-12,50". The nested strong tags and
	// the literal spacing must match the page exactly.
	Pattern mpattern = Pattern.compile("<br/>Баланс: <strong><strong>(-?\\d+[.,]?\\d*)</strong> руб.</strong>");
	// Index 10 and index 11 use the same table-row pattern, since both Belarus pages show the
	// balance the same way. The corporate pattern has no DOTALL flag, so "Израсходовано" and its
	// strong-wrapped number must be on one line. The lazy .*? means it takes the first number
	// found after that label. The traffic pattern uses (?is) so it can match across lines and
	// ignore case. Its [\d\s]* lets it capture grouped digits: "Остаток пакета: 1 024 Мб" gives "1
	// 024 ", trailing space included.
	Pattern[] mpatterns = { mpattern, mpattern, mpattern, mpattern, mpattern, mpattern, mpattern, mpattern, mpattern, mpattern,
			Pattern.compile("<tr>\\s*<td>\\s*Актуальный баланс: \\s*</td>\\s*<td>\\s*(-?\\d+[.,]?\\d*)\\s*руб\\.\\s*</td>\\s*</tr>"),
			Pattern.compile("<tr>\\s*<td>\\s*Актуальный баланс: \\s*</td>\\s*<td>\\s*(-?\\d+[.,]?\\d*)\\s*руб\\.\\s*</td>\\s*</tr>"),
			Pattern.compile("Израсходовано.*?<strong>(-?\\d+[.,]?\\d*)</strong>"),
			Pattern.compile("(?is)Остаток пакета.*?(-?\\d[\\d\\s]*[.,]?\\d*)") };
	
	public MethodMts(Widget inWidget) {
		// Java runs the field initializers above only after this call returns. So the parent
		// constructor cannot see mregions, mlinks or mpatterns.
		super(inWidget);
		// The assignments below replace whatever values the parent constructor left in these
		// inherited fields.
		regions = mregions;
		links = mlinks;
		// After this line, regions, links and patterns all have fourteen entries. This is needed
		// so that one region index is valid in all three arrays.
		patterns = mpatterns;
	}
}
