/*
 * Static helpers for date arithmetic, month boundaries, formatting and parsing with
 * SimpleDateFormat, and start and end bounds for preset reporting ranges, all in the JVM default
 * time zone and locale. For one range constant, getFromDate gives the start of the range and
 * getToDate gives its end. Every method builds its own Calendar or SimpleDateFormat on each call,
 * so no state is shared between calls. CDateFormat reorders the parts of a delimited date string
 * as text, without parsing it into a Date.
 */
package norbelio.misc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 *  Date Functions
 *  All date operations should use these procedures
 */
public class DateUtils {
    
    /**
     * These values equal Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_MONTH and Calendar.DATE,
     * so they can be passed straight to add as fieldType.
     */
    public static final int YEAR = 1;
    public static final int MONTH = 2;
    public static final int WEEK = 4;
    public static final int DAY = 5;
    
    // Date Ranges
    public static final int RANGE_ALL = 1;
    public static final int RANGE_TODAY = 2;
    public static final int RANGE_YTD = 3;
    public static final int RANGE_MTD = 4;
    public static final int RANGE_WTD = 5;
    public static final int RANGE_LAST3 = 6;
    public static final int RANGE_LAST6 = 7;
    public static final int RANGE_LAST9 = 8;
    public static final int RANGE_LAST12 = 9;
    
    /*
     *  Adds or Subtracts on unit of time from a date
     */
    public static Date add(Date date, int fieldType, int rollAmt){
        // Calendar.add keeps the day valid by clamping it: adding one MONTH to the 31st of month 1
        // gives the 28th or 29th of month 2.
        GregorianCalendar  cal = (GregorianCalendar)GregorianCalendar.getInstance();
        cal.setTime(date);
        cal.add(fieldType, rollAmt);
        return cal.getTime();
    }
    
