package norbelio.misc;

import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcSecurity;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session Date Functions
 * Use these functions when calculating date offsets <br />
 * Use these functions to convert a string or date to the appropriate session date format <br />
 * Use these functions to access session date details. e.g. Date, Date String, DateTime, DateTimeStamp <br />
 */
public class DateUtilsSession {
    
    // Date Offset Constants
    public static final int YEAR = 1;
    /**
     * As in DateUtils, these equal Calendar.MONTH, Calendar.WEEK_OF_MONTH and Calendar.DATE, with
     * YEAR equal to Calendar.YEAR, for use in add().
     */
    public static final int MONTH = 2;
    public static final int WEEK = 4;
    public static final int DAY = 5;
    
    // Date Ranges Constants
    public static final int RANGE_ALL = 1;
    public static final int RANGE_TODAY = 2;
    public static final int RANGE_YTD = 3;
    public static final int RANGE_MTD = 4;
    public static final int RANGE_WTD = 5;
    public static final int RANGE_LAST3 = 6;
    public static final int RANGE_LAST6 = 7;
    public static final int RANGE_LAST9 = 8;
    public static final int RANGE_LAST12 = 9;
    
    /**
     * This calendar is shared by all methods below and returned by getSessionCalendar.
     */
    protected Calendar sesCalendar;
    protected TimeZone sesTimeZone;
    protected String timestampFormat;
    protected String dateFormat;
    protected String timeFormat;
    
    /**
     * This is the reference moment for getDate, getDateString, getDateTime and getTime. It is set
     * to the construction time and replaced by setDate or setDateTime.
     */
    protected Date date;
    
    protected AltLang lang = null;

    protected SimpleDateFormat dfDate = null;
    protected SimpleDateFormat dfDateTime = null;
    protected SimpleDateFormat dfTime = null;

    
    static Logger logger = LoggerFactory.getLogger(DateUtilsSession.class);  
    /**
     * Initialise a DateUtilsSession
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     */
    public DateUtilsSession(HttpServletRequest req, HttpServletResponse res) {
        XpcSecurity securityDetails = XpcSecurity.getSecurityFromSession(req, res,"phinza");
        init(securityDetails);
    }
    
    /**
     * Initialise a DateUtilsSession
     * @param securityDetails XpcSecurity
     */
    public DateUtilsSession(XpcSecurity securityDetails) {
        init(securityDetails);
    }
    
    /**
     * Initialisor called by the class constructors
     * @param securityDetails XpcSecurity
     */
    private void init(XpcSecurity securityDetails) {
        // lang must exist before the format symbols are chosen below.
        lang = new AltLang(securityDetails);
        sesTimeZone = securityDetails.getSessionTimeZone();
        // A session without a time zone falls back to the JVM default.
        if (sesTimeZone==null) {
        	logger.debug("Timezone Object Not Found [securityDetails call]");
            sesTimeZone = TimeZone.getDefault();
        }
            
        sesCalendar = Calendar.getInstance(sesTimeZone);
        // Each of the three formats falls back when the session value is missing or empty, to
        // "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" and "HH:mm:ss" respectively.
        String sesTimestampFormat = (String)securityDetails.getValue("TimestampFormat");
        if(sesTimestampFormat != null && !sesTimestampFormat.equals("")){
            timestampFormat = sesTimestampFormat;
        }else{
            timestampFormat = "yyyy-MM-dd HH:mm:ss";
        }
        
        String sesDateFormat = (String)securityDetails.getValue("DateFormat");
        if(sesDateFormat != null && !sesDateFormat.equals("")){
            dateFormat = sesDateFormat;
        }else{
            dateFormat = "yyyy-MM-dd";
        }

        String sesTimeFormat = (String)securityDetails.getValue("TimeFormat");
        if(sesTimeFormat != null && !sesTimeFormat.equals("")){
            timeFormat = sesTimeFormat;
        }else{
            timeFormat = "HH:mm:ss";
        }
        date = new Date();
        
        // Create the date parsers
        dfDate = new SimpleDateFormat(dateFormat);
        dfDateTime = new SimpleDateFormat(timestampFormat);
        dfTime = new SimpleDateFormat(timeFormat);

        DateFormatSymbols dfs = null;
        // With the alternate language, month and weekday names are Japanese. Otherwise they are
        // English, whatever the JVM locale.
        if (lang.useAlternateLanguage())
        	dfs = new DateFormatSymbols(Locale.JAPAN);
        else
        	dfs = new DateFormatSymbols(Locale.ENGLISH);
        dfDate.setDateFormatSymbols(dfs);
        dfDateTime.setDateFormatSymbols(dfs);
        dfTime.setDateFormatSymbols(dfs);

        
        // These two formatters parse and format in the session time zone.
        dfDateTime.setTimeZone(sesTimeZone);
        dfTime.setTimeZone(sesTimeZone);
    }
    
