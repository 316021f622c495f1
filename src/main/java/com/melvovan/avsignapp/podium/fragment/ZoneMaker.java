/*
 * Builds a signage screen from a presentation's zones: for each zone it adds a positioned
 * FrameLayout to root_rl, then puts a content fragment into it chosen by the first item's type
 * (widget, single video, video playlist or image). A zone with several items gets a background
 * thread that waits out each item's duration, or waits for a per-zone end flag when the duration
 * is -1, and then posts the next item's fragment transaction to the UI thread. Zones whose items
 * are all videos skip that thread and get one VideoWidget carrying the whole list as JSON. End
 * flags arrive through the two listener callbacks and sit in concurrent maps keyed by zone id,
 * which the rotation threads poll and reset.
 */
package com.melvovan.avsignapp.podium.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.attributes.Content;
import com.melvovan.avsignapp.attributes.WidgetParams;
import com.melvovan.avsignapp.attributes.Zone;
import com.melvovan.avsignapp.podium.MainActivity;
import com.melvovan.avsignapp.podium.fragment.content.AVInput.AVInputWidget;
import com.melvovan.avsignapp.podium.fragment.content.CalendarWidget;
import com.melvovan.avsignapp.podium.fragment.content.ClockWidget;
import com.melvovan.avsignapp.podium.fragment.content.HLSStreamWidget;
import com.melvovan.avsignapp.podium.fragment.content.ImageContent;
import com.melvovan.avsignapp.podium.fragment.content.PowerPointWidget;
import com.melvovan.avsignapp.podium.fragment.content.RSSWidget.RSSFeedWidget;
import com.melvovan.avsignapp.podium.fragment.content.StocksWidget;
import com.melvovan.avsignapp.podium.fragment.content.TickerWidget;
import com.melvovan.avsignapp.podium.fragment.content.VideoPlaylistWidget;
import com.melvovan.avsignapp.podium.fragment.content.VideoWidget;
import com.melvovan.avsignapp.podium.fragment.content.WeatherWidget;
import com.melvovan.avsignapp.podium.fragment.content.WebWidget;
import com.melvovan.avsignapp.podium.fragment.content.YouTubeWidget;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;
import com.melvovan.avsignapp.utilities.FullscreenUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements both end-listener interfaces, but hands itself to the static VideoWidget.setListener
 * and VideoPlaylistWidget.setListener only from a rotation thread, when an item with duration -1
 * comes up.
 */
public class ZoneMaker extends Fragment implements VideoWidget.videoListener , VideoPlaylistWidget.videoPlaylistListener {

    /**
     * Widget type strings are matched exactly and case-sensitively against the widget's type in
     * setWidget's switch. A type that matches none of them shows nothing.
     */
    private static final String RSS_FEED = "rss";
    private static final String CLOCK = "clock";
    private static final String WEATHER = "weather";
    private static final String WEB = "web";
    private static final String STOCKS = "stocks";
    private static final String TICKER = "ticker";
    private static final String POWERPOINT = "powerpoint";
    private static final String CALENDAR = "calender";
    private static final String HLS_STREAMING = "hlslivestream";
    private static final String YOUTUBE = "youtube";
    private static final String VIDEO_PLAYLIST = "playlist";
    private static final String AV_INPUT = "AvInput";
    /**
     * Parent of every zone frame. initiateSignage clears it before adding frames, so the frame ids
     * 1..n are not repeated.
     */
    private RelativeLayout root_rl;
    View mView;
    /**
     * Created only when a presentation index other than -1 arrives. It stays null otherwise, and
     * getThreadArrayList then returns null.
     */
    private ArrayList<Thread> threadZoneArrayList;
    /**
     * Content type codes, compared with equals against the Integer type of Content and Substance.
     * An item whose type is outside 0 to 2 is stored but never shown.
     */
    private static final Integer WIDGET = 0;
    private static final Integer VIDEO = 1;
    private static final Integer IMAGE = 2;
    /**
     * Read from the "isRotation" argument and copied unchanged as "isRotate" into every content
     * fragment's bundle.
     */
    private boolean isRotate = false;
    String username = "";

    // The latest end flag of each zone, by zone id; each zone's rotation thread reads its own.
    final Map<Integer, Boolean> videolistener_VIDEO_ENDED = new ConcurrentHashMap<>();

    /**
     * Playlist end flags by zone id. They are written by videoPlaylistEndedListener and polled and
     * reset by a rotation thread waiting on a non-video item whose duration is -1.
     */
    final Map<Integer, Boolean> videoPlaylistlistener_VIDEO_ENDED = new ConcurrentHashMap<>();

    PowerManager.WakeLock wakeLock;
    /**
     * Records the InterruptedException that ends a rotation thread.
     */
    SavingCaughtException savingCaughtException;

