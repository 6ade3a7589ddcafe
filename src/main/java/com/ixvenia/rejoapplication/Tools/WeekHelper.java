/*
 * Turns weekday selections, given as digit strings from 0 for Sunday to 6 for Saturday, into
 * localized text. Known sets become workdays, weekend or every day; any other selection becomes
 * day names joined by spaces. weekDays supplies the names in index order and is also used by
 * TimeUtil.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;

import com.ixvenia.rejoapplication.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WeekHelper {

    /**
     * Checks only size and end items: five items starting "1" and ending "5" read as workdays,
     * exactly "0" then "6" as weekend, and any seven items as every day. Order matters, so "6","0"
     * falls through to the name list.
     */
    public static String getWeekString(Context context, List<String> selectWeek) {
        if (selectWeek == null) {
            return context.getResources().getString(R.string.Never);
        }
        if (selectWeek.size() == 0) {
            return context.getResources().getString(R.string.Never);
        }
        if (selectWeek.size() == 5) {
            String first = selectWeek.get(0);
            String last = selectWeek.get(4);
            if (first.equals("1") && last.equals("5")) {
               return context.getResources().getString(R.string.Work_days);
            }
        }
        else if (selectWeek.size() == 2) {
            String first = selectWeek.get(0);
            String last = selectWeek.get(1);
            if (first.equals("0") && last.equals("6")) {
                return context.getResources().getString(R.string.Weekend);

            }
        }
        else if (selectWeek.size() == 7) {
            return context.getResources().getString(R.string.Everyday);
        }

        String result = "";
        // A lone "null" item also means no days.
        if (selectWeek.size() == 1 && "null".equals(selectWeek.get(0))) {
            return context.getResources().getString(R.string.Never);
        }

        List<String> convertWeek = selectedWeekdays(context, selectWeek);
        result = StringUtils.join(convertWeek, " ");

        return result;
    }

    public static List<String> weekDays(Context context) {

        String sunday = context.getResources().getString(R.string.Week0);
        String monday = context.getResources().getString(R.string.Week1);
        String tuesday = context.getResources().getString(R.string.Week2);
        String wednesday = context.getResources().getString(R.string.Week3);
        String thurseday = context.getResources().getString(R.string.Week4);
        String friday = context.getResources().getString(R.string.Week5);
        String saturday = context.getResources().getString(R.string.Week6);

        List<String> weekdays = new ArrayList<>();
        weekdays.add(sunday);
        weekdays.add(monday);
        weekdays.add(tuesday);
        weekdays.add(wednesday);
        weekdays.add(thurseday);
        weekdays.add(friday);
        weekdays.add(saturday);
        return weekdays;
    }

    /**
     * Skips "null" and empty items; any other item must parse to 0 through 6, or parseInt or get
     * throws.
     */
    public static List<String> selectedWeekdays(Context context, List<String> weeks)
    {
        List<String> weekdays = weekDays(context);
        List<String> selectedDays = new ArrayList<>();

        for (int i = 0; i < weeks.size(); i++) {
            String item = weeks.get(i);
            if (!item.equals("null") && !item.equals("")) {
                selectedDays.add(weekdays.get(Integer.parseInt(item)));
            }
        }
        return selectedDays;
    }

    /**
     * @param value 逗号分隔的星期序号，如 "1,3,0"
     */
    public static String getWeekStringByFrequency(Context context, String value) {

        if (value == null) {
            return "";
        }
        // "1,3,0" splits into "1", "3" and "0", giving the Week1, Week3 and Week0 names joined by
        // spaces. An empty string splits into one empty item, which is skipped, so the result is
        // empty.
        return getWeekString(context, Arrays.asList(value.split(",")));
    }

}
