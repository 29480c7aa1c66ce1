/*
 * Counts one-day steps from the start instant until it reaches or passes the end, so a partial day
 * counts as a whole one.
 */
package app.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static int daysBetween(Date aStDate, Date aEndDate) {
		
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();

		start.setTime(aStDate);
		end.setTime(aEndDate);

		int sum = 0;
		// Start at 10:00 and end two days later at 09:00 gives 2; an end at or before the start
		// gives 0.
		while(start.before(end)){
		    sum++;
		    start.add(Calendar.DAY_OF_MONTH,1);
		 }
		return sum;
		
	}

}