    /**
     * Adds or subtracts one unit of time from a date
     * @param fieldType int
     * @param date Date
     * @param rollAmt int
     * @return Date
     */
    public Date add(Date date, int fieldType, int rollAmt){
        // The cast needs sesCalendar to be a GregorianCalendar, which it is unless the locale
        // selects another calendar system.
        GregorianCalendar  cal = (GregorianCalendar)sesCalendar;
        cal.setTime(date);
        cal.add(fieldType, rollAmt);
        return cal.getTime();
    }

    /**
     * Returns the last date of the current month
     * @return Date
     */    
    public Date currentMonthEndDate() {
        Calendar cal = sesCalendar;
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }
    
    /**
     * Returns first date of current month
     * @return Date
     */
    public Date currentMonthStartDate() {
        Calendar cal = sesCalendar;
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
        return cal.getTime();
    }

    /**
     * Returns the last date of the next month
     * @return Date
     */      
    public Date nextMonthEndDate() {
        Calendar cal = sesCalendar;
        // From 2007-01-31, one month on gives 2007-02-28, and the month end is then 2007-02-28.
        cal.add(Calendar.MONTH,1); // add one month
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * Converts date to string format
     * @param date Date
     * @return String
     */
    public String dateToString(Date date) {
    	 // Uses the session date format.
    	 return dfDate.format(date); 
    }
    
    /**
     * Converts time to string format
     * @param date Date
     * @return String
     */
    public String timeToString(Date date) {
        return dfTime.format(date); 
    }

    /**
     * Converts date to string format
     * @param date Date 
     * @param format String
     * @return dateString String
     */
    public String dateToString(Date date, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        // Without the alternate language, the symbols follow the JVM default locale, unlike the
        // session formatters, which use English.
        if (lang.useAlternateLanguage())
        	df.setDateFormatSymbols(new DateFormatSymbols(Locale.JAPAN));
        df.setTimeZone(sesTimeZone);
        return  df.format(date);              
    }
    
    /**
     * Converts date and time to string format
     * @param date Date 
     * @return String
     */
    public String datetimeToString(Date date) {
    	return  dfDateTime.format(date); 
    }
           
    /**
     * Calculates a date range from the range value
     * @param dateRange int
     * @return Date
     */
    public Date getFromDate(int dateRange) {
        // RANGE_ALL and unknown codes give null.
        Date fromDate = null;
        Calendar cal;
        sesCalendar.setTime(today());
        switch (dateRange) {
            case RANGE_TODAY:
                fromDate = today();
                break;
            case RANGE_MTD:
                fromDate = monthStartDate(today());
                break;
            case RANGE_YTD:
                cal = sesCalendar;
                cal.set(cal.get(Calendar.YEAR), 0, 1);
                fromDate = cal.getTime();
                break;
            case RANGE_WTD:
                cal = sesCalendar;
                // Which Sunday this gives depends on the calendar's first day of the week.
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                fromDate = cal.getTime();
                break;
            case RANGE_LAST3:
                // LAST3 on 2007-07-19 starts at 2007-04-01, and getToDate ends it at 2007-06-30.
                GregorianCalendar  gcal = (GregorianCalendar)sesCalendar;
                gcal.add(Calendar.MONTH, - 3);
                gcal.set(Calendar.DATE, 1);
                fromDate = gcal.getTime();
                break;
            case RANGE_LAST6:
                gcal = (GregorianCalendar)sesCalendar;
                gcal.add(Calendar.MONTH, - 6);
                gcal.set(Calendar.DATE, 1);
                fromDate = gcal.getTime();
                break;
            case RANGE_LAST9:
                gcal = (GregorianCalendar)sesCalendar;
                gcal.add(Calendar.MONTH, - 9);
                gcal.set(Calendar.DATE, 1);
                fromDate = gcal.getTime();
                break;
            case RANGE_LAST12:
                gcal = (GregorianCalendar)sesCalendar;
                gcal.add(Calendar.MONTH, - 12);
                gcal.set(Calendar.DATE, 1);
                fromDate = gcal.getTime();
                break;
        }
        return fromDate;
    }
    
    /**
     * Calculates the to date from the range value
     * @param dateRange int
     * @return Date
     */
    public Date getToDate(int dateRange) {
        Date toDate = null;
        GregorianCalendar  gcal;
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
                gcal = (GregorianCalendar)sesCalendar;
                gcal.setTime(today());
                gcal.add(Calendar.MONTH, - 1);
                // This is the last day of the previous month, which is 28 to 31.
                gcal.set(Calendar.DATE, gcal.getActualMaximum(Calendar.DATE));
                toDate = gcal.getTime();
                break;
        }
        return toDate;
    }
    
