/*
 * Wraps one shared date picker for a birthday field that shows only year, month and day, limited
 * to 1900-01-01 through today. initTimePicker builds the picker and stores the callback in static
 * fields, so it must run before showPickView or setDefaultTime, which both use mPickerView. A pick
 * writes the date as yyyy-MM-dd into the given TextView, recolors it and notifies the callback.
 * setDefaultTime reads that same format back to preset the wheels.
 */
package com.dalmelia.learn.loginmodule.utils.photo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.R;
import com.bigkoo.pickerview.TimePickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePickerUtils {
    /**
     * Built by initTimePicker and reused by every later static call; a second init replaces the
     * previous picker.
     */
    private static TimePickerView mPickerView;
    /**
     * Notified after each date pick; set through initInterface at the start of initTimePicker.
     */
    private static CheckSubmitClickable checkSubmitClickable;

    public static void initTimePicker(final Activity activity, final TextView childBirthday, CheckSubmitClickable submitClickable) {
        initInterface(submitClickable);
        Calendar startDate = Calendar.getInstance();
        startDate.set(1900, 0, 1);
        Calendar endDate = Calendar.getInstance();
        // Setting today's year, month and day again keeps the current time of day, so the range
        // ends at today.
        endDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
        mPickerView = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                childBirthday.setText(getTime(date));
                childBirthday.setTextColor(activity.getResources().getColor(R.color.lm_edt_data_color));
                checkSubmitClickable.timePickerSelect();
            }
        })
                .setType(new boolean[]{true, true, true, false, false, false})// 只显示年月日
                .isCyclic(true)//循环滚动
                .setContentSize(18)
                .setRangDate(startDate, endDate)//起始终止年月日设定
                .isCyclic(false)//循环与否
                .build();
    }
    private static void initInterface(CheckSubmitClickable clickAble){
        checkSubmitClickable=clickAble;
    }
    /**
     * The yyyy-MM-dd output is the form setSavedBirthdayTime splits on '-' to restore a date.
     */
    private static String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    public static void showPickView() {//弹出时间选择器
        mPickerView.show();
    }

    /**
     * An empty string presets the picker to now; any other value must be yyyy-MM-dd and is parsed
     * by setSavedBirthdayTime.
     */
    public static void setDefaultTime(String birthTimeFromKOP){
        Calendar selectedDate = Calendar.getInstance();
        if (birthTimeFromKOP.isEmpty()) {
            mPickerView.setDate(selectedDate);
        }else{
            setSavedBirthdayTime(birthTimeFromKOP);
        }
    }

    /**
     * 隐藏键盘
     */
    public static void hintKeyBoard(Activity activity) {
        //拿到InputMethodManager
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //如果window上view获取焦点 && view不为空
        if (imm.isActive() && activity.getCurrentFocus() != null) {
            //拿到view的token 不为空
            if (activity.getCurrentFocus().getWindowToken() != null) {
                //表示软键盘窗口总是隐藏，除非开始时以SHOW_FORCED显示。
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private static void setSavedBirthdayTime(String strFromKOP) {
        String splitTimeStr="-";
        String[] savedBirthTime = strFromKOP.split(splitTimeStr);
        // Fewer than three '-' parts, or a non-numeric part, throws here before any range check.
        int year = Integer.parseInt(savedBirthTime[0]);
        int month = Integer.parseInt(savedBirthTime[1]);
        int day = Integer.parseInt(savedBirthTime[2]);
        Calendar calendar = Calendar.getInstance();
        String savedTime=savedBirthTime[0] + savedBirthTime[1] + savedBirthTime[2];
        String saved19000101="19000101";
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
        long saveTimeSec = 0;
        long time19000101 = 0;
        try {
            saveTimeSec = dataFormat.parse(savedTime).getTime();
            // One millisecond before 1900-01-01, so that date itself passes the strict
            // greater-than check below.
            time19000101 = dataFormat.parse(saved19000101).getTime() - 1;
        } catch (ParseException e) {
            // On a parse failure the value stays 0, which the check below rejects, leaving the
            // picker on the current date.
            e.printStackTrace();
        }
        // 只接受 1900-01-01 到当前时间之间的已保存日期
        if (saveTimeSec != 0 && saveTimeSec < Calendar.getInstance().getTimeInMillis()
                && time19000101 != 0 && saveTimeSec > time19000101) {
            // Calendar months start at 0, so "2015-03-07" becomes set(2015, 2, 7).
            calendar.set(year, month - 1, day);
        }
        mPickerView.setDate(calendar);
    }

    /**
     * Implemented by the caller of initTimePicker; timePickerSelect runs after the picked date is
     * written to the TextView.
     */
    public interface CheckSubmitClickable{
        void timePickerSelect();
    }
}
