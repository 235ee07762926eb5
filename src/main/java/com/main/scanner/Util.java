package com.main.scanner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Util {

	/**
	 * This formatter is shared across calls and SimpleDateFormat is not thread-safe, so call
	 * getNumberOfDays from one thread at a time.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	public static String correctTime(int time){
		// Pads to two digits, for example 7 becomes "07". Values of 10 and above, and negatives,
		// are returned unchanged.
		return time<10 ? "0" + time : time + "";
	}
    public static String getCurrentDateAndTime(){
	SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	// Get the date today using Calendar object.
	Date today = Calendar.getInstance().getTime();
	// Using DateFormat format method we can create a string
	// representation of a date with the defined format.
	return sdf.format(today);

	
}
        
        public static long getNumberOfDays(String fecha){
            long diff = 0;
        try {

            Date today = Calendar.getInstance().getTime();
            Date oldDate = sdf.parse(fecha);
            // Counts whole days since midnight of the given date, truncated; for example, 36 hours
            // gives 1. Unparseable input returns 0.
            diff = (today.getTime() - oldDate.getTime())/1000;

           diff = diff/86400; //number of days

        }catch (ParseException e){
            e.printStackTrace();
        }

    return diff;
}

	public static String removeLeadingZeroes(String str) {
		// Keeps one zero when the string is all zeros: "000" becomes "0", and "0042" becomes "42".
		return str.replaceFirst("^0+(?!$)", "");
	}
}
