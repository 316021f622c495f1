/*
 * Renders a ticker zone from fragment arguments: a gradient background with adjustable opacity,
 * then either fixed text in a TextView or scrolling text in an HTML marquee loaded into a WebView.
 * setParams must run first, because every other method reads the fields it fills. When fixed text
 * measures wider than the zone, a Timer also pages it. Each run splits the text into as many
 * equal-length character chunks as zone widths it spans, then loads the next chunk into the
 * WebView on the UI thread. onStop cancels that timer and onStart rebuilds it.
 */
package com.melvovan.avsignapp.podium.fragment.content;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovan.avsignapp.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment whose arguments bundle must hold the zone size, colours, text and ticker mode read in
 * setParams.
 */
public class TickerWidget extends Fragment {


    /**
     * Raw string arguments; FONT_SIZE and WRITING_DIRECTION are later overwritten with their HTML
     * forms on the marquee path.
     */
    private String LINES, DIRECTION, END_COLOR, START_COLOR, SCROLL_SPEED, FONT_STYLE, TEXT_ALIGNMENT,
    BACKGROUND_OPACITY, SET_CRAWL_DURATION, WRITING_DIRECTION, FORECOLOR, INTERVAL, FONT_SIZE;
    /**
     * Zone size in pixels, taken from the bundle; Bundle.getInt yields 0 when a key is absent.
     */
    private Integer WIDTH, HEIGHT;
    /**
     * Page shown on the next timer run; only the timer task reads and advances it, and it survives
     * a stop and restart, so paging resumes where it left off.
     */
    private int subStringIndex = 0;
    /**
     * Null both before paging starts and after onStop; onStart uses that to tell a stopped timer
     * apart from a running one.
     */
    private Timer t;
    /**
     * Kept non-null after onStop so that onStart knows paging had been active.
     */
    private TimerTask tt;
    private boolean isROTATE = false;
    private WebView webView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ticker_widget, container, false);

        // Must precede every step below, since they all read the fields filled here.
        setParams();
        setGradientForZone(v);
        // Rotated zones keep the zone's outer size but turn the inner layout so the text reads
        // vertically.
        if (isROTATE) {

            RelativeLayout rotateRl = v.findViewById(R.id.rotate_ticker_rl);
            // Width and height are swapped here, so the layout fills the zone once it is turned
            // 270 degrees about its centre; for example, a 200x1000 zone gets a 1000x200 layout.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(HEIGHT, WIDTH);
            lp.gravity = Gravity.CENTER;
            rotateRl.setRotation(270);
            rotateRl.setLayoutParams(lp);

        }

        // Any DIRECTION other than static takes the marquee path below.
        if (DIRECTION.equals("static")) {
            // Compares the measured pixel width of the whole text against the zone width. For
            // example, text 1000 px wide in a 400 px zone gets paged.
            if (getTextLength() > WIDTH) {

                // The timer's pages are loaded into the WebView.
                webView = v.findViewById(R.id.web_view_ticker);
                // The timer's first run comes 10 seconds later. Until then the full text stays in
                // the TextView set up below, and the WebView is only made visible by that first
                // run.
                setTimers();
                StartRepeatingCall();

            }
            TextView txt = v.findViewById(R.id.text_view_ticker);
            txt.setVisibility(View.VISIBLE);
            txt.setText(LINES);
            txt.setTextColor(Color.parseColor(FORECOLOR));
            // These pixel sizes match getTextLength, so the measurement above agrees with what is
            // drawn; any other code keeps the default size.
            switch (FONT_SIZE) {
                case "0":
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
                    break;
                case "1":
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45);
                    break;
                case "2":
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
                    break;
            }

            // Rules are added to the existing params, so the text is always vertically centred and
            // horizontally placed by TEXT_ALIGNMENT; unknown alignments get only the vertical
            // rule.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txt.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            switch (TEXT_ALIGNMENT) {
                case "right":
                    lp.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                    break;
                case "left":
                    lp.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    break;
                case "center":
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    break;
            }
            txt.setLayoutParams(lp);
            // FONT_STYLE is fixed in setParams, so this always loads the same asset font.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + FONT_STYLE + ".ttf");
            txt.setTypeface(tf);
        } else {

            webView = v.findViewById(R.id.web_view_ticker);
            webView.setVisibility(View.VISIBLE);
            // Maps size codes 0, 1 and 2 to HTML font sizes 3, 5 and 7; other values pass through
            // unchanged.
            switch (FONT_SIZE) {
                case "0":
                    FONT_SIZE = "3";
                    break;
                case "1":
                    FONT_SIZE = "5";
                    break;
                case "2":
                    FONT_SIZE = "7";
                    break;
            }

            // Turns a text-flow code into the marquee direction of travel; for example, ltr text
            // moves right.
            switch (WRITING_DIRECTION){
                case "ltr":
                    WRITING_DIRECTION = "right";
                    break;
                case "rtl":
                    WRITING_DIRECTION = "left";
                    break;
                case "dtu":
                    WRITING_DIRECTION = "up";
                    break;
                case "utd":
                    WRITING_DIRECTION = "down";
                    break;
            }

            // The table and table-cell pair centres the marquee vertically. Every inserted value
            // is HTML-escaped, and the body background is transparent so the zone gradient shows
            // through.
            String html = "<style>\n" +
                    "   #grad1 {\n" +
                    "   background-color: transparent;\n" +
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
                    "            <FONT COLOR=\""+ TextUtils.htmlEncode(FORECOLOR) +"\" face=\"verdana\" size=\""+TextUtils.htmlEncode(FONT_SIZE)+"\">\n" +
                    "               <marquee id=\"mrqSlogan\" direction=\""+TextUtils.htmlEncode(WRITING_DIRECTION)+"\" scrollamount=\""+ TextUtils.htmlEncode(SCROLL_SPEED) +"\">"+TextUtils.htmlEncode(LINES)+"</marquee>\n" +
                    "            </FONT>\n" +
                    "         </div>\n" +
                    "      </div>\n" +
                    "   </body>\n" +
                    "</html>";
            // Setting a WebViewClient keeps any navigation inside this WebView instead of handing
            // it to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            // Transparency is also needed on the view itself, or its default white background
            // would hide the gradient.
            webView.setBackgroundColor(Color.TRANSPARENT);


        }


        return v;
    }

    /**
     * String keys that are absent leave the fields null, and a missing isRotate reads as false.
     */
    private void setParams(){

        WRITING_DIRECTION = getArguments().getString("WritingDirection");
        INTERVAL = getArguments().getString("interval");
        FONT_SIZE = getArguments().getString("fontSize");
        FORECOLOR = getArguments().getString("foreColor");
        END_COLOR = getArguments().getString("bgEndColor");
        START_COLOR = getArguments().getString("bgStartColor");
        SCROLL_SPEED = getArguments().getString("speed");
        FONT_STYLE = "MaisonNeue-Book";
        LINES = getArguments().getString("lines");
        TEXT_ALIGNMENT = getArguments().getString("textAlignment");
        BACKGROUND_OPACITY = getArguments().getString("backgroundOpacity");
        SET_CRAWL_DURATION = getArguments().getString("setCrawlDuration");
        DIRECTION = getArguments().getString("direction");
        isROTATE = getArguments().getBoolean("isRotate");
        HEIGHT = getArguments().getInt("zone_height_px");
        WIDTH = getArguments().getInt("zone_width_px");

    }

    /**
     * The sizes here are the pixel sizes the static TextView is drawn with. A FONT_SIZE outside 0
     * to 2 leaves the default size.
     */
    private int getTextLength(){


        // A throwaway TextView styled like the static one, used only to reach a Paint with the
        // same text size.
        TextView txt = new TextView(getActivity());
        txt.setText(LINES);
        switch (FONT_SIZE) {
            case "0":
                txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
                break;
            case "1":
                txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45);
                break;
            case "2":
                txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 70);
                break;
        }
        Rect bounds = new Rect();
        Paint textPaint = txt.getPaint();
        textPaint.getTextBounds(txt.getText().toString(), 0, txt.getText().toString().length(), bounds);


        // The width of the tight bounding box of the glyphs, in pixels.
        return bounds.width();
    }

    /**
     * Builds the timer and its task but does not schedule them; StartRepeatingCall does that.
     */
    private void setTimers(){


        t = new Timer();
        tt = new TimerTask() {
            @Override
            public void run() {

                // Page count is the text width divided by the zone width, rounded up. For example,
                // 1000 px over 400 px gives 2 with remainder 200, so 3 pages.
                int xz = getTextLength() / WIDTH;
                int resto = getTextLength() % WIDTH;
                if (resto > 0) {
                    xz++;
                }

                // Pages are split by character count, not by measured width, so each page holds
                // about the same number of characters.
                String s = divideString(xz).get(subStringIndex);

                // Wraps after the last page, so with 3 pages the index runs 0, 1, 2, 0.
                if (subStringIndex == (xz - 1)) {
                    subStringIndex = 0;
                } else {
                    subStringIndex++;
                }

                // The task runs on the Timer's own thread, so WebView work is posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A scrollamount of 0 keeps the marquee still, so each page stays put
                        // until the next run replaces it.
                        String html = "<style>\n" +
                                "   #grad1 {\n" +
                                "   background-color: transparent;\n" +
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
                                "            <FONT COLOR=\""+ TextUtils.htmlEncode(FORECOLOR) +"\" face=\"verdana\" size=\""+TextUtils.htmlEncode(FONT_SIZE)+"\">\n" +
                                "               <marquee id=\"mrqSlogan\" direction=\""+TextUtils.htmlEncode(WRITING_DIRECTION)+"\" scrollamount=\"0\">"+TextUtils.htmlEncode(s)+"</marquee>\n" +
                                "            </FONT>\n" +
                                "         </div>\n" +
                                "      </div>\n" +
                                "   </body>\n" +
                                "</html>";
                        webView.setVisibility(View.VISIBLE);
                        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    }
                });
            }
        };


    }

    private void setGradientForZone(View view){


        // BACKGROUND_OPACITY is a percentage scaled to an alpha byte. For example, 50 gives 127.5,
        // rounded to 128, which is 80 in hex, and 5 gives 13, which is d.
        String hex = Integer.toHexString((int) Math.round(Integer.parseInt(BACKGROUND_OPACITY) * 2.55D));
        // Pads one-digit alphas such as d to 0d, so the colour string keeps its two alpha digits.
        if (hex.length() <= 1) {
            hex = String.format("0%s", hex);
        }
        GradientDrawable gd;
        // START_COLOR and END_COLOR are expected as #RRGGBB; dropping the # and prefixing the
        // alpha gives #AARRGGBB. A rotated zone runs its gradient right to left, and others run
        // top to bottom.
        if (isROTATE) {
            gd = new GradientDrawable(
                    GradientDrawable.Orientation.RIGHT_LEFT,
                    new int[]{Color.parseColor(("#" + hex + START_COLOR.substring(1))), Color.parseColor(("#" + hex + END_COLOR.substring(1)))});
        } else {
            gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor(("#" + hex + START_COLOR.substring(1))), Color.parseColor(("#" + hex + END_COLOR.substring(1)))});
        }
        gd.setShape(GradientDrawable.RECTANGLE);
        view.setBackground(gd);
    }

    // Splits LINES into x consecutive chunks; the last one takes any remainder.
    private ArrayList<String> divideString(int x){

        // For example, 10 characters in 3 chunks gives div 3 and remainder 1, so the chunks are 0
        // to 3, 3 to 6 and 6 to 10.
        int largoPalabra = LINES.length();
        int div = largoPalabra / x;
        int resto = largoPalabra % x;
        boolean sobrante = false;
        if(resto>0){
            sobrante = true;
        }

        ArrayList<String> list = new ArrayList<>();
        int[][] assoc = new int[x][];

        for(int i = 0; i<x;i++){
            if(sobrante){

                // Only when there is a remainder does the last chunk stretch to the end of the
                // text; without one, every chunk is exactly div characters long.
                if(i==x-1){
                    assoc[i] = new int[2];
                    assoc[i][0] = div*i ; assoc[i][1]=largoPalabra;
                    list.add(LINES.substring(assoc[i][0],assoc[i][1]));
                    break;
                }
                else{
                    assoc[i] = getIndices(i,div);
                    list.add(LINES.substring(assoc[i][0],assoc[i][1]));
                }
            }
            else{
                assoc[i] = getIndices(i,div);
                list.add(LINES.substring(assoc[i][0],assoc[i][1]));
            }
        }


        return list;
    }
    /**
     * Returns the start and exclusive end of chunk i when every chunk is div characters long.
     */
    private int[] getIndices(int i, int div){
        int inicio = i*div;
        int fin = inicio + div;
        return new int[]{inicio, fin};
    }


    void StartRepeatingCall() {
        if(t!=null){
            // Fixed-rate scheduling: the first page after 10 seconds, then one every 5 seconds.
            t.scheduleAtFixedRate(tt,10000,5000);
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        // After onStop cancelled the paging timer, a new one goes on paging.
        if (t == null && tt != null) {
            // A cancelled TimerTask cannot be scheduled again, so both the Timer and the task are
            // rebuilt.
            setTimers();
            StartRepeatingCall();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only t is nulled, so tt stays set and onStart can tell that paging needs restarting.
        if(t!=null){
            t.cancel();
            t.purge();
            tt.cancel();
            t = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the framework Fragment's private mChildFragmentManager field by reflection; if
        // the field is missing or not accessible, the failure is rethrown unchecked and detaching
        // fails.
        try {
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
