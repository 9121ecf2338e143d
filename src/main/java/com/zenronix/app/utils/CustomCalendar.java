/*
 * A GregorianCalendar whose toString prints the month, the day and a short Chinese weekday.
 */
package com.zenronix.app.utils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A calendar that the day wheel of the time picker shows by its toString: the day and its
 * weekday, e.g. "07月05日 周日".
 */
public class CustomCalendar extends GregorianCalendar {

	private static final long serialVersionUID = -6476358493435102907L;

	@Override
	public String toString() {
		// Locale.CHINA supplies the weekday as 周日 and so on. A new formatter is made on every
		// call, so no formatter is shared between calls.
		return new SimpleDateFormat("MM月dd日 EEE", Locale.CHINA).format(getTime());
	}

}
