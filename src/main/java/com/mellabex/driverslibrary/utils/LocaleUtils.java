/*
 * Returns the JVM's default locale as the app locale.
 */
package com.mellabex.driverslibrary.utils;

import java.util.Locale;

public class LocaleUtils {
	
	public static Locale getAppLocale(){
		return Locale.getDefault();
	}
}
