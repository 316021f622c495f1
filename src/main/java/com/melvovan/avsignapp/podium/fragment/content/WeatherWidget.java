/*
 * Shows the current weather for the coordinates in the fragment arguments and refreshes it every
 * hour. onCreateView reads the arguments, may rotate the root, finds the views, builds a Timer
 * that is not yet scheduled, paints the gradient background and sends the first request. Each
 * successful response parses values into string fields, and showWeather writes them to the views
 * and then snapshots the container into a bitmap. The _FirstTime flag is reset by setTimers and
 * cleared by StartRepeatingCall, so the first response after each new timer schedules it. onPause
 * cancels the timer and stops the Volley queue, and onResume rebuilds both and asks again.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWidget extends Fragment {

    /**
     * Host activity, kept from onAttach until onDestroyView; the response handler uses it to build
     * a new queue when onPause has dropped the old one.
     */
    private Activity mActivity;
    /**
     * Volley queue for weather requests; it is null between onPause and onResume, so every place
     * that uses it checks first.
     */
    private RequestQueue requestQueue;
    private double LATITUDE, LONGITUDE;
    /**
     * Argument strings and parsed response values; MAIN, ICON, SPEED, HUMIDITY, DESCRIPTION and
     * TEMPERATURE stay null until the first successful response, and after a failed call they keep
     * their last values.
     */
    private String WEATHER_CITY, WEATHER_COUNTRY, NO_TRANSFORM,
            SCALE, START_COLOR, END_COLOR, MARGIN, FORE_COLOR
            , MAIN
            , ICON
            , SPEED
            , HUMIDITY
            , DESCRIPTION
            , TEMPERATURE;

    private JsonObjectRequest requestCountry, requestWeather;
    private TextView name, desc, city, temp, country, wind, humidity;
    /**
     * Hourly timer and its task; setTimers makes both and onPause drops them, and a TimerTask can
     * be scheduled only once.
     */
    private Timer t;
    private TimerTask tt;
    private RelativeLayout relativeLayout_container;
    /**
     * Zone size in pixels; both are 0 when the arguments lack them.
     */
    private Integer HEIGHT, WIDTH;
    private boolean isROTATE = false;
    FrameLayout mView;
    /**
     * True while the current timer has not been scheduled yet.
     */
    Boolean _FirstTime = true;
    SavingCaughtException savingCaughtException;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = (FrameLayout) inflater.inflate(R.layout.fragment_weather_widget, container, false);

        // The queue can outlive an earlier view, so a new one is made only when it is missing.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());

        // Arguments must be read first, because the rotation, the gradient and the request below
        // all use them.
        setParams();
        // Rotated zones turn the root 270 degrees and centre it in a HEIGHT x WIDTH box.
        if (isROTATE) {
            RelativeLayout rl = mView.findViewById(R.id.weather_root_rl);
            // Width and height are swapped so that the turned root fills the zone: in a zone 1080
            // px wide and 200 px tall, the root is laid out 200 wide and 1080 tall and shows as
            // 1080 by 200 after the turn.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(HEIGHT, WIDTH);
            params.gravity = Gravity.CENTER;
            rl.setRotation(270);
            rl.setLayoutParams(params);
        }

        setChildrenViews();
        // The timer is built here (and in onResume after a pause); it is scheduled after its first
        // response, in showWeather or, for a failed call, in onErrorResponse.
        setTimers();
        setGradientColor();

        city.setSelected(true);
        callWeatherAPI();
        return mView;
    }

    private void setTimers() {
        //Call Weather API every hour
        t = new Timer();
        // Each run calls the API on the timer's background thread; Volley delivers the response on
        // the main thread, where the views are touched.
        tt = new TimerTask() {
            @Override
            public void run() {
                callWeatherAPI();
            }
        };
        // The new timer is scheduled by the next response.
        _FirstTime = true;

    }

    private void setChildrenViews() {
        //Get the TextViews & RelativeLayout.
        temp = mView.findViewById(R.id.temperature_tv);
        country = mView.findViewById(R.id.country_tv);
        city = mView.findViewById(R.id.city_tv);
        name = mView.findViewById(R.id.weather_name_tv);
        desc = mView.findViewById(R.id.weather_desc_tv);
        humidity = mView.findViewById(R.id.humidity_tv);
        wind = mView.findViewById(R.id.wind_tv);
        TextView degree = mView.findViewById(R.id.degree);

        ImageView imageView = mView.findViewById(R.id.weather_icon_iv);

        relativeLayout_container = mView.findViewById(R.id.weather_container);
    }

    private void showWeather() {
        // Every value here is a string set by the response handler, so this runs only after a
        // successful parse.
        temp.setText(String.format("%s", TEMPERATURE));
        city.setText(WEATHER_CITY);
        city.setSelected(true);
        country.setText(WEATHER_COUNTRY);
        country.setSelected(true);
        name.setText(MAIN);
        // Long descriptions are hidden, not cut: a 10-character text is shown, while a
        // 23-character one makes the view GONE.
        if (DESCRIPTION.length() <= 16) {
            desc.setText(DESCRIPTION);
            desc.setVisibility(View.VISIBLE);
        } else
            desc.setVisibility(View.GONE);

        // "%%" prints a literal percent sign, so a humidity of "80" becomes "Humidity: 80%".
        humidity.setText(String.format("Humidity: %s%%", HUMIDITY));
        wind.setText(String.format("Wind: %sMph", SPEED));
        setIcons();
        // Hourly refresh starts after the first response since the timer was made; a failed call
        // starts it in onErrorResponse.
        StartRepeatingCall();
        try {
            // The container is drawn into the bitmap shown by weather_bitmap; if there is not
            // enough memory for it, the OutOfMemoryError is saved through savingCaughtException
            // and the snapshot is skipped.
            Bitmap bitmap = loadBitmapFromView(relativeLayout_container);
            ((ImageView) mView.findViewById(R.id.weather_bitmap)).setImageBitmap(bitmap);
        } catch (OutOfMemoryError e) {
            savingCaughtException.saveErrorMessage(e.toString());
        }

    }

    /**
     * Measures the view with no size limit so it takes its own wrapped size, lays it out at the
     * origin, and draws it on a new ARGB_8888 bitmap of exactly that size at four bytes per pixel,
     * so 400 by 200 px takes 320,000 bytes. The view keeps the wrap-content layout params set
     * here.
     */
    public Bitmap loadBitmapFromView(View v) {
        v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }

    /**
     * Maps icon codes from the weather response to drawables; "d" and "n" share art except 01 and
     * 02. Unknown codes make the image invisible, and known codes visible again.
     */
    private void setIcons() {
        ImageView imageView = mView.findViewById(R.id.weather_icon_iv);
        imageView.setVisibility(View.VISIBLE);
        // Runs only from showWeather, after the response has set ICON.
        switch (ICON) {
            case "01d":
                imageView.setImageResource(R.drawable.ic_w01d);
                break;
            case "02d":
                imageView.setImageResource(R.drawable.ic_w02d);
                break;
            case "03d":
            case "04d":
            case "03n":
            case "04n":
                imageView.setImageResource(R.drawable.ic_w0304);
                break;
            case "09d":
            case "09n":
            case "10d":
            case "10n":
                imageView.setImageResource(R.drawable.ic_w0910);
                break;
            case "01n":
                imageView.setImageResource(R.drawable.ic_w01n);
                break;
            case "02n":
                imageView.setImageResource(R.drawable.ic_w02n);
                break;
            case "11d":
            case "11n":
                imageView.setImageResource(R.drawable.ic_w11);
                break;
            case "13d":
            case "13n":
                imageView.setImageResource(R.drawable.ic_w13);
                break;
            case "50d":
            case "50n":
                imageView.setImageResource(R.drawable.ic_w50);
                break;
            default:
                imageView.setVisibility(View.INVISIBLE);
                break;
        }

    }

    /**
     * Called once per view; getInt and getBoolean give 0 and false for missing keys, and the error
     * saver is made here before any response can need it.
     */
    private void setParams() {
        LATITUDE = getArguments().getDouble("lat");
        LONGITUDE = getArguments().getDouble("lon");
        WEATHER_CITY = getArguments().getString("city");
        WEATHER_COUNTRY = getArguments().getString("country");
        NO_TRANSFORM = getArguments().getString("noTransform");
        SCALE = getArguments().getString("scale");
        START_COLOR = getArguments().getString("bgStartColor");
        END_COLOR = getArguments().getString("bgEndColor");
        MARGIN = getArguments().getString("margin");
        FORE_COLOR = getArguments().getString("foreColor");
        HEIGHT = getArguments().getInt("zone_height_px");
        WIDTH = getArguments().getInt("zone_width_px");
        isROTATE = getArguments().getBoolean("isRotate");
        savingCaughtException = new SavingCaughtException(getActivity());
    }


    private void callWeatherAPI() {

        // The coordinates are appended as Java doubles such as 51.5 and -0.12, and units=metric
        // makes the service report Celsius and metres per second.
        String weatherURL = "https://api.openweathermap.org/data/2.5/weather?lat=" + LATITUDE + "&lon=" + LONGITUDE + "&units=metric&appid=" + getString(R.string.Weather_API_UID);

        requestWeather = new JsonObjectRequest(Request.Method.GET, weatherURL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any other code leaves the views as they are; a missing key throws
                    // JSONException, which is printed and saved.
                    if (response.getInt("cod") == 200) {

                        if (requestQueue == null)
                            requestQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
                        // Only the first entry of the weather array is read.
                        MAIN = response.getJSONArray("weather").getJSONObject(0).getString("main");
                        DESCRIPTION = response.getJSONArray("weather").getJSONObject(0).getString("description");
                        ICON = response.getJSONArray("weather").getJSONObject(0).getString("icon");

                        float temp = Float.parseFloat(response.getJSONObject("main").getString("temp"));
                        //if scaleC true show C otherwise convert the C to F my multiply by 9/5 add 32
                        float temper;
                        // Any scale other than "C" counts as Fahrenheit, so 20.4 becomes 20.4 × 9
                        // / 5 + 32 = 68.72 and rounds to "69"; with "C" it rounds to "20".
                        if (!SCALE.equals("C"))
                            temper = temp * 9 / 5 + 32;
                        else temper = temp;

                        TEMPERATURE = Integer.toString(Math.round(temper));
                        // Humidity is kept as the raw string; a wind of 5.1 m/s becomes 11.41 mph
                        // and rounds to "11".
                        HUMIDITY = response.getJSONObject("main").getString("humidity");
                        // Metric wind speed is in m/s, shown in miles per hour: 1 m/s = 2.23694 mph.
                        SPEED = Integer.toString(Math.round(Float.parseFloat(response.getJSONObject("wind").getString("speed")) * 2.23694f));
                        showWeather();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    savingCaughtException.saveErrorMessage(ex.toString());
                }
            }
        }, new Response.ErrorListener() {

            // On network errors the views keep the last values; a failed first call still starts
            // the hourly refresh, which asks again.
            @Override
            public void onErrorResponse(VolleyError error) {
                StartRepeatingCall();
            }
        });

        // With caching off, each hourly call fetches fresh data instead of reusing a stored
        // response.
        requestWeather.setShouldCache(false);
        // The hourly call runs on the timer's thread, while onPause may drop the queue.
        RequestQueue queue = requestQueue;
        if (queue != null)
            queue.add(requestWeather);
    }


    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
     * strings it does not know. Rotated zones get a left-to-right gradient and other zones a
     * top-to-bottom one, both from START_COLOR to END_COLOR, set on the frame, which is never
     * turned.
     */
    public void setGradientColor() {
        GradientDrawable gradientDrawable;

        if (isROTATE) {
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.parseColor(START_COLOR), Color.parseColor(END_COLOR)});
        } else {
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor(START_COLOR), Color.parseColor(END_COLOR)});
        }
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        mView.setBackground(gradientDrawable);
    }


    /**
     * Schedules the timer once, on the first response since it was made; later responses leave it.
     */
    void StartRepeatingCall() {
        // Timer throws IllegalStateException if the same task is scheduled twice, so the flag
        // limits this to one schedule per timer.
        if (!_FirstTime) return;
        _FirstTime = false;
        // A response that arrives while paused clears the flag here but schedules nothing;
        // setTimers sets the flag again on resume.
        if (t != null) {
            // The first run comes one hour after this response and then one every hour; at fixed
            // rate, runs missed during a stall are made up back to back.
            int delay = 3600000; // 1 hr
            int period = 3600000;
            t.scheduleAtFixedRate(tt, delay, period);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so the response handler can build a queue from the application context.
        mActivity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // After onPause cancelled the timer and dropped the queue, both are made again and the
        // weather is asked for, whose response schedules the new timer.
        if (t == null) {
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
            setTimers();
            callWeatherAPI();
        }
    }

    @Override
    public void onPause() {
        // Cancelling leaves a Timer unusable, so t is set to null and StartRepeatingCall then
        // skips scheduling until onResume makes a new one.
        if (t != null) {
            // purge removes cancelled tasks from the timer's queue, and tt is cancelled as well so
            // it cannot run again.
            t.cancel();
            t.purge();
            tt.cancel();
            t = null;
        }
        if (requestQueue != null)
            requestQueue.stop();
        requestQueue = null;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view and activity references are cleared, then cancelAll cancels queued requests
        // tagged with the activity, and the weather request is cancelled itself so Volley delivers
        // no response for it.
        mView = null;
        mActivity = null;
        if (requestQueue != null)
            requestQueue.cancelAll(getActivity());
        requestQueue = null;
        if (requestCountry != null)
            requestCountry.cancel();
        if (requestWeather != null)
            requestWeather.cancel();
        requestCountry = null;
        requestWeather = null;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets Fragment's private mChildFragmentManager field to null through reflection; if
            // the field is missing or cannot be accessed, the error is rethrown as a
            // RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
