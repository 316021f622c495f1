/*
 * Shows a card with the day of the month, the weekday and the month and year inside a display
 * zone, sized and coloured from the fragment's arguments. onCreateView reads the arguments through
 * setParams, can turn the root a quarter turn, and paints a two-colour vertical gradient. It then
 * rescales the text for small zones and fills the labels through startCalendar. After onResume
 * registers a receiver for the system's per-minute time tick, each tick calls startCalendar again
 * so the labels follow the date. onDetach unregisters that receiver.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.melvovan.avsignapp.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarWidget extends Fragment {

    /**
     * Inflated root. startCalendar looks its labels up here, so it can only run after onCreateView
     * has set this field.
     */
    private View mView;
    private Activity mActivity;
    private String START_COLOR, END_COLOR;
    /**
     * Zone size in pixels, read from the arguments. When the zone is rotated, the two values are
     * used swapped as the layout's width and height.
     */
    private Integer HEIGHT, WIDTH;
    private boolean isROTATE = false;
    /**
     * A single instance, so the object passed to registerReceiver is the same one later passed to
     * unregisterReceiver.
     */
    private final MyDateChangeReceiver mDateReceiver = new MyDateChangeReceiver();


    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_calendar_widget, container, false);

        // Must run before the steps below, which read HEIGHT, WIDTH, isROTATE and the colours that
        // it fills in.
        setParams();

        RelativeLayout rl = mView.findViewById(R.id.calender_root_rl);

        if (isROTATE) {
            // Width and height are swapped because the layout is then turned by 270 degrees. For a
            // zone 1080 px wide and 1920 px high, the layout is 1920 wide and 1080 high, and after
            // the turn it covers the zone. CENTER keeps the turned box centred in its parent
            // FrameLayout.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(HEIGHT, WIDTH);
            params.gravity = Gravity.CENTER;
            rl.setRotation(270);
            rl.setLayoutParams(params);
        }
        setGradientColor(rl);

        // scale by the smaller side of the zone
        float calCulateSp = WIDTH > HEIGHT ? convertPixelsToDp(HEIGHT) : convertPixelsToDp(WIDTH);
        TextView dayom_tv, dayot_tv, dayof_tv;
        dayom_tv = mView.findViewById(R.id.day_om_tv);
        dayot_tv = mView.findViewById(R.id.day_ow_tv);
        dayof_tv = mView.findViewById(R.id.month_year_tv);
        // If the smaller zone side is 256 dp or more, the text keeps the sizes from the layout
        // file. Only smaller zones are rescaled.
        if (calCulateSp < 256) {
            // getTextSize returns pixels, so this ratio is dp over px. With a 200 dp side and a
            // 100 px day number, sp_multi is 2. That gives a 280 sp day number, top and bottom
            // margins of -120 px, and 60 sp for the other lines.
            float sp_multi = calCulateSp / dayom_tv.getTextSize();
            float mult_dayom = 140f * sp_multi;
            int px_margin = (int) (-60 * sp_multi);
            float text_int_multi = 30f * sp_multi;
            dayom_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mult_dayom);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dayom_tv.getLayoutParams();
            // The negative top and bottom margins reduce the vertical space around the enlarged
            // day number, scaled with the text.
            params.setMargins(0, px_margin, 0, px_margin);
            dayom_tv.setLayoutParams(params);

            dayot_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_int_multi);
            dayof_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_int_multi);
            // The TextClock gets the same size as the weekday and month lines.
            mView.<TextClock>findViewById(R.id.textClock).setTextSize(TypedValue.COMPLEX_UNIT_SP, text_int_multi);
        }

        // Fills the labels now. Later refreshes come from the tick receiver.
        startCalendar();

        return mView;
    }

    /**
     * Reads the current date and rewrites all three labels. Called from onCreateView and from
     * every tick.
     */
    void startCalendar() {
        // getTimeInMillis is an instant that does not depend on the zone it was read in. Because
        // calendar below is built with getInstance(), its fields are read in the device's default
        // time zone.
        long millis = Calendar.getInstance(TimeZone.getTimeZone("EST")).getTimeInMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        TextView dayom_tv, dayot_tv, dayof_tv;
        dayom_tv = mView.findViewById(R.id.day_om_tv);
        dayot_tv = mView.findViewById(R.id.day_ow_tv);
        dayof_tv = mView.findViewById(R.id.month_year_tv);

        // The day of the month as plain digits, with no leading zero.
        dayom_tv.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));

        // Writes the English weekday name. The seven cases cover every value DAY_OF_WEEK returns.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                dayot_tv.setText("Monday");
                break;
            case Calendar.TUESDAY:
                dayot_tv.setText("Tuesday");
                break;
            case Calendar.WEDNESDAY:
                dayot_tv.setText("Wednesday");
                break;
            case Calendar.THURSDAY:
                dayot_tv.setText("Thursday");
                break;
            case Calendar.FRIDAY:
                dayot_tv.setText("Friday");
                break;
            case Calendar.SATURDAY:
                dayot_tv.setText("Saturday");
                break;
            case Calendar.SUNDAY:
                dayot_tv.setText("Sunday");
                break;
        }
        // MONTH is zero-based (JANUARY is 0). Each case writes the English month name, a comma and
        // the year.
        switch (calendar.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                dayof_tv.setText("January, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.FEBRUARY:
                dayof_tv.setText("February, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.MARCH:
                dayof_tv.setText("March, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.APRIL:
                dayof_tv.setText("April, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.MAY:
                dayof_tv.setText("May, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.JUNE:
                dayof_tv.setText("June, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.JULY:
                dayof_tv.setText("July, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.AUGUST:
                dayof_tv.setText("August, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.SEPTEMBER:
                dayof_tv.setText("September, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.OCTOBER:
                dayof_tv.setText("October, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.NOVEMBER:
                dayof_tv.setText("November, " + calendar.get(Calendar.YEAR));
                break;
            case Calendar.DECEMBER:
                dayof_tv.setText("December, " + calendar.get(Calendar.YEAR));
                break;
        }
    }

    private void setParams() {
        // getArguments must not be null here. A missing int key reads as 0 and a missing boolean
        // as false.
        HEIGHT = getArguments().getInt("zone_height_px");
        WIDTH = getArguments().getInt("zone_width_px");
        START_COLOR = getArguments().getString("bgStartColor");
        END_COLOR = getArguments().getString("bgEndColor");
        isROTATE = getArguments().getBoolean("isRotate");
    }

    public float convertPixelsToDp(float px) {
        // densityDpi divided by 160 is the dp-to-px scale. At 320 dpi it is 2, so 1080 px become
        // 540 dp. mActivity is set in onAttach, which runs before onCreateView.
        float v_density = mActivity.getResources().getDisplayMetrics().densityDpi / 160f;
        return px / v_density;
    }

    //  set Background Gradient color
    public void setGradientColor(View view_to_set_grd) {
        // Builds a two-stop gradient from top to bottom. Color.parseColor throws
        // IllegalArgumentException for colour text it cannot parse.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.parseColor(START_COLOR),
                Color.parseColor(END_COLOR)
        });
        gradient.setShape(GradientDrawable.RECTANGLE);
        view_to_set_grd.setBackground(gradient);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for convertPixelsToDp.
        this.mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removes the tick receiver that onResume registered on the same activity.
        getActivity().unregisterReceiver(mDateReceiver);

        try {
            // Clears Fragment's private mChildFragmentManager field by reflection. If the field is
            // absent or cannot be set, detaching throws a RuntimeException that wraps the cause.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The system sends ACTION_TIME_TICK once a minute, and it can only be received by a
        // receiver registered in code, as here.
        getActivity().registerReceiver(mDateReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * An inner class, not static, so it can call startCalendar on its own fragment. Without a
     * handler argument, onReceive runs on the main thread, where the views may be changed.
     */
    public class MyDateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCalendar();
        }
    }
}
