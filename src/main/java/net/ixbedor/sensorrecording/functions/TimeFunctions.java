/*
 * Formats, parses and converts millisecond timestamps for log lines and chart labels. Times are
 * shifted by the device's UTC offset, which is cached on the first call, before being split into
 * clock fields or turned into spreadsheet day numbers. A fixed ascending raster of step sizes
 * picks tick intervals, and getTimeString picks a display format to match. The meteo methods turn
 * day-of-month and hour pairs into full timestamps near a reference time. The formatters, the
 * cached offset and the month-length table are static, so every instance shares them, and the
 * meteo methods change the time zone and February length on each call.
 */
package net.ixbedor.sensorrecording.functions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFunctions {

    /**
     * Finds the first raster entry larger than time and steps two entries back, clamped to 0; a
     * time past the largest entry selects the second-to-last one. For a span of 150 ms the first
     * larger entry is 200 at index 4, so index 2, which holds 50 ms, is returned.
     */
    private int getIndex(long time) {
        int index = raster.length - 2;
        for (int i = 0; i < raster.length; i++) {
            if (time < raster[i]) {
                index = i - 2;
                break;
            }
        }
        return Math.max(index, 0);
    }

    public long getRasteredTime(long time) {
        return raster[getIndex(time)];
    }

    /**
     * The values -4 to -1 select fixed formats. Other values choose by step size: a 500 ms step
     * shows seconds with milliseconds, 30000 shows HH:mm:ss, an hour shows HH:mm, and a day or
     * more shows only the date.
     */
    public String getTimeString(long time, long rasteredTime) {
        if(rasteredTime == -4)
            return compactMinuteFormat.format(time);
        else if(rasteredTime == -3)
            return germanMinuteFormat.format(time);
        else if(rasteredTime == -2)
            return isoMillisFormat.format(time);
        else if(rasteredTime == -1)
            return timeMillisFormat.format(time);
        else if(rasteredTime < 1000)
            return secondsMillisFormat.format(time);
        else if(rasteredTime < 60000)
            return timeFormat.format(time);
        else if(rasteredTime < 86400000)
            return hourMinuteFormat.format(time);
        else
            return dateFormat.format(time);
    }

    public long truncateTime(long time, boolean rastered) {
        // With rastered set, adding half a minute turns the truncation into rounding to the
        // nearest minute: 90000 becomes 120000, while 89999 becomes 60000.
        long t = time + (rastered ? 30000 : 0);
        return (t / 60000) * 60000; //truncateTime to minute
    }

    public String limitString(String aString, int anMaxCharacters) {
        return aString.substring(0, Math.min(aString.length(), anMaxCharacters));
    }

    /**
     * The offset is taken once from the current instant and kept in a static field for all
     * instances, so a daylight-saving change after the first call does not show up here.
     */
    public int getOffsetFromUTC() {
        if (firstRun) {
            firstRun = false;
            offsetFromUtc1 = TimeZone.getDefault().getOffset(new Date().getTime());
        }
        return offsetFromUtc1;
    }

    /**
     * Recomputes the offset for the given instant on every call, unlike the cached value above.
     */
    public int getOffsetFromUTC1(long time)
    {
        return TimeZone.getDefault().getOffset(new Date(time).getTime());
    }

    /**
     * Produces separator, local clock time, separator, local spreadsheet day number, all using the
     * cached offset.
     */
    public String beginOfLine(long time, String separator) {
        int offsetFromUTC = getOffsetFromUTC();
        return separator
                + timeToString(time, offsetFromUTC)
                + separator
                + unixToExcelTimeString(time, offsetFromUTC);
    }

    public String timeToString(long time, int offsetFromUTC) {
        time += offsetFromUTC;
        // Fields come from plain modulo arithmetic on local milliseconds; 3723456 at offset 0
        // gives "01:02:03.456".
        int rmilli = (int)(time % 1000);
        int rsecond = ((int)(time/1000))%60;
        int rminute = (int)((time/60000)%60);
        int rhour = (int)((time/3600000)%24);

        return String.format(Locale.US, "%02d:%02d:%02d.%03d", rhour, rminute, rsecond, rmilli);
    }

    public String timeToStringSec(long time, int offsetFromUTC) {
        // Keeps the first eight characters, "HH:mm:ss".
        return timeToString(time, offsetFromUTC).substring(0,8);
    }

    public long stringToTime ( String timeString ) {
        // Splits on runs of colons or dots. Fewer than four parts leave every field 0, so the
        // result is 0; "01:02:03.456" gives 3723456 ms since midnight, with no date or offset
        // applied.
        String[] mString = timeString.split("[:.]+");
        int rminute = 0;
        int rsecond = 0;
        int rhour = 0;
        int rmilli = 0;

        if(mString.length > 3) {
            rmilli = Integer.parseInt(mString[3]);
            rsecond = Integer.parseInt(mString[2]);
            rminute = Integer.parseInt(mString[1]);
            rhour = Integer.parseInt(mString[0]);
        }
        long time = ((((((long)rhour)*60) + rminute)*60) + rsecond)*1000 + rmilli;

        return time;
    }

    public String timeToTimezoneString(long time) {
        SimpleDateFormat ft = new SimpleDateFormat ("z");
        return ft.format(time);
    }

    public String timeToStringUTC(long time) {
        SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS Z '('z')'");
        return ft.format(time);
    }

    public long stringToTimeUTC(String utcString) {
        SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS Z");
        Date date = null;
        try {
            date = ft.parse(utcString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date.getTime();
    }

    public int stringToOffsetUTC(String utcString) {
        if(utcString.startsWith("+"))
            utcString = utcString.substring(1);
        // Reads an offset written as hours and minutes: "+0130" becomes 130, that is 90 minutes or
        // 5400000 ms, and "-0530" becomes -19800000.
        int offsetUTC = Integer.parseInt(utcString);
        int sign = offsetUTC < 0 ? -1 : 1;
        offsetUTC = Math.abs(offsetUTC);
        int min = offsetUTC%100;
        int hour = offsetUTC/100;
        return sign*((hour*60 + min)*60)*1000;
    }

    public String offsetUTCToString(int offsetUTC) {
        int offsetUTCSign = offsetUTC >= 0 ? 1 : -1;
        // Inverse of stringToOffsetUTC: 5400000 ms is 5400 s, which becomes 1*100 + 30 = 130,
        // printed as "+0130" with sign and four digits.
        offsetUTC = Math.abs(offsetUTC) / 1000;
        offsetUTC = (offsetUTC / 3600) * 100 + ((offsetUTC % 3600) / 60);
        return String.format("%+05d", offsetUTCSign*offsetUTC);
    }

    public String unixToExcelTimeString(long time, int offsetFromUTC) {
        double exceldays = unixToExcelTime(time, offsetFromUTC);
        // Ten decimals keep sub-second precision; one millisecond is about 1.16e-8 of a day.
        return String.format(Locale.US, "%.10f", exceldays);
    }

    public boolean isDateAndTimeFormat( String timeString ) {
        // Checks only the shape of the text, not whether the month, day or time is in range.
        return timeString.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    }

    // Function to test if year is leap year
    private boolean isLeapYear(int year)
    {
        // Divisible by 4 but not by 100, or divisible by 400: 1900 is not a leap year, 2000 is.
        boolean isLeap = (year / 4 * 4 == year);
        isLeap = isLeap && (year / 100 * 100 != year);
        isLeap = isLeap || (year / 400 * 400 == year);

        return isLeap;
    }

    /**
     * Converts a target day-of-month and hour into hours after the start of the current day,
     * assuming the target lies within about half a month. With current day 30 in a 30-day month
     * and target day 2, delta is -28 + 30 = 2, so 48 hours plus mHour. With current day 2 in May
     * and target day 28, delta is 26 - 30 (April) = -4, and Java's % keeps the sign, so the result
     * is mHour - 96.
     */
    private int dTime(int mDay, int mHour, int currDay, int currMonth) {
        int delta = mDay - currDay;

        int daysOfMonth = TimeFunctions.daysPerMonth[currMonth];
        if(delta > 15) {
            daysOfMonth = TimeFunctions.daysPerMonth[((currMonth-1)+12)%12];
            delta -= daysOfMonth;
        } else {
            delta += daysOfMonth;
        }
        delta = delta%daysOfMonth;

        return mHour + 24 * delta;
    }

    public String meteoTime(long time, int mDay, int mHour, int mMin, boolean local, boolean localtimeonly) {
        meteoDateFormat.setTimeZone(TimeZone.getTimeZone(local ? "Europe/Berlin" : "UTC"));
        String actTime = meteoDateFormat.format(time) + (local ? " LT" : " UTC");

        // The substrings depend on the "dd.MM.yyyy" layout of meteoDateFormat.
        int currDay = Integer.parseInt(actTime.substring(0, 2));
        int currMonth = Integer.parseInt(actTime.substring(3, 5));
        int currYear = Integer.parseInt(actTime.substring(6, 10));

        currMonth -= 1;
        // Rewrites the shared table's February entry for the current year before dTime reads it.
        daysPerMonth[1] = isLeapYear(currYear) ? 29 : 28;

        // Truncating whole days since the epoch gives midnight UTC for times after 1970.
        time = 86400000 * (long) (time / 86400000.0); //round to full day

        long mTimeInMillis = time + msecsPerHour*dTime(mDay, mHour, currDay ,currMonth) + 60000L*mMin;

        String tString;
        // Selects the full date and time format; otherwise the result is time plus day and month
        // in parentheses.
        if(localtimeonly)
        {
            tString = meteoDateFormat.format(mTimeInMillis) + (local ? " LT" : " UTC");
        }
        else
        {
            meteoRangeFormat.setTimeZone(TimeZone.getTimeZone(local ? "Europe/Berlin" : "UTC"));
            tString = meteoRangeFormat.format(mTimeInMillis) + (local ? " LT" : " UTC");
        }

        return tString;
    }

    public String meteoTime(long time, boolean local) {
        meteoDateFormat.setTimeZone(TimeZone.getTimeZone(local ? "Europe/Berlin" : "UTC"));
        return meteoDateFormat.format(time) + (local ? " LT" : " UTC");
    }

    /**
     * Same day and hour arithmetic as meteoTime, applied to both ends of the range, without a
     * minutes part.
     */
    public String meteoTimeRange(long time, int mDayFrom, int mHourFrom, int mDayTo, int mHourTo, boolean local) {
        meteoDateFormat.setTimeZone(TimeZone.getTimeZone(local ? "Europe/Berlin" : "UTC"));
        String actTime = meteoDateFormat.format(time);

        int currDay = Integer.parseInt(actTime.substring(0, 2));
        int currMonth = Integer.parseInt(actTime.substring(3, 5));
        int currYear = Integer.parseInt(actTime.substring(6, 10));

        currMonth -= 1;
        daysPerMonth[1] = isLeapYear(currYear) ? 29 : 28;

        time = 86400000 * (long) (time / 86400000.0); //round to full day

        long mTimeFromInMillis = time + msecsPerHour * dTime(mDayFrom, mHourFrom, currDay, currMonth);
        long mTimeToInMillis = time + msecsPerHour * dTime(mDayTo, mHourTo, currDay, currMonth);

        meteoRangeFormat.setTimeZone(TimeZone.getTimeZone(local ? "Europe/Berlin" : "UTC"));
        String tString = meteoRangeFormat.format(mTimeFromInMillis);
        tString += " to ";
        tString += meteoRangeFormat.format(mTimeToInMillis);
        tString += (local ? " LT" : " UTC");

        return tString;
    }

    public long excelToUnixTime(double excelTime, int offsetFromUTC) {
        // Inverse of unixToExcelTime: subtract the epoch day, convert days to milliseconds, then
        // remove the local offset.
        return (long)((excelTime - offsetUnixExcel)*msecsPerDay) - offsetFromUTC;
    }

    public double unixToExcelTime(long time, int offsetFromUTC) {
        time += offsetFromUTC;
        // Local milliseconds divided by a day's length, plus the day number of the Unix epoch;
        // 43200000 ms at offset 0 gives 25569.5.
        return (time/msecsPerDay) + offsetUnixExcel;
    }

    /**
     * Set once by the first getOffsetFromUTC call, while firstRun is true.
     */
    private static int offsetFromUtc1;

    /**
     * These formatters use the default zone and locale in effect when the class loads.
     */
    private static final SimpleDateFormat compactMinuteFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private static final SimpleDateFormat germanMinuteFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private static final SimpleDateFormat isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final SimpleDateFormat timeMillisFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private static final SimpleDateFormat secondsMillisFormat = new SimpleDateFormat("ss.SSS");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static boolean firstRun = true;
    private static final SimpleDateFormat meteoRangeFormat = new SimpleDateFormat("HH:mm (dd.MM.)", Locale.US);
    private static final SimpleDateFormat meteoDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    /**
     * Index 1 is overwritten by the meteo methods for the year they handle.
     */
    private static int[] daysPerMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    private static final double msecsPerDay = 86400000.0f;
    private static final long msecsPerHour = 3600000L;
    private static final double offsetUnixExcel = 25569.0f; // 1.1.1970 00:00 -> 25569

    /**
     * Tick steps in milliseconds, from 10 ms up to 7 days; getIndex depends on the ascending
     * order.
     */
    private final static long[] raster = {10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 30000,
            60000, 2*60000, 5*60000, 10*60000, 20*60000, 30*60000,
            60*60000, 3*60*60000, 6*60*60000, 12*60*60000,
            24*60*60000, 2*24*60*60000, 7*24*60*60000 };
}
