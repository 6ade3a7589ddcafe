/*
 * Formats times for display: durations as mm:ss or hh:mm:ss, audio lengths with minute and second
 * marks, alarm times as HH:mm, and chat message times whose form depends on how far the message
 * lies from now. getNewChatTime builds localized patterns from string resources and passes them to
 * getTime or getYearTime, or uses getHourAndMin and WeekHelper.weekDays for recent days. Each
 * SimpleDateFormat is built per call with the default locale and time zone.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;

import com.ixvenia.rejoapplication.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    /**
     * Takes seconds and shows the hour part only when it is non-zero, so 3725 gives hour 1, minute
     * 2, second 5 and returns "01:02:05", while 125 returns "02:05".
     */
    public static String timeStringByDuration(int duration) {
        int hour = duration / 3600;
        int minute = (duration - hour * 3600) / 60;
        int second = duration % 60;

        String hourSting  = hour > 0 ? String.format("%02d", hour): null;
        String minuteString = minute > 0 ? String.format("%02d", minute): "00";
        String secondString = second > 0 ? String.format("%02d", second): "00";

        return hourSting != null ? String.format("%s:%s:%s", hourSting, minuteString, secondString):String.format("%s:%s", minuteString, secondString);
    }

    /**
     * Compares the message time with now by calendar fields: another year uses the year pattern,
     * and another month or a gap of seven or more days uses the month-day pattern. A later day in
     * the same month gives a negative gap, which also falls to the month-day pattern through
     * default.
     */
    public  static String getNewChatTime(Context context,long time) {
        String result = "";
        Calendar cm = Calendar.getInstance();
        Calendar cm1 = Calendar.getInstance();
        cm1.setTimeInMillis(time);

        String dateString = getTime(time, context.getResources().getString(R.string.Month_day) + " HH:mm");

        int hours = cm1.get(Calendar.HOUR_OF_DAY);
        String dayPart = "";

        String morning = context.getResources().getString(R.string.Morning);
        String afternoon = context.getResources().getString(R.string.Afternoon);

        // Hours 0 to 11 take the morning string, and every hour from 12 to 23 takes the afternoon
        // string.
        if (hours >= 0 && hours < 12){
            dayPart = morning;
        }else if (hours == 12 || hours > 12 && hours < 18){
            dayPart = afternoon;
        }else if (hours >= 18){
            dayPart = afternoon;
        }
        // The label is wrapped in single quotes so SimpleDateFormat copies it as literal text
        // instead of reading its letters as pattern fields.
        String yearStr = getYearTime(time, context.getResources().getString(R.string.Year_month_day) + " '" + dayPart + "'HH:mm");

        boolean isSameYear = cm.get(Calendar.YEAR) == cm1.get(Calendar.YEAR);

        if (isSameYear){

            boolean isSameMon = cm.get(Calendar.MONTH) == cm1.get(Calendar.MONTH);


            //判断是否是同一个月
            if (isSameMon) {
                int today = cm.get(Calendar.DATE);
                int messageDay = cm1.get(Calendar.DATE);
                int diff = today - messageDay;

                switch (diff) {
                    case 0:
                        //今天,时间展示格式改为，上午10:00
                        String hourAndMin = getHourAndMin(time);
                        result = dayPart + hourAndMin;
                        break;
                    case 1:
                        //昨天,时间展示格式改为，昨天 hh:mm
                        String yestodayString = context.getResources().getString(R.string.Yesterday);
                        String hourAndMin1 = getHourAndMin(time);
                        result = yestodayString + " " + hourAndMin1;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:

                        //一周之内.显示星期几(周一,周二)
                        //判断是否是同一周
                        int week2 = cm1.get(Calendar.WEEK_OF_MONTH);
                        // Two to six days back shows a weekday only when both dates share
                        // WEEK_OF_MONTH, which depends on the calendar's first day of the week.
                        int week1 = cm.get(Calendar.WEEK_OF_MONTH);

                        //代表同一周的日期，时间展示格式改为，周一 10:23
                        if (week2 == week1) {
                            //星期，DAY_OF_WEEK 从周日=1 开始
                            int dayOfWeek = cm1.get(Calendar.DAY_OF_WEEK);
                            // The list from weekDays starts at Sunday, so subtracting one maps
                            // Sunday 1 to index 0 and Saturday 7 to index 6.
                            String weekDayName = WeekHelper.weekDays(context).get(dayOfWeek - 1);
                            result = weekDayName + getHourAndMin(time);
                        } else {
                            //超出一周范围  显示日期
                            result = dateString;
                        }
                        break;

                    default:
                        //不同周 ,时间展示格式改为，月日
                        result = dateString;
                        break;
                }
            } else {
                //不同月  ,时间展示格式改为，月日
                result = dateString;
            }
        }else {
            //不同年
            result = yearStr;
        }
        return result;

    }

    /**
     * 以小时和分钟格式化时间 如10:48
     */
    public  static String getHourAndMin(long time) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date(time));
    }
    /**
     * 按传入的格式格式化时间
     */
    public static String getTime(long time, String dateFormat) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        return format.format(new Date(time));
    }

    public  static String getYearTime(long time, String dateFormat) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        return format.format(new Date(time));
    }

    public static String getAudioDurationString(long time) {
        // Milliseconds are rounded to whole seconds. For example, 125400 gives 125 and "2'5''"
        // with unpadded seconds, and 42000 gives "42''". Anything under 500 ms returns an empty
        // string.
        int totalTime = (int) Math.round(time * 0.001);
        if (totalTime > 0) {
            int min = totalTime / 60;
            int second = totalTime % 60;
            if (min > 0) {
                return String.format("%d\'%d\'\'", min, second);
            } else {
                return String.format("%d\'\'", second);
            }
        }
        return "";
    }

    /**
     * A value with fewer than 13 decimal digits is treated as seconds and multiplied by 1000, so a
     * 10-digit seconds value and its 13-digit millisecond form show the same HH:mm.
     */
    public static String getAlramString(long time) {
        String timeLength = "" + time;
        if (timeLength.length() < 13) {
            time = time * 1000;
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date(time));
    }
}
