/*
 * Shows a scrolling ticker of stock quotes in a WebView. callStocksAPI asks the IEX Cloud batch
 * quote endpoint for the configured symbols through a Volley queue, turns each quote into a
 * Company and renders them as a coloured HTML marquee over a gradient. The first answer or failure
 * after a timer is made schedules that timer to ask again after three minutes and then every four
 * hours. onPause cancels the timer and all queued requests and drops the queue; after a pause,
 * onResume makes both again and asks at once.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class StocksWidget extends Fragment {
    WebView feed;
    View mView;
    /**
     * Nulled by onPause; recreated by onCreateView, onResume or a response.
     */
    private RequestQueue requestQueue;
    int WGT_HEIGHT;
    private String SYMBOLS, WRITING_DIRECTION, SCROLL_SPEED, START_COLOR, END_COLOR;
    private Integer HEIGHT, WIDTH;

    Timer timer;
    TimerTask timerTask;
    /**
     * True until the current timer has been scheduled; read and cleared by StartRepeatingCall.
     */
    Boolean firstTime = true;
    private boolean isROTATE = false;

    /**
     * Held from onAttach to onDetach for the application context Volley needs.
     */
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_stocks_widget, container, false);
        feed = mView.findViewById(R.id.stocks_feed_wv);
        feed.setSelected(true);
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
        }

        setParams();

        // The view gets the zone's height as width and the zone's width as height, so after the
        // 270 degree turn it fills the zone.
        if(isROTATE) {
            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(HEIGHT, WIDTH);
            parms.gravity = Gravity.CENTER;
            feed.setRotation(270);
            feed.setLayoutParams(parms);
        }

        // The timer must exist before the call, since the call's answer schedules it.
        setTimers();
        callStocksAPI();

        return mView;
    }

    private void setTimers() {

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                callStocksAPI();
            }
        };
        // The new timer is scheduled by the next response.
        firstTime = true;

    }

    private void callStocksAPI() {
        // Asks only for quote data, filtered to the five fields read below; the symbol list is
        // appended.
        final String BASE_URL = "https://cloud.iexapis.com/stable/stock/market/batch?token=YOUR_IEX_API_TOKEN&&types=quote&filter=symbol,companyName,latestPrice,change,changePercent&symbols=";


        // Whitespace is stripped from the symbol list, so "AAPL, MSFT" is sent as "AAPL,MSFT".
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, BASE_URL + SYMBOLS.replaceAll("\\s+", ""), new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (requestQueue == null) {
                            requestQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
                        }

                        // The response holds one object per symbol key, each with a quote object;
                        // the ticker follows the key iteration order.
                        Iterator<String> keys = response.keys();

                        ArrayList<Company> Companies = new ArrayList<>();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            // A malformed entry is recorded and skipped; the other companies are
                            // still shown.
                            try {
                                JSONObject section = (JSONObject) response.get(key);
                                if (section != null) {
                                    JSONObject quote = (JSONObject) section.get("quote");
                                    // changePercent is multiplied by 100 before rounding, so
                                    // 0.01234 becomes 1.23.
                                    Companies.add(
                                            new Company(
                                                    quote.getString("symbol"),
                                                    quote.getString("companyName"),
                                                    round(quote.getDouble("changePercent")* 100),
                                                    round(quote.getDouble("change")),
                                                    round(quote.getDouble("latestPrice"))
                                            )
                                    );
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                SavingCaughtException savingCaughtException = new SavingCaughtException(getActivity());
                                savingCaughtException.saveErrorMessage(e.toString());
                            }

                        }

                        makeStocks(Companies);

                    }

                    private void makeStocks(ArrayList<Company> companies) {

                        // Each entry is the coloured price and change, then the company name, each
                        // followed by two spaces.
                        StringBuilder stocksHeader = new StringBuilder();
                        for (int i = 0; i < companies.size(); i++) {
                            stocksHeader.append(getChange(companies.get(i).getLatestPrice(),companies.get(i).getChangePercent()));
                            stocksHeader.append("  ");
                            // Encoded so characters such as < or & in a name do not break the
                            // marquee markup.
                            stocksHeader.append(TextUtils.htmlEncode(companies.get(i).getCompanyName()));
                            stocksHeader.append("  ");
                        }

                        // Maps the setting to a marquee direction: upwards to up, downwards to
                        // down, ltr to right, anything else to left; the field is overwritten with
                        // the mapped value.
                        switch (WRITING_DIRECTION) {
                            case "upwards" :
                                WRITING_DIRECTION = "up";
                                break;
                            case "downwards" :
                                WRITING_DIRECTION = "down";
                                break;
                            case "ltr" :
                                WRITING_DIRECTION = "right";
                                break;
                            default:
                                WRITING_DIRECTION = "left";
                        }

                        // The marquee sits in a full-size table cell, centring it vertically over
                        // a gradient from START_COLOR to END_COLOR; the colours and speed are
                        // inserted as given.
                        String marqueeText = "<style>\n" +
                                "   #grad1 {\n" +
                                "   background-image: linear-gradient("+START_COLOR +", " + END_COLOR +");\n" +
                                "   }\n" +
                                "   .main {\n" +
                                "   height: 100%;\n" +
                                "   width: 100%;\n" +
                                "   display: table;\n" +
                                "   }\n" +
                                "   .wrapper {\n" +
                                "   display: table-cell;\n" +
                                "   height: 100%;\n" +
                                "   vertical-align: middle;\n" +
                                "   }\n" +
                                "</style>\n" +
                                "<html>\n" +
                                "   <body style=\"margin: 0; padding: 0\">\n" +
                                "      <div class = \"main\" id=\"grad1\">\n" +
                                "         <div class = \"wrapper\">\n" +
                                "            <FONT COLOR=\"#FFFFFF\" face=\"verdana\" size=\"5\">\n" +
                                "               <marquee id=\"mrqSlogan\" direction=\""+ WRITING_DIRECTION +"\" scrollamount=\""+ SCROLL_SPEED +"\">"+ stocksHeader +"</marquee>\n" +
                                "            </FONT>\n" +
                                "         </div>\n" +
                                "      </div>\n" +
                                "   </body>\n" +
                                "</html>";
                        feed.setWebViewClient(new WebViewClient());
                        // Each response replaces the whole page, so the marquee starts over with
                        // the fresh quotes.
                        feed.loadDataWithBaseURL(null, marqueeText, "text/html", "UTF-8", null);

                        // Schedules the refresh on the first response since the timer was made
                        // (with the view, or on resume)
                        StartRepeatingCall();
                    }

                    // Price 123.45 with change 1.23 gives a green up-arrow entry 123.45(1.23%);
                    // zero shows yellow with 0.0, since %s prints the double 0.00 as 0.0; a
                    // negative change gives a red down-arrow entry.
                    private String getChange(double latestPrice, double changePercent){
                        if (changePercent > 0.00) {
                            return String.format("<font color=#4a8e39>&#x25b2; %s(%s%%) </font>", latestPrice, changePercent);
                        } else if (changePercent == 0.00) {
                            return String.format("<font color=#ffcc00>&#x25b2; %s(%s%%)</font>", latestPrice, 0.00);
                        } else {
                            return String.format("<font color=#FF0000>&#x25bc; %s(%s%%)</font>", latestPrice, changePercent);
                        }
                    }

                    // Rounds HALF_UP to two places on the exact binary value of the double: 1.2345
                    // becomes 1.23, and 1.005, stored just below 1.005, becomes 1.0.
                    double round(double value) {
                        BigDecimal bd = new BigDecimal(value);
                        bd = bd.setScale(2, RoundingMode.HALF_UP);
                        return bd.doubleValue();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed first call still starts the refresh, which asks again.
                        StartRepeatingCall();
                    }
                });

        // making sure volley wont cache the call
        jsonObjectRequest.setShouldCache(false);
        // The refresh runs on the timer's thread, while onPause may drop the queue.
        RequestQueue queue = requestQueue;
        if (queue != null) {
            queue.add(jsonObjectRequest);
        }
    }

    private void setParams() {
        Bundle d = getArguments();
        HEIGHT = getArguments().getInt("zone_height_px");
        WIDTH = getArguments().getInt("zone_width_px");
        SYMBOLS = d.getString("symbol");
        WRITING_DIRECTION = d.getString("WritingDirection");
        SCROLL_SPEED = getArguments().getString("speed");
        START_COLOR = getArguments().getString("bgStartColor");
        END_COLOR = getArguments().getString("bgEndColor");
        isROTATE = getArguments().getBoolean("isRotate");
    }

    /**
     * Schedules the timer once, on the first response since it was made; later responses leave it.
     */
    void StartRepeatingCall() {
        if (!firstTime) return;
        firstTime = false;
        if (timer != null) {
            // First run 180000 ms (three minutes) after scheduling, then every 14400000 ms (four
            // hours) at a fixed rate.
            timer.scheduleAtFixedRate(timerTask, 180000, 14400000);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for the application context that later queues are created from.
        mActivity = activity;
    }

    /**
     * After onPause, the timer and the queue are made again and the quotes asked for, whose
     * response schedules the new timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A non-null timer means onCreateView already made one and asked, so nothing is sent twice
        // on the first resume.
        if (timer == null) {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
            }
            setTimers();
            callStocksAPI();
        }
    }

    /**
     * The timer is nulled because a cancelled Timer cannot be rescheduled. StartRepeatingCall then
     * does nothing until onResume or a new view creates a new timer.
     */
    @Override
    public void onPause() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            // The task is cancelled as well; setTimers makes a new one, since a TimerTask can be
            // scheduled only once.
            timerTask.cancel();
            timer = null;
        }
        if(requestQueue != null){
            // A cancelled request is not answered, so no answer reaches a paused or gone widget.
            requestQueue.cancelAll(request -> true);
            // Stopping the queue ends its dispatch threads; the next queue is a new instance.
            requestQueue.stop();
        }
        requestQueue = null;
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the base Fragment's private child fragment manager field by reflection;
            // failure is rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // Cleared so the fragment holds no activity after detach.
        mActivity = null;
    }

    /**
     * One parsed quote; its numbers are already rounded to two places and changePercent is already
     * in percent.
     */
    class Company {
        private String symbol;
        private String companyName;
        private double changePercent;
        private double change;
        private double latestPrice;

        Company(String symbol, String companyName, double changePercent, double change, double latestPrice) {
            this.symbol = symbol;
            this.companyName = companyName;
            this.changePercent = changePercent;
            this.change = change;
            this.latestPrice = latestPrice;
        }

        public String getSymbol() {
            return symbol;
        }

        String getCompanyName() {
            return companyName;
        }

        double getChangePercent() {
            return changePercent;
        }

        public double getChange() {
            return change;
        }

        double getLatestPrice() {
            return latestPrice;
        }
    }

}
