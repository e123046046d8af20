/*
 * Static helpers that move an instant by time zone offsets and return it as a Calendar set to the
 * UTC zone, plus a formatter fixed to UTC. The convert overloads add the device's default offset,
 * so the returned calendar's UTC fields read the device's local wall-clock time. revert shifts by
 * the difference between a target zone and the device zone. Pairing a converted calendar with
 * format prints that shifted time.
 */
package com.dalmeria.inevent.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UTCDate {

    //methods to convert local system time to UTC.

    public static Calendar convert(Calendar date){
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // The UTC offset term is always zero, so the shift equals the default zone's offset at
        // that instant: at 10:00 UTC on a device at +02:00, 7,200,000 ms are added and the
        // calendar reads 12:00.
        now.setTimeInMillis(
                date.getTimeInMillis() +
                utc.getOffset(date.getTimeInMillis()) +
                TimeZone.getDefault().getOffset(date.getTimeInMillis())
        );
        now.getTime();
        return now;
    }
    public static Calendar revert(Calendar date, TimeZone target){
        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Adds the target offset and subtracts the device offset; with a target of +01:00 and a
        // device at +02:00, the time moves back 3,600,000 ms.
        now.setTimeInMillis(
                date.getTimeInMillis() +
                        target.getOffset(date.getTimeInMillis()) -
                        TimeZone.getDefault().getOffset(date.getTimeInMillis())
        );
        now.getTime();
        return now;
    }

    public static Calendar convert(Date date){
        TimeZone utc = TimeZone.getTimeZone("UTC");

        // Going through a Calendar keeps the same milliseconds as date.getTime(), so the result
        // matches convert(Calendar).
        Calendar dateC = Calendar.getInstance(TimeZone.getDefault());
        dateC.setTime(date);

        Calendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        now.setTimeInMillis(
                dateC.getTimeInMillis() +
                        utc.getOffset(dateC.getTimeInMillis()) +
                        TimeZone.getDefault().getOffset(dateC.getTimeInMillis())
        );
        now.getTime();
        return now;
    }

    public static Calendar convert(long miliseconds){
        TimeZone utc = TimeZone.getTimeZone("UTC");

        Calendar dateC = Calendar.getInstance(TimeZone.getDefault());
        dateC.setTimeInMillis(miliseconds);

        Calendar now = new GregorianCalendar(utc);
        now.setTimeInMillis(
                dateC.getTimeInMillis() +
                        utc.getOffset(dateC.getTimeInMillis()) +
                        TimeZone.getDefault().getOffset(dateC.getTimeInMillis())
        );
        now.getTime();
        return now;
    }

    public static SimpleDateFormat format(String format){
        // A new formatter is built on each call; an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }
}
