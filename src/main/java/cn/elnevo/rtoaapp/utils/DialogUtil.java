/*
 * Date and date-time pickers that start from the TextView's current text, write the chosen value
 * back in a fixed pattern, and for the date-only picker then run a DoAfter callback. readDate
 * supplies the shared starting Calendar.
 */
package cn.elnevo.rtoaapp.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The alert helpers of util/DialogUtil, plus date pickers; each call builds and shows a new dialog
 * and keeps no reference to it.
 */
public class DialogUtil extends cn.elnevo.rtoaapp.util.DialogUtil {

    /**
     * 选择日期后执行
     */
    public interface DoAfter {
        void doAfter();
    }

    /**
     * 选择日期，写入textView后执行doAfter
     * @param type 1 年(yyyy)，2 月(yyyy-MM)，3 日(yyyy-MM-dd)
     */
    public static void showDateDialog(Context mContext, final TextView textView, int type, final DoAfter doAfter) {
        String[] patterns = {"yyyy", "yyyy-MM", "yyyy-MM-dd"};
        // type must be 1 to 3; any other value throws ArrayIndexOutOfBoundsException. The same
        // pattern both parses the current text and formats the result.
        final SimpleDateFormat sdf = new SimpleDateFormat(patterns[type - 1], Locale.getDefault());
        final Calendar calendar = readDate(sdf, textView);
        new DatePickerDialog(mContext, (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            textView.setText(sdf.format(calendar.getTime()));
            // Runs only when a date is set; cancelling the dialog skips doAfter.
            doAfter.doAfter();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * 选择日期和时间，写入textView(yyyy-MM-dd HH:mm)
     */
    public static void showDateTimeDialog(final Context mContext, final TextView textView) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        final Calendar calendar = readDate(sdf, textView);
        new DatePickerDialog(mContext, (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            // The time picker opens only after a date is chosen. It uses 24-hour mode and starts
            // from the time already in the field.
            new TimePickerDialog(mContext, (view1, hourOfDay, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                textView.setText(sdf.format(calendar.getTime()));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    // 以控件中已有的日期为初始值，没有时为当前时间
    private static Calendar readDate(SimpleDateFormat sdf, TextView textView) {
        Calendar calendar = Calendar.getInstance();
        try {
            // Empty or mismatched text throws ParseException and keeps the current time. A
            // successful parse fills only the pattern's fields: "2023-05" with yyyy-MM gives the
            // first of May.
            calendar.setTime(sdf.parse(textView.getText().toString()));
        } catch (ParseException e) {
            // 使用当前时间
        }
        return calendar;
    }
}
