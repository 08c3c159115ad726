package com.norvevel.android.balancerobot;

import static com.norvevel.android.balancerobot.TestWidgets.place;
import static com.norvevel.android.balancerobot.TestWidgets.shown;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the balance from an operator's web pages, per kind of request that the methods make. */
@RunWith(RobolectricTestRunner.class)
public class SiteMethodsTest {

	@Before
	public void setUp() {
		WidgetProvider.widgets.clear();
	}

	/** Runs the widget's method query as its query thread does, and returns the balance shown. */
	static String balance(String method, String region, String login, String password) throws Exception {
		Widget widget = place("method", method, "region", region, "login", login, "password", password);
		widget.mMethod.queryNormal();
		return shown(widget, R.id.view_balance);
	}

	@Test
	public void getCarryingFields() throws Exception {
		assertEquals("98.76", balance("Мегафон", "Урал", "9267654321", "p@ss-1"));
	}

	@Test
	public void formPageThenPosts() throws Exception {
		assertEquals("87.15", balance("Билайн", "Россия", "9031234567", "bee-pass"));
		// A space or "=" in the password stays in its value, and non-Latin letters go as UTF-8.
		assertEquals("61.05", balance("Билайн", "Россия", "9037654321", "bee pass=2"));
		assertEquals("70.00", balance("Билайн", "Россия", "9039876543", "пчела"));
	}

	@Test
	public void twoGroupPatternGivesRublesAndKopecks() throws Exception {
		assertEquals("543.21", balance("Новотелеком", "", "nt-user", "nt-pass"));
		assertEquals("-12.34", balance("Новотелеком", "", "nt-debtor", "nt-pass"));
	}

	@Test
	public void ownRequests() throws Exception {
		assertEquals("420.00", balance("Спидилайн", "Троицк", "sl-user", "sl-pass"));
		assertEquals("75.80", balance("Uкабинет", "", "u-user", "u-pass"));
		assertEquals("64.70", balance("ЕнисейТелеком", "Актуальный баланс", "9131234567", "etk-pass"));
		assertEquals("64.70", balance("ЕнисейТелеком", "Точный баланс", "9131234567", "etk-pass"));
	}

	@Test
	public void meltetraSendsCodedPassword() throws Exception {
		assertEquals("1250.75", balance("MelteTra", "", "77011234567", "mt-pass"));
	}
}
