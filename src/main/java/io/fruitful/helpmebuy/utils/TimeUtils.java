/*
 * Formats, parses and compares date-time strings with the SimpleDateFormat patterns held in the
 * constants below, and offers helpers for the current time. Each call builds its own formatter in
 * the default locale and time zone, so calls share no formatter state. Several methods substitute
 * the yyyy-MM-dd HH:mm:ss pattern when given an empty pattern. Several also swallow failures and
 * return an empty string, zero, null, the raw input or the current time instead.
 */
package io.fruitful.helpmebuy.utils;

import android.content.Context;
import android.util.Log;

import io.fruitful.helpmebuy.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * this class using for get time utility
 */
public class TimeUtils {
    // a common date format
    public static final String dd_MM_yyyy = "dd/MM/yyyy";
    public static final String HH_MM_A = "hh:mm a";
    public static final String dd_MM_yyyy_hh_mm_a = "dd MMM yyyy - hh:mm a";
    /**
     * ParserUtils uses this pattern for chat message times.
     */
    public static final String d_MMM_yyyy_HH_mm_aa = "d MMM yyyy - hh:mm aa";
    public static final String dd_MM_yyyy_HH_mm = "dd/MM/yyyy HH:mm";
    public static final String dd_MMM_yyyy = "dd MMM yyyy";
    public static final String yyyy_MM_dd_HH_mm_ss = "yyyy-MM-dd HH:mm:ss";
    public static final String E_MMM_dd_HH_mm_ss_Z_yyyy = "E MMM dd HH:mm:ss Z yyyy";

    public static String convertNowToFullDateString() {
        SimpleDateFormat dateformat = new SimpleDateFormat(yyyy_MM_dd_HH_mm_ss);
        return dateformat.format(new Date());
    }

    public static String convertNowToDateString(String format) {
        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        return dateformat.format(new Date());
    }

    public static String initDateString() {
        // Returns a fixed date string in the yyyy-MM-dd HH:mm:ss layout.
        return "1900-01-01 09:00:00";
    }

    public static int compareDate(String dateFormat, String dateA, String dateB) {
    	String aDateFormat = "";
    	// An empty pattern selects yyyy-MM-dd HH:mm:ss; a null pattern throws.
    	if(dateFormat.equalsIgnoreCase("")) {
    		aDateFormat = yyyy_MM_dd_HH_mm_ss;
    	} else {
    		aDateFormat = dateFormat;
    	}
        int result = 0;
        SimpleDateFormat inputFormat = new SimpleDateFormat(aDateFormat);
        try {
            Date startDate = inputFormat.parse(dateA);
            Date endDate = inputFormat.parse(dateB);
            // Returns -1 when dateA is later than dateB and 1 otherwise, so equal dates also give
            // 1; a parse failure leaves 0.
            if ((startDate.getTime() - endDate.getTime()) > 0) {
                result = -1;
            } else {
                result = 1;
            }
            Log.d("TimeUtility", "Compare date : " + dateA + " : " + dateB + " : " + result);
        } catch (ParseException e) {
        }

        return result;
    }

