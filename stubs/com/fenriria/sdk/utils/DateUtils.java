// Stand-in for the host engine that loads the SMON plug-in; not the engine itself.
package com.fenriria.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String getToday(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
