package com.vallelia.bluetooth.datastorage.sleep;

import com.vallelia.ble.data.manage.database.HealthSleep;
import com.vallelia.bluetooth.datastorage.sleep.entity.SleepAppItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Date arithmetic of the sleep store. Dates are "yyyy-MM-dd HH:mm:ss". */
public class HelpersFunctions {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The night's end, a day later when increaseDay. */
    public static Calendar getCalendarInstanceForAppData(HealthSleep healthSleep, boolean increaseDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(healthSleep.year, healthSleep.month - 1, healthSleep.day, healthSleep.endHour, healthSleep.endMinute);
        if (increaseDay)
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    public static String getDateFormat(Calendar calendar) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(calendar.getTime());
    }

    /** The night's end less its total minutes. */
    public static String getStartDateForAppData(HealthSleep healthSleep, boolean increaseDay) {
        Calendar calendar = getCalendarInstanceForAppData(healthSleep, increaseDay);
        calendar.add(Calendar.MINUTE, -healthSleep.totalSleepMinutes);
        return getDateFormat(calendar);
    }

    /** start plus the running offset, which is where the item ends. */
    public static String getEndDateForItem(String start, int lastOffsetMinute) {
        return addMinutes(start, lastOffsetMinute);
    }

    /** start plus the running offset less the item's own offset, which is where the item starts. */
    public static String getStartDateForItem(String start, int lastOffsetMinute, int offsetMinute) {
        return addMinutes(start, lastOffsetMinute - offsetMinute);
    }

    /** The item ends no later than the night. */
    public static boolean isValidItem(SleepAppItem item, String end) {
        return parse(item.endItem).compareTo(parse(end)) <= 0;
    }

    /** The epoch-millis stamp is more than days old. */
    public static boolean isOldAppData(String consumptionDate, int days) {
        return System.currentTimeMillis() - Long.parseLong(consumptionDate) > TimeUnit.DAYS.toMillis(days);
    }

    private static String addMinutes(String date, int minutes) {
        Calendar calendar = parse(date);
        calendar.add(Calendar.MINUTE, minutes);
        return getDateFormat(calendar);
    }

    private static Calendar parse(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
        return calendar;
    }
}
