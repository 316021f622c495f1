package com.melvovan.avsignapp.podium.fragment.content.RSSWidget;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RSSFeedWidget extends android.app.Fragment
{
    View mView;
    WebView feed;
    TextView title;
    private RequestQueue requestQueue;
    int WGT_HEIGHT;
    String URL, START_COLOR, END_COLOR, MARGIN;
    private Activity mActivity;
    Timer t;
    TimerTask tt;
    private boolean isROTATE = false;
    String NO_TRANSFORM, WRITING_DIRECTION, COUNT, SCROLL_SPEED;
    Boolean firstTime = true;
    private Integer WIDTH;
    private Integer HEIGHT;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_rssfeed_widget, container, false);

        // Intialize the WebView and its Title:
        feed = mView.findViewById(R.id.rss_feed_wv);
        title = mView.findViewById(R.id.rss_title_tv);

        // Grab all of the parameters:
        setParams();

        ConstraintLayout layout = mView.findViewById(R.id.rss_feed_root_cl);
        if (isROTATE)
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(HEIGHT, WIDTH);
            params.gravity = Gravity.CENTER;
            layout.setRotation(270);
            layout.setLayoutParams(params);
        }

        setTimers();
        adjustText();

        // Sets up the Volley library with the application context:
        if(requestQueue == null)
        {
            requestQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
        }

        // Call the RSS Parser for the first time:
        callRSS();

        return mView;
    }

    /*
    Sets up the timers to call for a new RSS feed every 40 minutes.
     */
    private void setTimers()
    {
        t = new Timer();
        tt = new TimerTask()
        {
            @Override
            public void run()
            {
                callRSS();
            }
        };
        // The new timer is scheduled by the next response.
        firstTime = true;
    }

    /*
    Schedules the timer once, on the first response since it was made; later responses leave it.
     */
    private void StartRepeatingCall()
    {
        if(!firstTime) return;
        firstTime = false;
        if(t != null)
        {
            t.scheduleAtFixedRate(tt, 180000, 2400000);
        }
    }

    /*
    Handles the retrieval and parsing of the RSS feed.
     */
    private void callRSS()
    {
        /*
        Create a string request, and save the XML file in an object.
         */
        StringRequest sr = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Sets up the Volley library with the application context:
                if(requestQueue == null)
                {
                    requestQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
                }

                processData(response);
            }

            private void processData(String response)
            {
                try
                {
                    /*
                    Creates a new XMLReader object and extracts all of the necessary data.
                     */
                    XMLReader xmlReader = new XMLReader(response);

                    /*
                    Maps the writing direction to the marquee direction values.
                     */
                    switch(WRITING_DIRECTION)
                    {
                        case "ltr":
                            WRITING_DIRECTION = "right";
                            break;
                        case "rtl":
                            WRITING_DIRECTION = "left";
                            break;
                        case "upwards":
                            WRITING_DIRECTION = "up";
                            break;
                        case "downwards":
                            WRITING_DIRECTION = "down";
                            break;
                    }

                    String temp =  "<style>\n" +
                            "   #grad1 {\n" +
                            "   background-image: linear-gradient(" + START_COLOR + ", " + END_COLOR + ");\n" +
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
                            "               <marquee id=\"mrqSlogan\" direction=\"" + WRITING_DIRECTION + "\" scrollamount=\"" + SCROLL_SPEED + "\">" + xmlReader.getFeed() + "</marquee>\n" +
                            "            </FONT>\n" +
                            "         </div>\n" +
                            "      </div>\n" +
                            "   </body>\n" +
                            "</html>";
                    startRSS(temp, xmlReader.getTitle());
                }
                catch (ParserConfigurationException | IOException | SAXException e)
                {
                    e.printStackTrace();
                    new SavingCaughtException(getActivity()).saveErrorMessage(e.toString());
                }
            }
            /*
            Loads the formatted HTML into the WebView and sets the title; on the first response
            since the timer was made, schedules the repeating refresh.
             */
            private void startRSS(String code, String titleString)
            {
                feed.setWebViewClient(new WebViewClient());
                feed.loadDataWithBaseURL(null,code, "text/html", "UTF-8", null);
                title.setText(titleString);

                StartRepeatingCall();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                error.printStackTrace();
                // A failed first call still starts the refresh, which asks again.
                StartRepeatingCall();
            }
        });

        sr.setShouldCache(false);

        // The refresh runs on the timer's thread, while onPause may drop the queue.
        RequestQueue queue = requestQueue;
        if(queue != null)
        {
            queue.add(sr);
        }
    }

    /*
    Sets the parameters correctly to be able to be used by the code.
     */
    private void setParams()
    {
        Bundle arguments = getArguments();
        NO_TRANSFORM = arguments.getString("noTransform");
        WRITING_DIRECTION = arguments.getString("WritingDirection");
        COUNT = arguments.getString("count");
        SCROLL_SPEED = arguments.getString("speed");
        START_COLOR = getArguments().getString("bgStartColor");
        END_COLOR = getArguments().getString("bgEndColor");
        URL = arguments.getString("urls");
        MARGIN = arguments.getString("margin");
        HEIGHT = getArguments().getInt("zone_height_px");
        WIDTH = getArguments().getInt("zone_width_px");
        isROTATE = getArguments().getBoolean("isRotate");
        // The widget's height: the zone's, or its width in a turned zone.
        WGT_HEIGHT = isROTATE ? WIDTH : HEIGHT;
    }

    /*
    Fragment Boilerplate Code:
    Attaches Activity as the context needed for the Volley Library to retrieve the RSSFeed pages.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    private void adjustText()
    {
        if(WGT_HEIGHT <= 230)
        {
            // Reduces the Text Size in order to fit within the viewable area
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.4f);
        }
    }

    /*
    After onPause, the timer and the queue are made again and the feed is asked for, whose
    response schedules the new timer.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(t == null)
        {
            if(requestQueue == null)
            {
                requestQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
            }
            setTimers();
            callRSS();
        }
    }

    /*
    Fragment Boilerplate Code:
    Allows for memory to be freed when switching activities / widgets.
     */
    @Override
    public void onPause()
    {
        if(t != null)
        {
            t.cancel();
            t.purge();
            tt.cancel();
            t = null;
        }

        if(requestQueue != null)
        {
            // A cancelled request is not answered, so no answer reaches a paused or gone widget.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }

        requestQueue = null;

        super.onPause();
    }

    /*
    Clears the child fragment manager and the activity reference when detached
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        try
        {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
        mActivity = null;
    }
}
