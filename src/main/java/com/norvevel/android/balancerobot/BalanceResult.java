/*
 * Pairs a decimal balance with the moment it applies to; the one-argument constructors stamp the
 * current time, and the String ones parse the text with BigDecimal.
 */
package com.norvevel.android.balancerobot;

import java.math.BigDecimal;
import java.util.Date;

public class BalanceResult {
	public BigDecimal balance;
	public Date date;

	public BalanceResult(BigDecimal abalance, Date adate) {
		balance = abalance;
		date = adate;
	}
	public BalanceResult(BigDecimal abalance) {
		balance = abalance;
		date = new Date();
	}
	public BalanceResult(String abalance, Date adate) {
		balance = new BigDecimal(abalance);
		date = adate;
	}
	public BalanceResult(String abalance) {
		balance = new BigDecimal(abalance);
		date = new Date();
	}
}
