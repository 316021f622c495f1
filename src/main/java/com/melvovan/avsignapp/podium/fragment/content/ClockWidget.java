/*
 * Shows either a digital clock with a date line or an analog clock inside a display zone, chosen
 * and styled by the fragment's arguments. onCreateView reads the arguments through setParams, can
 * turn the root a quarter turn, and paints the gradient background. It then either shows the
 * digital block and fills it through showDate, or shows the analog frame at a size picked from
 * SIZE. A receiver registered in onResume and removed in onPause calls showDate on each per-minute
 * tick, so the date line follows the day. Text sizes come from the smaller zone side converted to
 * dp.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class ClockWidget extends Fragment {

    /**
     * Inflated root. showDate looks its views up here.
     */
    View mView;
    String MARGIN, TYPE, START_COLOR,
            END_COLOR, TIME_FORMAT, FORE_COLOR, SECOND_HAND, OPACITY, SIZE;
    private Activity mActivity;
    private Integer HEIGHT, WIDTH;
    private boolean isROTATE = false;
    private final MyDateChangeReceiver mDateReceiver = new MyDateChangeReceiver();

    public ClockWidget() {
        // Required empty public constructor
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_clock_widget, container, false);

        // Must run before the rest of onCreateView, which reads the fields it fills in.
        setParams();
        RelativeLayout rl = mView.findViewById(R.id.clock_root_rl);

        if (isROTATE) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(HEIGHT, WIDTH);
            params.gravity = Gravity.CENTER;
            rl.setRotation(270);
            rl.setLayoutParams(params);
        }
        setGradientColor(rl);
        // TYPE must not be null. Any value other than "digital" selects the analog clock.
        if (TYPE.equals("digital")) {
            mView.<LinearLayout>findViewById(R.id.digital_clock).setVisibility(View.VISIBLE);
            showDate();
        } else {
            int mHeight, mWidth;
            // A switch on a String throws NullPointerException when SIZE is null. "large" fills
            // the parent, "small" uses 149 and any other value uses 269, in pixels as LayoutParams
            // take them.
            switch (SIZE) {
                case "large":
                    mHeight = mWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
                case "small":
                    mHeight = mWidth = 149;
                    break;
                default:
                    mHeight = mWidth = 269;
                    break;
            }
            FrameLayout fl = mView.findViewById(R.id.analogClock_fl);
            fl.setVisibility(View.VISIBLE);
            // The cast requires the frame's parent to be a RelativeLayout. Only the height and
            // width are replaced; the frame's other layout rules are kept.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fl.getLayoutParams();
            params.height = mHeight;
            params.width = mWidth;
            fl.setLayoutParams(params);
        }

        return mView;
    }

    /**
     * Writes the date as the full weekday, full month name, unpadded day and four-digit year, in
     * the device's default locale. It then recolours and rescales the views. The TextClock keeps
     * its own time, so only the date line needs these refreshes.
     */
    void showDate() {
        TextClock tcTime = mView.findViewById(R.id.textClock);
        TextView tvDate = mView.findViewById(R.id.date_tv);

        SimpleDateFormat simpleDateFormat
                = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault());
        String sDate = simpleDateFormat.format(new Date());

        tvDate.setText(sDate);
        // FORE_COLOR colours only the time. The date keeps the colour from the layout.
        tcTime.setTextColor(Color.parseColor(FORE_COLOR));
        scaleWidget(tcTime, tvDate);
    }

    private void scaleWidget(TextClock tcTime, TextView tvDate) {
        // scale by the smaller side of the zone
        float widget_size_calculator = WIDTH > HEIGHT ? convertPixelsToDp(HEIGHT) : convertPixelsToDp(WIDTH);
        // Each size divides the same base. For a 1920 by 1080 px zone at 160 dpi the base is 1080.
        // "large" then gives 540 sp time and 180 sp date, "small" gives 216 and 67.5, and the
        // default gives 360 and 120.
        switch (SIZE) {
            case "large":
                tcTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, widget_size_calculator / 2);
                tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, widget_size_calculator / 6);
                break;
            case "small":
                tcTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, widget_size_calculator / 5);
                tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, widget_size_calculator / 16);
                break;
            default:
                tcTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, widget_size_calculator / 3);
                tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, widget_size_calculator / 9);
                break;
        }
    }

    public float convertPixelsToDp(float px) {

        // Before onAttach, or after onDetach has cleared mActivity, the value comes back
        // unconverted, as if the density were 1.
        if (mActivity != null) {
            float v_density = mActivity.getResources().getDisplayMetrics().densityDpi / 160f;
            return px / v_density;
        }
        return px;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Clears Fragment's private mChildFragmentManager field by reflection. A missing or
            // inaccessible field makes detaching throw a RuntimeException that wraps the cause.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        // Cleared after the reflection step, so from here on convertPixelsToDp returns pixels
        // unchanged.
        mActivity = null;
    }

    //  set Background Gradient color
    public void setGradientColor(View view_to_set_grd) {
        // Top-to-bottom gradient. Color.parseColor throws IllegalArgumentException for text it
        // cannot parse.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.parseColor(START_COLOR),
                Color.parseColor(END_COLOR)
        });
        gradient.setShape(GradientDrawable.RECTANGLE);
        view_to_set_grd.setBackground(gradient);
    }

    public void setParams() {
        // getArguments must not be null. Missing string keys read as null, missing ints as 0 and a
        // missing boolean as false.
        Bundle m_bundle = getArguments();
        MARGIN = m_bundle.getString("margin");
        TYPE = m_bundle.getString("type");
        START_COLOR = getArguments().getString("bgStartColor");
        END_COLOR = getArguments().getString("bgEndColor");
        TIME_FORMAT = m_bundle.getString("timeFormat");
        FORE_COLOR = m_bundle.getString("foreColor");
        SECOND_HAND = m_bundle.getString("second_hand");
        OPACITY = m_bundle.getString("opacity");
        SIZE = m_bundle.getString("size");
        isROTATE = getArguments().getBoolean("isRotate");

        HEIGHT = m_bundle.getInt("zone_height_px");
        WIDTH = m_bundle.getInt("zone_width_px");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each per-minute tick refreshes the date line through showDate. onPause removes the
        // receiver again.
        getActivity().registerReceiver(mDateReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which registers it again.
        getActivity().unregisterReceiver(mDateReceiver);
    }

    /**
     * An inner class, so it can call showDate on its own fragment. Registered without a handler,
     * it runs on the main thread.
     */
    public class MyDateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showDate();
        }
    }
}