    /**
     *  Returns the last date of the current month
     */
    public static Date currentMonthEndDate() {
        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set, so the current time of day is kept; getActualMaximum
        // gives the real month length, such as 29 for a leap-year February.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }
    
    /**
     *  Returns the first date of the current month
     */
    public static Date currentMonthStartDate() {
        Calendar cal = Calendar.getInstance();
        // The time of day stays at the current clock time, so the result is not midnight.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
        return cal.getTime();
    }
    
    /*
     *  Returns a string in format 2007-07-19.
     */
    public static String dateToString(Date date) {
        // A new formatter is built on every call because a SimpleDateFormat must not be shared
        // across threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(date);                
    }
    
    /*
     *  Returns a string in format 2007-07-19_133510.
     */
    public static String dateToStringWithTime(Date date) {
        // HH is the 24-hour clock, so 13:35:10 becomes 133510.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        return df.format(date);                
    }
    
    /*
     *  Converts a date to a string, based on 'format'
     */
    public static String dateToString(Date date, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(date);                
    }
    
    /**
     *  Calculates a date range from the range value
     */
    public static Date getFromDate(int dateRange) {
        // RANGE_ALL and any unknown value match no case, so null is returned.
        Date fromDate = null;
        switch (dateRange) {
            case RANGE_TODAY:
                fromDate = today();
                break;
            case RANGE_MTD:
                fromDate = monthStartDate(today());
                break;
            case RANGE_YTD:
                Calendar cal = Calendar.getInstance();
                // Month 0 is January; the time of day stays at now.
                cal.set(cal.get(Calendar.YEAR), 0, 1);
                fromDate = cal.getTime();
                break;
            case RANGE_WTD:
                cal = Calendar.getInstance();
                // Which Sunday this resolves to depends on the default locale's first day of the
                // week.
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                fromDate = cal.getTime();
                break;
            case RANGE_LAST3:
                // If today is in month 7, the add moves to month 4 and DATE 1 gives its first day;
                // getToDate returns the last day of month 6, so the range covers three whole
                // months.
                GregorianCalendar  gcal = (GregorianCalendar)GregorianCalendar.getInstance();
                gcal.add(Calendar.MONTH, -3);
                gcal.set(Calendar.DATE, 1);
                fromDate = gcal.getTime();
                break;
            case RANGE_LAST6:
                gcal = (GregorianCalendar)GregorianCalendar.getInstance();
                gcal.add(Calendar.MONTH, -6);
                gcal.set(Calendar.DATE, 1);
                fromDate = gcal.getTime();
                break;
            case RANGE_LAST9:
                gcal = (GregorianCalendar)GregorianCalendar.getInstance();
                gcal.add(Calendar.MONTH, -9);
                gcal.set(Calendar.DATE, 1);
                fromDate = gcal.getTime();
                break;
            case RANGE_LAST12:
                gcal = (GregorianCalendar)GregorianCalendar.getInstance();
                gcal.add(Calendar.MONTH, -12);
                gcal.set(Calendar.DATE, 1);
                fromDate = gcal.getTime();
                break;
        }
        // For the RANGE_LASTn cases, the same month arithmetic with 6, 9 or 12 in place of 3 gives
        // ranges of that many whole months.
        return fromDate;
    }
    
    /**
     *  Calculates the to date from the range value
     */
    public static Date getToDate(int dateRange) {
        Date toDate = null;
        switch (dateRange) {
            case RANGE_TODAY:
            case RANGE_MTD:
            case RANGE_YTD:
            case RANGE_WTD:
                toDate = today();
                break;
            case RANGE_LAST3:
            case RANGE_LAST6:
            case RANGE_LAST9:
            case RANGE_LAST12:
                GregorianCalendar  gcal = (GregorianCalendar)GregorianCalendar.getInstance();
                gcal.add(Calendar.MONTH, -1);
                // If today is day 30 of month 3, the add clamps to day 28 or 29 of month 2.
                // getActualMaximum then gives that month's last day, and the time of day is still
                // the current clock time.
                gcal.set(Calendar.DATE, gcal.getActualMaximum(Calendar.DATE));
                toDate = gcal.getTime();
                break;
        }
        return toDate;
    }
    
    /*
     *  Returns the last date of the month of the given date.
     */
    public static Date monthEndDate(Date date) {
        Calendar cal = Calendar.getInstance();
        // Setting the time first makes the year and month come from the given date, not from now.
        cal.setTime(date);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }
    
    /*
     *  Returns the first date of the month of the given date.
     */
    public static Date monthStartDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // For a Gregorian calendar the actual minimum is 1, so this matches currentMonthStartDate
        // applied to the given date.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /*
     *  Returns a date, given a string in format 2007-07-19.
     */
    public static Date stringToDate(String date) throws Exception {
         SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Parsing is lenient by default, so a month of 13 rolls into the next year; a
        // ParseException is thrown only when the text does not match from its start.
        return df.parse(date);
    }
 	
 	/*
     *  Converts a string to a date, based on the format
     */
    public static Date stringToDate(String date, String format) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.parse(date);
    }
 	
 	/*
     * Returns the current date
     */
     public static Date today() {
        return Calendar.getInstance().getTime();
     }