    @SuppressLint({"SetTextI18n", "WakelockTimeout"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the framework attaches the returned view
        // itself.
        mView = inflater.inflate(R.layout.fragment_zone_maker, container, false);
        root_rl = mView.findViewById(R.id.root_rl);

        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock, acquired with no timeout and released with the view, keeps the CPU
        // running so the rotation threads keep their timing while the screen is dimmed.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"avsigncloud::MyWakelockTag");
        wakeLock.acquire();

        savingCaughtException = new SavingCaughtException(getActivity());

        makeFullscreen();

        // Without arguments, or with pIndex -1, no zone is built: the layout stays empty and
        // threadZoneArrayList stays null.
        if (this.getArguments() != null) {
            int pIndex = this.getArguments().getInt("pIndex");
            isRotate = this.getArguments().getBoolean("isRotation");
            username = this.getArguments().getString("Username");
            if (pIndex != -1) {
                // The list must exist before initiateSignage runs, because runZoneThread appends
                // each thread it starts.
                threadZoneArrayList = new ArrayList<>();
                initiateSignage(MainActivity.getPresentationArray(pIndex));
            }
        }
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The wake lock acquired in onCreateView is held as long as the view.
        wakeLock.release();
    }

    /**
     * Works in two passes. The first adds every zone frame and collects its items into a ZoneInfo;
     * the second starts content. All frames are therefore in the layout before any fragment
     * transaction targets them by id.
     */
    private void initiateSignage(ArrayList<Zone> Zones) {
        root_rl.removeAllViews();
        ArrayList<ZoneInfo> zoneInfoArrayList = new ArrayList<>();
        for (int i = 0; i < Zones.size(); i++) {
            Integer zoneWidth = Zones.get(i).getWidth();
            Integer zoneHeight = Zones.get(i).getHeight();
            Integer zoneLeft = Zones.get(i).getLeft();
            Integer zoneTop = Zones.get(i).getTop();
            Integer zoneZIndex = Zones.get(i).getzIndex();
            // Zone numbers start at 1: the first zone gets id 1. The same number serves as the
            // FrameLayout id, the container id of every transaction and the key in both end-flag
            // maps.
            createZone(zoneWidth, zoneHeight, zoneLeft, zoneTop, zoneZIndex, i + 1);

            ZoneInfo mZoneInfo = new ZoneInfo(i + 1, Zones.get(i).getHeight(), Zones.get(i).getWidth());

            ArrayList<Content> contents = Zones.get(i).getContentArrayList();
            for (int j = 0; j < contents.size(); j++) {
                String url;
                int duration = contents.get(j).getDuration();
                int TYPE = contents.get(j).getType();
                String WIDGET_TYPE;
                String resolution;
                int volume;
                int SUBSTANCE_HEIGHT;
                int SUBSTANCE_WIDTH;
                // Widgets carry -1 for size and volume and an empty resolution, while media carry
                // an empty widget type. Every non-widget type code, images included, is read
                // through getMedia.
                if (contents.get(j).getType().equals(WIDGET)) {
                    url = contents.get(j).getWidget().getUrl();
                    WIDGET_TYPE = contents.get(j).getWidget().getType();
                    resolution = "";
                    SUBSTANCE_HEIGHT = -1;
                    SUBSTANCE_WIDTH = -1;
                    volume = -1;
                } else {
                    url = contents.get(j).getMedia().getUrl();
                    resolution = contents.get(j).getMedia().getResolution();
                    SUBSTANCE_HEIGHT = contents.get(j).getMedia().getHeight();
                    SUBSTANCE_WIDTH = contents.get(j).getMedia().getWidth();
                    volume = contents.get(j).getMedia().getVolume();
                    WIDGET_TYPE = "";
                }
                String DISPLAY = contents.get(j).getDisplay();
                // The constructor takes width before height, the reverse of the getHeight/getWidth
                // order used above.
                Substance mSubstance = new Substance(TYPE, url, duration, WIDGET_TYPE, DISPLAY, SUBSTANCE_WIDTH, SUBSTANCE_HEIGHT, volume, resolution);

                // Only widget items get params; for media, widgetParams stays null.
                if (contents.get(j).getType().equals(WIDGET)) {
                    mSubstance.setWidgetParams(contents.get(j).getWidget().getWidgetParams());
                }
                mZoneInfo.addSubstances(mSubstance);
            }
            zoneInfoArrayList.add(mZoneInfo);
        }

        for (int i = 0; i < zoneInfoArrayList.size(); i++) {
            // A zone with no items gets no fragment, and its transparent frame stays empty.
            if (zoneInfoArrayList.get(i).getSubstances().size() > 0) {
                if (zoneInfoArrayList.get(i).getSubstances().get(0).getTYPE().equals(WIDGET)) {
                    // The last argument is true when the zone has a single item or its first item
                    // has a fixed duration. For example, two items where the first has -1 give
                    // false. Only the video-playlist widget uses this value, as "loop".
                    setWidget(
                            zoneInfoArrayList.get(i).getId(),
                            zoneInfoArrayList.get(i).getSubstances().get(0),
                            zoneInfoArrayList.get(i).getHeight(),
                            zoneInfoArrayList.get(i).getWidth(),
                            zoneInfoArrayList.get(i).getSubstances().get(0).getDISPLAY(),
                            zoneInfoArrayList.get(i).getSubstances().size() == 1 || zoneInfoArrayList.get(i).getSubstances().get(0).getDuration() != -1);

                    // The first item is already showing, so the thread begins by waiting out item
                    // 0 before it shows item 1.
                    if (zoneInfoArrayList.get(i).getSubstances().size() > 1) runZoneThread(zoneInfoArrayList.get(i));
                } else if (zoneInfoArrayList.get(i).getSubstances().get(0).getTYPE().equals(VIDEO)) {


                    ArrayList<Integer> videoIndexArray = getVideoZoneIndexes(zoneInfoArrayList.get(i).getSubstances());

                    // The zone is all videos when the count of video positions equals the item
                    // count. For example, [video, video, image] gives 2 against 3 and falls to the
                    // single-video branch with rotation.
                    if ( (videoIndexArray.size() == zoneInfoArrayList.get(i).getSubstances().size()) ) {

                        int zoneId = zoneInfoArrayList.get(i).getId();
                        ArrayList<String> urlList = getVideoURLList(zoneInfoArrayList.get(i).getSubstances());
                        ArrayList<Integer> durationList = getVideoDurationList(zoneInfoArrayList.get(i).getSubstances()); // get duration in seconds
                        String display = zoneInfoArrayList.get(i).getSubstances().get(0).getDISPLAY();
                        // Repeats the enclosing condition, so inside this branch the value is
                        // always true.
                        Boolean isAll_videos = videoIndexArray.size() == zoneInfoArrayList.get(i).getSubstances().size();
                        // No rotation thread is started for this zone: every URL and duration goes
                        // into this single VideoWidget. Height and width are taken from the first
                        // video only.
                        setVideoPlaylist( zoneId, urlList, durationList, display, isAll_videos, zoneInfoArrayList.get(i).getHeight(), zoneInfoArrayList.get(i).getWidth(), zoneInfoArrayList.get(i).getSubstances().get(0).getSUBSTANCE_HEIGHT(), zoneInfoArrayList.get(i).getSubstances().get(0).getSUBSTANCE_WIDTH(), zoneInfoArrayList.get(i).getSubstances().get(0).getVOLUME());
                    }
                    else {
                        // Here at least one item is not a video, so the zone holds two or more
                        // items and the rotation thread below starts. The URL is passed as stored,
                        // not mapped into the Content folder as in the playlist branch.
                        setVideo(
                                zoneInfoArrayList.get(i).getId(),
                                zoneInfoArrayList.get(i).getSubstances().get(0).getURL(),
                                zoneInfoArrayList.get(i).getSubstances().get(0).getDISPLAY(),
                                zoneInfoArrayList.get(i).getSubstances().get(0).getDuration() == -1,
                                zoneInfoArrayList.get(i).getHeight(),
                                zoneInfoArrayList.get(i).getWidth(),
                                zoneInfoArrayList.get(i).getSubstances().get(0).getSUBSTANCE_HEIGHT(),
                                zoneInfoArrayList.get(i).getSubstances().get(0).getSUBSTANCE_WIDTH(),
                                zoneInfoArrayList.get(i).getSubstances().get(0).getVOLUME());

                        if (zoneInfoArrayList.get(i).getSubstances().size() > 1) {
                            runZoneThread(zoneInfoArrayList.get(i));
                        }
                    }


                } else if (zoneInfoArrayList.get(i).getSubstances().get(0).getTYPE().equals(IMAGE)) {
                    setImage(
                            zoneInfoArrayList.get(i).getId(),
                            zoneInfoArrayList.get(i).getSubstances().get(0).getURL(),
                            zoneInfoArrayList.get(i).getSubstances().get(0).getDISPLAY(),
                            zoneInfoArrayList.get(i).getHeight(),
                            zoneInfoArrayList.get(i).getWidth(),
                            zoneInfoArrayList.get(i).getSubstances().get(0).getSUBSTANCE_WIDTH(),
                            zoneInfoArrayList.get(i).getSubstances().get(0).getSUBSTANCE_HEIGHT());

                    if (zoneInfoArrayList.get(i).getSubstances().size() > 1) {
                        runZoneThread(zoneInfoArrayList.get(i));
                    }
                }
            }

        }
    }

    /**
     * Returns the positions of the video items. The only caller compares the count with the list
     * size, so the positions themselves are not read.
     */
    private ArrayList<Integer> getVideoZoneIndexes(ArrayList<Substance> mSubstanceList){

        ArrayList<Integer>  videoPlaylistIndexes = new ArrayList<>();

        for (int i = 0; i < mSubstanceList.size(); i++) {
            if(mSubstanceList.get(i).getTYPE().equals(VIDEO)){
                videoPlaylistIndexes.add(i);
            }
        }
        return videoPlaylistIndexes;
    }

    /**
     * Collects the duration of every item in order, without filtering by type. It is called only
     * when all items are videos, so the list lines up with getVideoURLList.
     */
    private ArrayList<Integer> getVideoDurationList(ArrayList<Substance> mSubstanceList) {

        ArrayList<Integer> mDurationList = new ArrayList<>();

        for (int i = 0; i < mSubstanceList.size(); i++) {

            mDurationList.add(mSubstanceList.get(i).getDuration());
        }
        return mDurationList;
    }

    /**
     * Maps each item to the file of the same name under the app's files directory. For example,
     * "media/clip.mp4" becomes filesDir + "/Content/clip.mp4", and only the part after the last
     * separator is kept.
     */
    private ArrayList<String> getVideoURLList(ArrayList<Substance> mSubstanceList) {

        ArrayList<String> mURLList = new ArrayList<>();

        for (int i = 0; i < mSubstanceList.size(); i++) {

            File file = new File(mSubstanceList.get(i).getURL());
            String fileURL = getActivity().getFilesDir().getAbsolutePath() + "/Content/" + file.getName();
            mURLList.add(fileURL);
        }
        return mURLList;
    }


    /**
     * Adds one zone as a FrameLayout sized width by height in pixels and placed at (left, top)
     * through its top-left margins in root_rl.
     */
    private void createZone(Integer width, Integer height, Integer left, Integer top, Integer zIndex, int id) {
        FrameLayout frameLayout = new FrameLayout(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation follows zIndex on API 21 and above, so a zone with a higher zIndex is
            // drawn over one it overlaps. Older versions draw zones in the order they were added.
            frameLayout.setElevation(zIndex);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(left, top, 0, 0);
        frameLayout.setLayoutParams(layoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            frameLayout.setElevation(zIndex);
        }
        // The id is what every later replace(containerId, ...) uses to find this frame.
        frameLayout.setId(id);

        // Fully transparent, so an empty or partly covered zone shows what lies under it.
        frameLayout.setBackgroundColor(Color.parseColor("#00000000"));
        root_rl.addView(frameLayout);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWidget(int containerId, Substance mSubstance, int height, int width, String DISPLAY, boolean isRunImmediately) {
        switch (mSubstance.getWIDGET_TYPE()) {
            case CLOCK:
                startClock(containerId, mSubstance.widgetParams, height, width);
                break;
            case WEATHER:
                startWeather(containerId, mSubstance.widgetParams, height, width);
                break;
            case WEB:
                startWebView(containerId, mSubstance.widgetParams, height, width);
                break;
            case STOCKS:
                startStocks(containerId, mSubstance.widgetParams, height, width);
                break;
            case TICKER:
                startTicker(containerId, mSubstance.widgetParams, height, width);
                break;
            case POWERPOINT:
                startPowerPoint(containerId, mSubstance.widgetParams, DISPLAY, height, width);
                break;
            case CALENDAR:
                startCalendar(containerId, mSubstance.widgetParams, height, width);
                break;
            case RSS_FEED:
                startRSSWidget(containerId, mSubstance.widgetParams, height, width);
                break;
            case HLS_STREAMING:
                startHlsStreaming(containerId, mSubstance.widgetParams, DISPLAY, height, width);
                break;
            case YOUTUBE:
                startYouTube(containerId, mSubstance.widgetParams, height, width);
                break;
            case AV_INPUT:
                startAVInput(containerId, mSubstance.widgetParams, height, width);
                break;
            case VIDEO_PLAYLIST:
                // Only the playlist widget receives isRunImmediately; the other widgets ignore
                // DISPLAY as well, except PowerPoint and HLS.
                startVideoPlaylistWidget(containerId,  mSubstance.widgetParams , DISPLAY, height, width, isRunImmediately);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the playlist widget's bundle from zone size, zone id, rotation flag and loop flag,
     * then each widget param as a string extra keyed by its name.
     */
    private void startVideoPlaylistWidget(int containerId, ArrayList<WidgetParams> params, String DISPLAY, int height, int width, boolean isRunImmediately) {
        Bundle bundle = new Bundle();
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putInt("ZONE_ID", containerId);
        bundle.putBoolean("isRotate", isRotate);
        // Comes from setWidget: it is true for a single-item zone or a fixed duration, and false
        // when a rotation thread waits on this widget's end flag.
        bundle.putBoolean("loop", isRunImmediately);

        // Params are added after the fixed keys, so a param sharing a fixed key's name replaces
        // it. DISPLAY is added last and cannot be overwritten.
        for (int i = 0; i < params.size(); i++) {
            bundle.putString(params.get(i).getName(), params.get(i).getValue());
        }
        bundle.putString("DISPLAY", DISPLAY);

        VideoPlaylistWidget videoPlaylistWidget = new VideoPlaylistWidget();
        videoPlaylistWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // replace removes whatever fragment the zone held and fades the new one in.
        transaction.replace(containerId, videoPlaylistWidget).commit();
    }

    /**
     * Same bundle shape as the other widgets, plus DISPLAY added after the params so that it wins
     * over a param of that name.
     */
    private void startPowerPoint(int containerId, ArrayList<WidgetParams> params, String DISPLAY, int height, int width) {
        Bundle bundle = new Bundle();
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        for (int i = 0; i < params.size(); i++) {
            bundle.putString(params.get(i).getName(), params.get(i).getValue());
        }
        bundle.putString("DISPLAY", DISPLAY);

        PowerPointWidget powerPointWidget = new PowerPointWidget();
        powerPointWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, powerPointWidget).commit();
    }

    /**
     * Built like startPowerPoint: zone size, isRotate, the params as strings, and DISPLAY last.
     */
    private void startHlsStreaming(int containerId, ArrayList<WidgetParams> params, String DISPLAY, int height, int width) {
        Bundle bundle = new Bundle();
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        for (int i = 0; i < params.size(); i++) {
            bundle.putString(params.get(i).getName(), params.get(i).getValue());
        }
        bundle.putString("DISPLAY", DISPLAY);

        HLSStreamWidget hlsStreamWidget = new HLSStreamWidget();
        hlsStreamWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, hlsStreamWidget).commit();
    }

    /**
     * The params are not copied: the AV input widget gets only the zone size and the rotation
     * flag.
     */
    private void startAVInput(int containerId, ArrayList<WidgetParams> params, int height, int width) {
        AVInputWidget mAVInputWidget = new AVInputWidget();
        Bundle bundle = new Bundle();
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        mAVInputWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, mAVInputWidget).commit();
    }

    /**
     * Zone size and isRotate go in first, so a param named like one of them replaces it with a
     * string.
     */
    private void startYouTube(int containerId, ArrayList<WidgetParams> params, int height, int width) {
        Bundle bundle = new Bundle();
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        for (int i = 0; i < params.size(); i++) {
            bundle.putString(params.get(i).getName(), params.get(i).getValue());
        }
        YouTubeWidget youTubeWidget = new YouTubeWidget();
        youTubeWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, youTubeWidget).commit();


    }

    /**
     * Params go in first and the fixed keys after, so here zone_height_px, zone_width_px and
     * isRotate always keep the values set by this method.
     */
    private void startStocks(int containerId, ArrayList<WidgetParams> params, int height, int width) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < params.size(); i++) {
            bundle.putString(params.get(i).getName(), params.get(i).getValue());
        }
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        StocksWidget stocksWidget = new StocksWidget();
        stocksWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, stocksWidget).commit();
    }

    /**
     * Same order as startYouTube: fixed keys first, then params that can override them.
     */
    private void startCalendar(int containerId, ArrayList<WidgetParams> params, int height, int width) {
        Bundle bundle = new Bundle();
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        for (int i = 0; i < params.size(); i++) {
            bundle.putString(params.get(i).getName(), params.get(i).getValue());
        }
        CalendarWidget calendarWidget = new CalendarWidget();
        calendarWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, calendarWidget).commit();
    }

    /**
     * Params first, as in startStocks, so the zone size and rotation flag cannot be overridden by
     * a param.
     */
    private void startClock(int containerId, ArrayList<WidgetParams> params, int height, int width) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < params.size(); i++) {
            bundle.putString(params.get(i).getName(), params.get(i).getValue());
        }
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        ClockWidget clockWidget = new ClockWidget();
        clockWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, clockWidget).commit();
    }

    /**
     * Params first, so the fixed keys added after them take precedence.
     */
    private void startRSSWidget(int containerId, ArrayList<WidgetParams> params, int height, int width) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < params.size(); i++) {
            bundle.putString(params.get(i).getName(), params.get(i).getValue());
        }
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        RSSFeedWidget rssFeedWidget = new RSSFeedWidget();
        rssFeedWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, rssFeedWidget).commit();
    }

    /**
     * Every param is copied as a string except "cities", which is turned into the doubles "lat"
     * and "lon" instead.
     */
    private void startWeather(int containerId, ArrayList<WidgetParams> params, int height, int width) {
        Bundle bundle = new Bundle();
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getName().equals("cities")) {
                // The literal text "null" means no location is set, so lat and lon are left out of
                // the bundle.
                if (!params.get(i).getValue().equals("null")) {
                    try {
                        // The value is split at commas and the first two parts are parsed. For
                        // example, "12.5,-3.25" gives lat 12.5 and lon -3.25.
                        double mLat = Double.parseDouble(params.get(i).getValue().split(",")[0]);
                        double mLon = Double.parseDouble(params.get(i).getValue().split(",")[1]);
                        bundle.putDouble("lat", mLat);
                        bundle.putDouble("lon", mLon);
                    } catch (Exception error) {
                        System.out.println("Exception: " + error);
                    }
                }
            } else {
                bundle.putString(params.get(i).getName(), params.get(i).getValue());
            }
        }
        WeatherWidget weatherWidget = new WeatherWidget();
        weatherWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, weatherWidget).commit();
    }

    /**
     * Fixed keys first, then every param as a string, so a param of the same name replaces a fixed
     * key.
     */
    private void startWebView(int containerId, ArrayList<WidgetParams> params, int height, int width) {
        Bundle bundle = new Bundle();
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        for (int i = 0; i < params.size(); i++) {
            bundle.putString(params.get(i).getName(), params.get(i).getValue());
        }
        WebWidget webWidget = new WebWidget();
        webWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, webWidget).commit();
    }



    /**
     * Hands the whole all-video zone to one VideoWidget. Its keys are HEIGHT, WIDTH and
     * ALL_VIDEOS, not the zone_height_px names the widgets use.
     */
    private void setVideoPlaylist(int zoneId, ArrayList<String> urlArrayList, ArrayList<Integer> durationArrayList, String display, Boolean isAllVideos, int zoneHeight, int zoneWidth, int videoHeight, int videoWidth, int volume) {

        Bundle bundle = new Bundle();
        // Both lists travel as JSON text. For example, two items become
        // ["<files>/Content/a.mp4","<files>/Content/b.mp4"] and [10,-1], index-aligned.
        String URLArray = new Gson().toJson(urlArrayList);
        String DURATIONArray = new Gson().toJson(durationArrayList);
        bundle.putString("URLJson", URLArray);
        bundle.putString("DURATIONJson", DURATIONArray);
        bundle.putString("DISPLAY", display);
        bundle.putInt("HEIGHT", zoneHeight);
        bundle.putBoolean("ALL_VIDEOS", isAllVideos);
        bundle.putInt("WIDTH", zoneWidth);
        bundle.putInt("ZONE_ID", zoneId);
        bundle.putInt("VIDEO_WIDTH", videoWidth);
        bundle.putInt("VIDEO_HEIGHT", videoHeight);
        bundle.putInt("VOLUME", volume);
        bundle.putBoolean("isRotate", isRotate);


        VideoWidget widget = new VideoWidget();
        widget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(zoneId, widget).commit();
    }

    /**
     * Shows one video in the zone. ALL_VIDEOS is false, unlike the playlist bundle, and the URL is
     * passed as given.
     */
    private void setVideo(int zoneId, String URL, String display, boolean isPlayUntilTimeEnd, int zoneHeight, int zoneWidth, int videoHeight, int videoWidth, int volume) {
        Bundle bundle = new Bundle();
        bundle.putString("URL", URL);
        bundle.putString("DISPLAY", display);
        bundle.putInt("HEIGHT", zoneHeight);
        bundle.putInt("WIDTH", zoneWidth);
        bundle.putInt("ZONE_ID", zoneId);
        bundle.putBoolean("ALL_VIDEOS", false);
        // True when the item's duration is -1, the same case in which a rotation thread waits for
        // videoEndedListener instead of sleeping.
        bundle.putBoolean("PLAY_UNTIL_VIDEO_ENDS", isPlayUntilTimeEnd);
        bundle.putInt("VIDEO_WIDTH", videoWidth);
        bundle.putInt("VIDEO_HEIGHT", videoHeight);
        bundle.putInt("VOLUME", volume);
        bundle.putBoolean("isRotate", isRotate);


        VideoWidget widget = new VideoWidget();
        widget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(zoneId, widget).commit();
    }

    /**
     * Shows one image, with its own ZONE_ and IMAGE_ keys. Note that the caller's argument order
     * is width, then height.
     */
    private void setImage(int zoneId, String URL, String display, int zoneHeight, int zoneWidth, int imageWidth, int imageHeight) {
        Bundle bundle = new Bundle();
        bundle.putString("URL", URL);
        bundle.putString("DISPLAY", display);
        bundle.putInt("ZONE_HEIGHT", zoneHeight);
        bundle.putInt("ZONE_WIDTH", zoneWidth);
        bundle.putInt("IMAGE_HEIGHT", imageHeight);
        bundle.putInt("IMAGE_WIDTH", imageWidth);
        bundle.putBoolean("isRotate", isRotate);

        ImageContent imageContent = new ImageContent();
        imageContent.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(zoneId, imageContent).commit();
    }

    /**
     * Copies every param as a string after the zone size and rotation flag, so a param of the same
     * name replaces those.
     */
    private void startTicker(int containerId, ArrayList<WidgetParams> params, int height, int width) {
        Bundle bundle = new Bundle();
        bundle.putInt("zone_height_px", height);
        bundle.putInt("zone_width_px", width);
        bundle.putBoolean("isRotate", isRotate);
        for (int i = 0; i < params.size(); i++) {
            bundle.putString(params.get(i).getName(), params.get(i).getValue());
            switch (params.get(i).getName()) {
                case "bgEndColor":
                    String bgEndColor = params.get(i).getValue().substring(1);
                    break;
                case "bgStartColor":
                    String bgStartColor = (params.get(i).getValue().substring(1));
                    break;
                case "backgroundOpacity":
                    double opacity = Integer.parseInt(params.get(i).getValue());
                    String tempAlpha = Integer.toHexString((int) Math.round(opacity * 2.55));
                    break;
            }
        }
        TickerWidget tickerWidget = new TickerWidget();
        tickerWidget.setArguments(bundle);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(containerId, tickerWidget).commit();
    }

    /**
     * One content item of a zone. For widgets, the size and volume are -1 and the resolution is
     * empty; for media, the widget type is empty and widgetParams is null.
     */
    private class Substance {
        int TYPE;
        String URL;
        /**
         * Seconds to show the item; -1 means wait for an end signal instead of a timer.
         */
        int duration;
        String WIDGET_TYPE;
        ArrayList<WidgetParams> widgetParams;
        String DISPLAY;
        int VOLUME;
        String RESOLUTION;
        int SUBSTANCE_WIDTH;
        int SUBSTANCE_HEIGHT;

        Substance(int TYPE, String URL, int duration, String widgetType, String DISPLAY, int SUBSTANCE_WIDTH, int SUBSTANCE_HEIGHT, int VOLUME, String RESOLUTION) {
            this.TYPE = TYPE;
            this.URL = URL;
            this.duration = duration;
            this.WIDGET_TYPE = widgetType;
            this.DISPLAY = DISPLAY;
            this.SUBSTANCE_WIDTH = SUBSTANCE_WIDTH;
            this.SUBSTANCE_HEIGHT = SUBSTANCE_HEIGHT;
            this.VOLUME = VOLUME;
            this.RESOLUTION = RESOLUTION;
        }

        Integer getTYPE() {
            return TYPE;
        }

        String getURL() {
            return URL;
        }

        int getDuration() {
            return duration;
        }

        String getWIDGET_TYPE() {
            return WIDGET_TYPE;
        }

        void setWidgetParams(ArrayList<WidgetParams> params) {
            this.widgetParams = params;
        }

        String getDISPLAY() {
            return DISPLAY;
        }

        int getVOLUME() {
            return VOLUME;
        }

        public void setVOLUME(int VOLUME) {
            this.VOLUME = VOLUME;
        }

        String getRESOLUTION() {
            return RESOLUTION;
        }

        int getSUBSTANCE_WIDTH() {
            return SUBSTANCE_WIDTH;
        }

        int getSUBSTANCE_HEIGHT() {
            return SUBSTANCE_HEIGHT;
        }
    }

    /**
     * One zone's id, size in pixels and items in content order. The id equals the frame id created
     * by createZone.
     */
    private class ZoneInfo {
        private int id;
        private ArrayList<Substance> substances;
        private int height;
        private int width;

        ZoneInfo(int id, int height, int width) {
            this.id = id;
            substances = new ArrayList<>();
            this.height = height;
            this.width = width;
        }

        void addSubstances(Substance substance) {
            substances.add(substance);
        }

        public int getId() {
            return id;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Returns true only when every item is a video and none of their local Content files
         * exists. It returns false at the first non-video item or the first file found. An empty
         * list gives true.
         */
        public boolean runBlank() {
            for (int j = 0; j < substances.size(); j++) {
                if (!substances.get(j).getTYPE().equals(VIDEO)) {
                    return false;
                } else if (substances.get(j).getTYPE().equals(VIDEO)) {
                    File mSubstanceFile = new File(substances.get(j).getURL());
                    File filePath = new File(getActivity().getFilesDir().getAbsolutePath() + "/Content/", mSubstanceFile.getName());
                    if (filePath.exists()) {
                        return false;
                    }
                }
            }
            return true;
        }

        public ArrayList<Substance> getSubstances() {
            return substances;
        }
    }

    /**
     * Starts the rotation thread of a zone with two or more items. The only way out of its loop
     * shown here is an InterruptedException.
     */
    private void runZoneThread(final ZoneInfo mZoneInfo) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Index of the item now on screen. Item 0 was already shown by initiateSignage.
                int j = 0;
                Integer zoneId = mZoneInfo.getId();
                while (true) {

                    Substance mSubstance = mZoneInfo.getSubstances().get(j);

                    // For example, a duration of 15 sleeps 15000 ms before the next item is shown.
                    int secs = mSubstance.getDuration();

                    // The file check runs on every pass, so a video that appears later plays on a
                    // later cycle.
                    if (Objects.equals(mSubstance.getTYPE(), VIDEO)) {
                        File mSubstanceFile = new File(mSubstance.getURL());
                        File filePath = new File(getActivity().getFilesDir().getAbsolutePath() + "/Content/", mSubstanceFile.getName());
                        // A missing video is skipped at once unless every video of the zone is missing
                        if (!filePath.exists() && !mZoneInfo.runBlank()) {
                            secs = 0;
                        }
                    }
                    try {
                        // Duration -1 waits for a flag instead of a timer: a video waits on the
                        // VideoWidget map, and any other item waits on the playlist map.
                        if (Objects.equals(secs, -1)) {
                            if (Objects.equals(mSubstance.getTYPE(), VIDEO)) {

                                // Registered on each wait, so the latest rotation thread to reach
                                // a -1 video sets the static listener.
                                VideoWidget.setListener(ZoneMaker.this);
                                // The listener keeps the latest flag of each zone, so zones that
                                // end together each see their own signal.
                                while (!Boolean.TRUE.equals(videolistener_VIDEO_ENDED.get(mZoneInfo.getId()))) {
                                    //TODO ::: Need to think on minimum timers.
                                    Thread.sleep(500);
                                }
                                // Resetting the flag makes the next -1 video of this zone wait for
                                // a fresh end signal instead of passing through at once.
                                videolistener_VIDEO_ENDED.put(mZoneInfo.getId(), false);

                            } else {

                                // Non-video items with duration -1, widgets and images alike, wait
                                // here for the playlist widget's end flag of this zone.
                                VideoPlaylistWidget.setListener(ZoneMaker.this);
                                while (!Boolean.TRUE.equals(videoPlaylistlistener_VIDEO_ENDED.get(mZoneInfo.getId()))) {
                                    //TODO ::: Need to think on minimum timers.
                                    Thread.sleep(500);
                                }
                                videoPlaylistlistener_VIDEO_ENDED.put(mZoneInfo.getId(), false);
                            }

                        } else {
                            // A secs of 0, set when a missing video is skipped, returns at once.
                            Thread.sleep(secs * 1000);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt while sleeping or polling ends the rotation for good, after
                        // the error is saved. An interrupt that arrives between waits makes the
                        // next sleep throw at once.
                        e.printStackTrace();
                        savingCaughtException.saveErrorMessage(e.toString());
                        break;
                    }
                    // Wraps around. With three items the order is 0, 1, 2, 0 and so on.
                    if (j == mZoneInfo.getSubstances().size() - 1) j = 0;
                    else j++;
                    final int mJ = j;
                    final Substance mSubstance2 = mZoneInfo.getSubstances().get(mJ);
                    // Fragment transactions must run on the UI thread, so the next item is posted
                    // there. The thread then waits on that same item on its next pass.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A ZoneMaker removed, or whose activity is gone, since the post has
                            // no fragment manager left: the change is dropped.
                            if (!isAdded()) return;
                            if (mSubstance2.getTYPE().equals(WIDGET)) {
                                // After the first pass, a widget's loop flag depends only on its
                                // own duration.
                                setWidget(zoneId, mSubstance2, mZoneInfo.getHeight(), mZoneInfo.getWidth(), mSubstance2.getDISPLAY(), mSubstance2.getDuration() != -1);
                            } else if (mSubstance2.getTYPE().equals(VIDEO)) {
                                setVideo(zoneId, mSubstance2.getURL(), mSubstance2.getDISPLAY(), mSubstance2.getDuration() == -1, mZoneInfo.getHeight(), mZoneInfo.getWidth(), mSubstance2.getSUBSTANCE_HEIGHT(), mSubstance2.getSUBSTANCE_WIDTH(),  mSubstance2.VOLUME);
                            } else if (mSubstance2.getTYPE().equals(IMAGE)) {
                                setImage(zoneId, mSubstance2.getURL(), mSubstance2.getDISPLAY(), mZoneInfo.getHeight(), mZoneInfo.getWidth(), mSubstance2.getSUBSTANCE_WIDTH(), mSubstance2.getSUBSTANCE_HEIGHT());
                            }
                        }
                    });
                }
            }
        });
        thread.start();
        // Kept so the caller can reach the running threads, for example to interrupt them.
        threadZoneArrayList.add(thread);
    }

    private void makeFullscreen() {
        FullscreenUtils fullscreenUtils = new FullscreenUtils(getActivity());
        fullscreenUtils.setFullscreen();
        fullscreenUtils.registerSystemUiVisibility();
    }

    /**
     * Returns the live list, not a copy, and null when no presentation was built.
     */
    public ArrayList<Thread> getThreadArrayList() {
        return threadZoneArrayList;
    }


    /**
     * Records the end flag for the zone. A rotation thread that sees true resets it to false.
     */
    @Override
    public void videoEndedListener(int zoneId, boolean hasVideoEnded) {
        videolistener_VIDEO_ENDED.put(zoneId, hasVideoEnded);
    }


    /**
     * Records the playlist end flag for the zone. It is polled by a rotation thread waiting on a
     * non-video item whose duration is -1.
     */
    @Override
    public void videoPlaylistEndedListener(int zoneId, boolean hasVideoEnded) {
        videoPlaylistlistener_VIDEO_ENDED.put(zoneId, hasVideoEnded);
    }

}