    /**
     * Returns the last date of the month of the given date.
     * @param date Date
     * @return Date
     */
    public Date monthEndDate(Date date) {
        Calendar cal = sesCalendar;
        cal.setTime(date);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }
    
    /**
     * Returns the first date of the month of the given date.
     * @param date Date
     * @return Date
     */
    public Date monthStartDate(Date date) {
        Calendar cal = sesCalendar;
        cal.setTime(date);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }
    
    /**
     * Returns a date, given a date string
     * @param date String date to convert
     * @return Date
     * @throws Exception
     */
    public Date stringToDate(String date) throws Exception {
        return dfDate.parse(date);
    }
    
    /**
     * Returns a date, given a time string
     * @param time String time to convert
     * @return Date
     * @throws Exception
     */
    public Date stringToTime(String time) throws Exception {
        return dfTime.parse(time);
    }
    
    /**
     * Converts a string to a date, based on the format
     * @param date String
     * @param format String
     * @return Date
     * @throws Exception
     */
    public Date stringToDate(String date, String format) throws Exception {
        // Parsed in the session time zone. Japanese symbols only matter for text fields such as
        // MMM or EEE.
        SimpleDateFormat df = new SimpleDateFormat(format);            
        if (lang.useAlternateLanguage())
        	df.setDateFormatSymbols(new DateFormatSymbols(Locale.JAPAN));
        df.setTimeZone(sesTimeZone);
        return df.parse(date);
    }
    
    /**
     * Returns current date
     * @return Date
     */
    public Date today() {
        return new Date();
    }
    
    /**
     * Returns the session calendar
     * @return Calendar
     */
    public Calendar getSessionCalendar()
    {
        return sesCalendar;
    }

    /**
     * Change the format of a date
     * @param dateString
     * @param inFormat String
     * @param outFormat String
     * @return String
     */
    public String formatDate(String dateString, String inFormat, String outFormat)
    {
        String result = "";
        
        // Both sides use the session calendar, so the instant is not shifted between zones:
        // "19/07/2007" read with "dd/MM/yyyy" and written with "yyyy-MM-dd" gives "2007-07-19".
        // Unparseable input comes back unchanged rather than raising an error.
        SimpleDateFormat dfIn = new SimpleDateFormat(inFormat);
        if (lang.useAlternateLanguage())
        	dfIn.setDateFormatSymbols(new DateFormatSymbols(Locale.JAPAN));
        dfIn.setTimeZone(sesTimeZone);
        
        try{
            Date convDate = dfIn.parse(dateString);
            SimpleDateFormat dfOut = new SimpleDateFormat(outFormat);
            if (lang.useAlternateLanguage())
            	dfOut.setDateFormatSymbols(new DateFormatSymbols(Locale.JAPAN));
            dfOut.setTimeZone(sesTimeZone);
            result = dfOut.format(convDate);
            return result;
        } catch (ParseException ex) {
            return dateString;
        }
    }


    /**
     * Change the format of a date given in the session timestamp format
     * @param dateString
     * @param outFormat String
     * @return String
     */
    public String formatDate(String dateString, String outFormat)
    {
        String result = "";
        
         try{
            // dateString must match the session timestamp format, or it is returned unchanged.
            Date convDate = dfDateTime.parse(dateString);
            SimpleDateFormat dfOut = new SimpleDateFormat(outFormat);
            if (lang.useAlternateLanguage())
            	dfOut.setDateFormatSymbols(new DateFormatSymbols(Locale.JAPAN));
            dfOut.setTimeZone(sesTimeZone);
            result = dfOut.format(convDate);
            return result;
        } catch (ParseException ex) {
            return dateString;
        }
    }
    

    /**
     * Returns a date, given a date string
     * @param date String
     * @return Date
     * @throws Exception
     */
    public Date stringToDateTime(String date) throws Exception {
        return dfDateTime.parse(date);
    }
    
    /**
     * Returns the timestamp format
     * @return String
     */
    public String getTimestampFormat() {
        return timestampFormat;
    }
    