	/*
	 *  Returns the date, converted to the required the format.
	 */
	public static String CDateFormat(String strDate, String strFormat)
	{
		String mo = "";
		String dd = "";
		String yr = "";
		String newDate ="";
		String x = "";
		String y = "";
		String z = "";
		// Slashes and dots become hyphens so a single split handles all three separators.
		strDate = strDate.replace('/','-');
		strDate = strDate.replace('.','-');
		String Temp[] = new String [2];
		Temp = NorbelioUtils.split(strDate, "-");
		x = Temp[0];
		y = Temp[1];
		z = Temp[2];
		// The year is the first part that is exactly four characters long; clearing it stops the
		// month and day checks from taking it.
		if (x.length() ==4)
		{
			yr = x;
			x = "";
		}else if (y.length() ==4)
		{
			yr = y;
			y = "";
		}else if (z.length() ==4)
		{
			yr = z;
			z = "";
		}
		// The month is the first remaining part of one or two digits whose value is at most 12.
		// With parts 25, 3 and 1999, the year is 1999, 25 is skipped, the month is 3 and the day
		// is 25. A non-numeric part throws NumberFormatException.
		if (x.length()<=2 && x != "" && Integer.parseInt(x)<=12)
		{
			mo = x;
			x = "";
		}else if (y.length()<=2 && y != "" && Integer.parseInt(y)<=12)
		{
			mo = y;
			y = "";
		}else if (z.length()<=2 && z != "" && Integer.parseInt(z)<=12)
		{
			mo = z;
			z = "";
		}
		// The day is the first remaining non-empty part of one or two characters, with no range
		// check.
		if (x.length()<=2 && x != "" )
		{
			dd = x;
			x = "";
		}else if (y.length()<=2 && y != "")
		{
			dd = y;
			y = "";
		}else if (z.length()<=2 && z != "")
		{
			dd = z;
			z = "";
		}
	
		// Parts are joined as given, without zero padding, so the example above becomes 1999-3-25.
		// An unrecognised format falls back to month/day/year with slashes.
		if ("yyyy-MM-dd".equals(strFormat))
			newDate = yr + "-" + mo + "-" + dd;
		else if ("MM-dd-yyyy".equals(strFormat))
			newDate = mo + "-" + dd + "-" + yr;
		else if ("dd-MM-yyyy".equals(strFormat))
			newDate = dd + "-" + mo + "-" + yr;
		else if ("MM-yyyy-dd".equals(strFormat))
			newDate = mo + "-" + yr + "-" + dd;
		else if ("yyyy-dd-MM".equals(strFormat))
			newDate = yr + "-" + dd + "-" + mo;
		else if ("dd-yyyy-MM".equals(strFormat))
			newDate = dd + "-" + yr + "-" + mo;
		else if ("yyyy.MM.dd".equals(strFormat))
			newDate = yr + "." + mo + "." + dd;
		else if ("MM.dd.yyyy".equals(strFormat))
			newDate = mo + "." + dd + "." + yr;
		else if ("dd.MM.yyyy".equals(strFormat))
			newDate = dd + "." + mo + "." + yr;
		else if ("MM.yyyy.dd".equals(strFormat))
			newDate = mo + "." + yr + "." + dd;
		else if ("yyyy.dd.MM".equals(strFormat))
			newDate = yr + "." + dd + "." + mo;
		else if ("dd.yyyy.MM".equals(strFormat))
			newDate = dd + "." + yr + "." + mo;
		else if ("yyyy/MM/dd".equals(strFormat))
			newDate = yr + "/" + mo + "/" + dd;
		else if ("MM/dd/yyyy".equals(strFormat))
			newDate = mo + "/" + dd + "/" + yr;
		else if ("dd/MM/yyyy".equals(strFormat))
			newDate = dd + "/" + mo + "/" + yr;
		else if ("MM/yyyy/dd".equals(strFormat))
			newDate = mo + "/" + yr + "/" + dd;
		else if ("yyyy/dd/MM".equals(strFormat))
			newDate = yr + "/" + dd + "/" + mo;
		else if ("dd/yyyy/MM".equals(strFormat))
			newDate = dd + "/" + yr + "/" + mo;
		else
			newDate = mo + "/" + dd + "/" + yr;
	
		return  newDate;
	}

	public static double DateDiffInMinutes(String sD1, String sD2){
		double interval = 0;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d1 = df.parse(sD1);
			Date d2 = df.parse(sD2);

			double d1Ms = d1.getTime();
			double d2Ms = d2.getTime();
			// The order of the arguments does not matter: 10:00:00 and 10:01:30 give 1.5 in either
			// order. If either string fails to parse, the stack trace is printed and 0 is
			// returned, just as for equal times.
			interval = Math.abs((d1Ms-d2Ms)/(1000*60));
		} catch (ParseException ex){
			ex.printStackTrace();
		}
	    return interval;
	}
	
	public static String currentDate(String format){
		// Formats the current instant in the default time zone with a caller-supplied pattern; an
		// invalid pattern throws IllegalArgumentException.
		SimpleDateFormat df = new SimpleDateFormat(format);
		Date today = new Date();
		return df.format(today);
	}
	
}
