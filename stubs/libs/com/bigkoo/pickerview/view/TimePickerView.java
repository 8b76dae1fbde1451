// Stand-in for the picker-view library (com.bigkoo.pickerview), written from the app's call sites.
// The date is picked with the framework DatePickerDialog.
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Offers only year, month and day, leaving out the time wheels the library would show; with the
 * day flag off, the day becomes 1.
 */
public class TimePickerView {
    private final Context context;
    private final OnTimeSelectListener listener;
    private final String title;
    private final boolean[] type;
    private Calendar date = Calendar.getInstance();

    public TimePickerView(Context context, OnTimeSelectListener listener, String title, boolean[] type) {
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.type = type;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public void show() {
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                boolean withDay = type == null || type.length < 3 || type[2];
                if (listener != null) {
                    listener.onTimeSelect(new GregorianCalendar(year, month, withDay ? day : 1).getTime(), view);
                }
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        dialog.show();
    }
}
