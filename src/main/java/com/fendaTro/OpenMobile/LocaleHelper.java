/*
 * Forces the app onto the US locale when the system language is Persian or Arabic. The first
 * adjustLocale call captures the system default into static state. Each later call then sets the
 * JVM default locale and updates the context's resource configuration if the override is on.
 */
package com.fendaTro.OpenMobile;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper
{
	/**
	 * Stays false, so adjustLocale changes nothing, until a call with firstTime true captures the
	 * locale.
	 */
	private static boolean usLocaleOverride;
	private static Locale appLocale;

	
	private static void captureSystemLocale()	{
		Locale loc = Locale.getDefault();
		String lang = loc.getLanguage();
		appLocale = loc;
		usLocaleOverride = isRtlLanguage(lang);
		if (usLocaleOverride) {  // temporarily revert to US
			appLocale = Locale.US;
		}
	}
	
	
// leave this public
	public static void adjustLocale(boolean firstTime, Context context)
	{
		if (firstTime) {
			captureSystemLocale();	
		}
		if (usLocaleOverride) {  
			Resources res = context.getResources();
			Locale.setDefault(appLocale);
			Configuration conf = new Configuration();
			conf.locale = appLocale;
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
	}
	
	private static boolean isRtlLanguage(String lang) {
		boolean r2l = false;
		String[]rtlLangCodes = { "fa", "ar" };
		
		// returns int c = s1.compareTo(s2) 
//		 s1 < s2: c < 0, s1 == s2: c == 0, s1 > s2: c > 0)
		for (int i=0; i<rtlLangCodes.length; ++i) {
			// compareTo returns 0 only on an exact match of the language code.
			if (rtlLangCodes[i].compareTo(lang) == 0) {
				r2l = true;
				break;
			}
		}
		return r2l;
	}
}