    /**
     * Returns the js date format
     * @return String
     */
    public String getJSDateFormat() {
        return convertToJSFormat(dateFormat);
    }
    
    /**
     * Returns the js full date format
     * @return String
     */
    public String getJSDateTimeFormat() {
        return convertToJSFormat(timestampFormat);
    }
    
    /**
     * Returns the js time format
     * @return String
     */
    public String getJSTimeFormat() {
        return convertToJSFormat(timeFormat);
    }

    /**
     * Returns the date format
     * @return String
     */
    public String getDateFormat(){
    	return this.dateFormat;
    }
    
    /**
     * These are the pattern letters convertToJSFormat recognises. Any other character, including
     * quotes and letters such as 'T', is copied as is.
     */
    private final static String[] simpleDateFormatChars = {"G","y","M","d","h","H","m","s","S","E","D","F","w","W","a","k","K","z"};
    
    /**
     * Converts a Java date format to a JavaScript date format
     * @param format
     * @return String converted format
     */
    public static String convertToJSFormat (String format){
       
        // Each recognised letter consumes its whole run and emits one percent token: "yyyy-MM-dd
        // HH:mm:ss" becomes "%Y-%m-%d %H:%M:%S", and "dd MMM yyyy" becomes "%d %b %Y".
        Set<String> hSet = new HashSet<String>(Arrays.asList(simpleDateFormatChars));
        StringBuffer outStr = new StringBuffer();
        int strLen = format.length();
        char c;
        for(int cnt=0;cnt<strLen;cnt++) {
            c = format.charAt(cnt);
            if (hSet.contains(String.valueOf(c))) {
                int sequence = 1;    
                switch(c){
                // One to three E give the short weekday (%a), and four or more give the full name
                // (%A).
                case 'E':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    if (sequence <= 3) {
                        outStr.append("%a");
                    } else {
                        outStr.append("%A");
                    }
                    break;       
                // M and MM give %m, MMM gives %b, and four or more give %B.
                case 'M':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    if (sequence <= 2) {
                        outStr.append("%m");
                    } else if (sequence == 3) {
                        outStr.append("%b");
                    } else {
                        outStr.append("%B");
                    }
                    break;
                // A single d gives %e, and two or more give %d.
                case 'd':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    if (sequence == 1) {
                        outStr.append("%e");
                    } else {
                        outStr.append("%d");
                    }
                    break;   
                case 'h':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    outStr.append("%I");
                    break;
                case 'H':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    outStr.append("%H");
                    break;
                case 's':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    outStr.append("%S");
                    break;
                case 'S':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    outStr.append("%s");
                    break;
                case 'm':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    outStr.append("%M");
                    break;
                // y or yy give %y, and three or more give %Y.
                case 'y':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    if (sequence <= 2) {
                        outStr.append("%y");
                    } else {
                        outStr.append("%Y");
                    }
                    break;
                case 'a':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    outStr.append("%p");
                    break;
                // Runs of G, K, k, z, w, W, D and F are dropped but their separators stay:
                // "yyyy-MM-dd z" becomes "%Y-%m-%d ".
                case 'G':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    break;
                case 'K':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    break;
                case 'k':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    break;
                case 'z':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    break;
                case 'w':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    break;
                 case 'W':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    break;
                 case 'D':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    break;
                 case 'F':
                    while (cnt+1<strLen && format.charAt(cnt+1)==c) {
                        sequence++;
                        cnt++;
                    }
                    break;
                }
            }
            else {
                outStr.append(c);
            }
        }
        return outStr.toString();
    }
    
    public Date getDate()
    {
        return date;
    }
    
    /**
     * Formats the stored date, not the current moment.
     */
    public String getDateString()
    {
        return dateToString(date);
    }
    
    public String getDateTime()
    {
        return datetimeToString(date);
    }
    
    public String getTime()
    {
        return timeToString(date);
    }
    
    public void setDate(Date date)
    {
        this.date = date;
    }
    
    /**
     * Parses with the session date format. A mismatch throws before assignment, leaving date
     * unchanged.
     */
    public void setDate(String dateString) throws Exception
    {
        date = stringToDate(dateString);
    }
    
    /**
     * Expects the session timestamp format. A mismatch throws and leaves date unchanged.
     */
    public void setDateTime(String dateString) throws Exception
    {
        date = stringToDateTime(dateString);
    }
    
    /**
     * Returns the Time format
     * @return String
     */
    public String getTimeFormat()
    {
        return timeFormat;
    }
    
}
