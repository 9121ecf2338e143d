/*
 * Lets the user pick a time slot from three wheels: one of the next seven days starting tomorrow,
 * an hour from 10 to 19, and a minute in five-minute steps. The constructor inflates the layout
 * and setDelegate builds the adapters and wires the buttons. OK formats the choice as a date, a
 * space and hour:minute and passes it to the listener, while Cancel closes without calling it.
 */
package com.zenronix.app.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenronix.app.R;
import com.zenronix.app.utils.CustomCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * 时间选择控件
 */
public class CustomTimePickerDialog extends Dialog implements View.OnClickListener {
    Context context;
    private View rootView;
    private WheelView wvDay;
    private WheelView wvHour;
    private WheelView wvMinute;
    private Button btnOK;
    private Button btnCancel;

    NumericWheelAdapter hourAdapter;
    ArrayWheelAdapter<String> minuteAdapter;
    ArrayWheelAdapter<CustomCalendar> dayAdapter;

    /**
     * Text size applied to all three adapters.
     */
    private int textSize = 20;
    /**
     * Twelve labels from 00 to 55 in steps of five; the minute wheel's index selects one directly.
     */
    String[] minArr = new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};

    /**
     * Filled by setDelegate, one entry per day-wheel item.
     */
    CustomCalendar[] calendars;

    private OnTimeSetLinetener linetener;

    public interface OnTimeSetLinetener {
        void onTimeSet(String time);
    }

    public CustomTimePickerDialog(Context context, OnTimeSetLinetener linetener, String title) {
        super(context);
        this.context = context;
        this.linetener = linetener;
        // A null title falls back to the default prompt.
        if (title == null) {
            setTitle("请选择时间");
        } else {
            setTitle(title);
        }
        rootView = View.inflate(context, R.layout.dlg_datetime_picker, null);
        wvHour = (WheelView) rootView.findViewById(R.id.wv_hour);
        wvDay = (WheelView) rootView.findViewById(R.id.wv_day);
        wvMinute = (WheelView) rootView.findViewById(R.id.wv_min);
        btnOK = (Button) rootView.findViewById(R.id.btn_ok);
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);

        setDelegate();
        addContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void setDelegate() {
        // Covers the hours 10 through 19 for the hour wheel.
        hourAdapter = new NumericWheelAdapter(context, 10, 19);
        hourAdapter.setTextSize(textSize);
        minuteAdapter = new ArrayWheelAdapter<>(context, minArr);
        minuteAdapter.setTextSize(textSize);

        calendars = new CustomCalendar[7];
        CustomCalendar today = new CustomCalendar();
        // Entry i is today shifted by i + 1 days, so the first item is tomorrow and the seventh is
        // a week ahead.
        for (int i = 0; i < 7; i++) {
            CustomCalendar day = (CustomCalendar) today.clone();
            day.add(Calendar.DATE, (i + 1));
            Log.d("ASM", day.toString());
            calendars[i] = day;
        }
        dayAdapter = new ArrayWheelAdapter<>(context, calendars);
        dayAdapter.setTextSize(textSize);

        wvDay.setViewAdapter(dayAdapter);
        wvHour.setViewAdapter(hourAdapter);
        wvMinute.setViewAdapter(minuteAdapter);

        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The day-wheel index picks the matching calendar, which is formatted as
                // year-month-day.
                String day = sdf.format(calendars[wvDay.getCurrentItem()].getTime());
                // For example, day index 0, hour index 4 and minute index 6 give tomorrow's date
                // followed by " 14:30".
                String hour = hourAdapter.getItemText(wvHour.getCurrentItem()).toString();
                String min = minArr[wvMinute.getCurrentItem()];
                linetener.onTimeSet(day + " " + hour + ":" + min);
                dismiss();
                break;

            case R.id.btn_cancel:
                // Cancel closes the dialog without calling the listener.
                dismiss();
                break;
        }
    }
}