    // compare date with today: time for today, "yesterday", or the date for older days
    public static String compareDate2(Date date, Context mContext) {
        String result = "";
        SimpleDateFormat inputFormat = new SimpleDateFormat(dd_MM_yyyy);
        SimpleDateFormat inputFormat1 = new SimpleDateFormat(HH_MM_A);
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        try {
            // Round-tripping through dd/MM/yyyy drops the time of day, so both values are local
            // midnights and their difference counts calendar days.
            Date startDate = inputFormat.parse(inputFormat.format(date));
            Date currentDate = inputFormat.parse(getCurrentTimeFormat(dd_MM_yyyy));

            c1.setTime(startDate);
            c2.setTime(currentDate);
            // Rounding absorbs 23- or 25-hour days around daylight-saving changes. A date on the
            // previous calendar day gives 1, and one three days back gives 3.
            long numberDay = Math.round((c2.getTime().getTime() - c1.getTime().getTime()) / (1000.0 * 60 * 60 * 24));

            // Today shows the time as hh:mm a, the day before shows the yesterday string, and
            // older days show dd/MM/yyyy. A date after today leaves the empty result.
            if (numberDay == 1) {
                result = mContext.getString(R.string.yesterday);
            } else if (numberDay == 0) {
                result = inputFormat1.format(date);
            } else if (numberDay > 1) {
                result = inputFormat.format(date);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getDateStringToString(String dateFormat, String date) {
        String s = "";
        try {
            SimpleDateFormat outputForm = new SimpleDateFormat(dateFormat);
            // Parses and re-formats with one pattern, which normalises lenient input such as
            // unpadded day numbers; any failure returns an empty string.
            s = outputForm.format(outputForm.parse(date));
        } catch (Exception e) {

        }

        return s;
    }

    // format string as expect
    public static String reformatDateTime(String dateFormat, String outputFormat, String dateInput) {
        String aDateFormat = "";
        if(dateFormat.equalsIgnoreCase("")) {
        	aDateFormat = yyyy_MM_dd_HH_mm_ss;
        } else {	
        	aDateFormat = dateFormat;
        }
        SimpleDateFormat inputFormat = new SimpleDateFormat(aDateFormat);
        SimpleDateFormat outputForm = new SimpleDateFormat(outputFormat);
        String outputStr = "";

        // Null input or a parse failure returns an empty string.
        if (dateInput != null) {
            try {
                Date startDate = inputFormat.parse(dateInput);
                outputStr = outputForm.format(startDate);
            } catch (ParseException e) {
                Log.e("convert time", e.toString());
            }
        }

        return outputStr;
    }

    // format string as expect
    public static String getDateString(String dateFormat, String longVvalue) {
        String s;
        try {
            SimpleDateFormat outputForm = new SimpleDateFormat(dateFormat);
            // The string holds epoch milliseconds. Non-numeric text makes parseLong throw, and the
            // input is then returned unchanged.
            Date startDate = new Date(Long.parseLong(longVvalue));
            s = outputForm.format(startDate);
        } catch (Exception e) {
            s = longVvalue;
        }
        return s;
    }

    // get long value   
    public static long getLongValueDate(String inputDate, String dateFormat) {
        String aDateFormat = "";
        if(dateFormat.equalsIgnoreCase("")) {
        	aDateFormat = yyyy_MM_dd_HH_mm_ss;
        } else {	
        	aDateFormat = dateFormat;
        }
        SimpleDateFormat outputForm = new SimpleDateFormat(aDateFormat);
        // Starting from now means a parse failure returns the current time in milliseconds rather
        // than an error value.
        Date startDate = new Date();
        try {
            startDate = outputForm.parse(inputDate);
        } catch (ParseException e) {
        }
        return startDate.getTime();
    }

    public static String getDateFromAutoTimeZone(String inputDate, String dateFormat) {
        String aDateFormat = "";
        if(dateFormat.equalsIgnoreCase("")) {
        	aDateFormat = yyyy_MM_dd_HH_mm_ss;
        } else {	
        	aDateFormat = dateFormat;
        }
        SimpleDateFormat outputForm = new SimpleDateFormat(aDateFormat);
        // The deprecated Date(String) constructor parses the text itself and throws
        // IllegalArgumentException outside the try on unparseable input; only the formatting step
        // is guarded.
        Date startDate = new Date(inputDate);
        String s = "";
        try {
            s = outputForm.format(startDate);
        } catch (Exception e) {
        }

        return s;
    }
    
	public static String getDateFromAutoTimeZone(Date date, String dateFormat) {
		String aDateFormat = "";
		if (dateFormat.equalsIgnoreCase("")) {
			aDateFormat = yyyy_MM_dd_HH_mm_ss;
		} else {
			aDateFormat = dateFormat;
		}
		SimpleDateFormat outputForm = new SimpleDateFormat(aDateFormat);
		// Returns null, not an empty string, when formatting fails, for example on a null date.
		String s = null;
		try {
			s = outputForm.format(date);
		} catch (Exception e) {
		}
		
		return s;
	}  


    public static long getCurrentTime() {
        long currentTime = System.currentTimeMillis();
        return currentTime;
    }

    public static long getDistanceTime(long olderTime, long currentTime) {
        // Positive when olderTime precedes currentTime, in whatever unit both values share.
        long distanceTime = currentTime - olderTime;
        return distanceTime;
    }

    public static String getCurrentTimeString() {
        // Gives the same output as getCurrentTimeFormat(dd_MM_yyyy_HH_mm).
        DateFormat dateFormat = new SimpleDateFormat(dd_MM_yyyy_HH_mm);
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getCurrentTimeString(String dateFormat) {
        DateFormat dateFormatInput = new SimpleDateFormat(dateFormat);
        Date date = new Date();
        return dateFormatInput.format(date);
    }

    public static String getCurrentTimeFormat(String dateFormat) {
        // compareDate2 parses this output back into today's local midnight.
        DateFormat dateFormatInput = new SimpleDateFormat(dateFormat);
        Date currentDate = new Date();

        return dateFormatInput.format(currentDate);
    }

}
