/*
 * Reads the card balance from incoming SMS only: query does nothing, so no network request is ever
 * made. parseSms accepts messages from sender 900 and matches the card ending stored as the login.
 */
package com.norvevel.android.balancerobot.methods.payment;

import com.norvevel.android.balancerobot.BalanceResult;
import com.norvevel.android.balancerobot.Method;
import com.norvevel.android.balancerobot.MethodDescription;
import com.norvevel.android.balancerobot.R;
import com.norvevel.android.balancerobot.Widget;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@MethodDescription(
		name = "Сбербанк(мобильный банк)",
		customQuery = false,
		icon = R.drawable.sberbank_logo,
		internet = false,
		login = true,
		loginName = "Номер карты",
		password = false,
		regions = "",
		mobileOperator = false,
		parseSms = true,
		parseSmsCustom = false,
		sendSms = false,
		regionsRegister = "У Вас должна быть подключена услуга " +
			"\"Мобильный банк\". \n" +
			"Укажите последние 5 цифр номера карты или оставьте пустым.\n" +
			"Обрабатываются сообщения, поступающие с номера 900",
		descr = "Обработка SMS по услуге Мобильный Банк.",
		regionsRegisterSite = "http://www.sbrf.ru/moscow/ru/person/services/e_sberbank/mobile_bank/"
		)
public final class MethodSberbankMobile extends Method {

	public MethodSberbankMobile(Widget widget) {
		super(widget);
	}

	/**
	 * Left empty; all balances come through parseSms.
	 */
	@Override
	public void query() {

	}

	@Override
	public BalanceResult parseSms(String from,
			String text) {
		//читаем строку из настроек
		final String login = getSharedPreferences().getString("login", "");

		// With login "12345", "VISA12345 ... Dostupno:1500.25RUR" gives "1500.25"; an empty login
		// lets "VISA" match any card.
		Pattern pattern = Pattern.compile("VISA" + login + ".+Dostupno:(-?\\d+\\.?\\d*)RUR");

		// Messages from any other sender fall through to null.
		if(from.equalsIgnoreCase("900"))
		{
			Matcher matcher = pattern.matcher(text);
			if(matcher.find())
			{
				String balance = "";
				//если в маске один параметр, значит он содержит весь баланс
				if(matcher.groupCount() == 1)
				{
					balance = matcher.group(1);
				}
				//если в маске два параметра, значит в первом рубли, а во втором копейки,
				//и надо их через точку объединить
				else if(matcher.groupCount() >= 2)
				{
					balance = matcher.group(1) + "." + matcher.group(2);
				}

				// The date is the time of parsing, not the time the SMS was sent.
				return new BalanceResult(balance, new Date());
			}
		}
		return null;
	}
}
