/*
 * Runtime-retained class annotation on balance method classes. Method reads it by reflection for
 * the display name, the icon and lookup by name; the other elements describe regions, descriptive
 * text and which features the method uses, such as internet, SMS, login and password.
 */
package com.norvevel.android.balancerobot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MethodDescription {
	String name();

	String[] regions();

	String[] regionsDescr() default {};

	String[] regionsRegisterSite() default {};

	String[] regionsRegister() default {};

	String descr() default "";

	int descrId() default 0;

	int icon();

	boolean internet();

	boolean mobileOperator();

	boolean sendSms();

	boolean parseSms();

	boolean parseSmsCustom();

	boolean customQuery();

	boolean login();

	boolean password();

	String loginName() default "";
}
