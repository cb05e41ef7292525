// Stand-in for org.paintss.util.SystemUtil (a helper library): formats elapsed milliseconds in UTC.
package org.paintss.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SystemUtil {

	public static String convertDate(long millis, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}
