/*
 * Runs a fullscreen signage player that polls a playlist API with device telemetry and plays the
 * schedule the server returns. On start it holds a partial wake lock, starts the Rebirth service
 * and sends a first request. That first answer, or the cached last answer when the request fails,
 * is turned by prepare into session attributes and a download list, and a schedule is chosen by
 * date and time. The schedule's presentations are shown through a ZoneMaker fragment and cycled by
 * a timer when there are several. Later polls repeat every ConnectionInterval seconds and may
 * clean content, exit, restart the activity, upload snapshots, or re-prepare when the active
 * schedule changes. The static attributes and schedule index are shared with fragments through
 * getPresentationArray.
 */
package com.melvovan.avsignapp.podium;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.melvovan.avsignapp.HexcodeActivity;
import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.attributes.Presentation;
import com.melvovan.avsignapp.attributes.SessionAttributes;
import com.melvovan.avsignapp.attributes.Zone;
import com.melvovan.avsignapp.podium.fragment.ZoneMaker;
import com.melvovan.avsignapp.utilities.ContentDownloadUtils.ContentDownloader;
import com.melvovan.avsignapp.utilities.ContentDownloadUtils.DownloadFileInfo;
import com.melvovan.avsignapp.utilities.DateTimeUtils;
import com.melvovan.avsignapp.utilities.ExceptionHandling.MyExceptionHandler;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;
import com.melvovan.avsignapp.utilities.FullscreenUtils;
import com.melvovan.avsignapp.utilities.Rebirth;
import com.melvovan.avsignapp.utilities.ScreenPreview.ImageUploadUtils;
import com.melvovan.avsignapp.utilities.ScreenPreview.Snapshot;

import github.nisrulz.easydeviceinfo.base.BatteryHealth;
import github.nisrulz.easydeviceinfo.base.ChargingVia;
import github.nisrulz.easydeviceinfo.base.DeviceType;
import github.nisrulz.easydeviceinfo.base.EasyBatteryMod;
import github.nisrulz.easydeviceinfo.base.EasyConfigMod;
import github.nisrulz.easydeviceinfo.base.EasyDeviceMod;
import github.nisrulz.easydeviceinfo.base.EasyDisplayMod;
import github.nisrulz.easydeviceinfo.base.EasyMemoryMod;
import github.nisrulz.easydeviceinfo.base.EasyNetworkMod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the player state for one process; the static fields survive when the activity is finished
 * and started again, so a restarted instance begins with the previous session's attributes.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Replaced by a new object on every prepare. It is null until the first prepare, so
     * getPresentationArray and getScheduleIndex must not run before then.
     */
    private static SessionAttributes mSessionAttributes;

    private AnimationDrawable anim;
    private TextView playlistInfo;
    /**
     * Index of the active schedule in the session's schedule list, set only by prepare from
     * getScheduleIndex; it is -1 when the list is empty.
     */
    private static Integer ScheduleIndex = 0;
    /**
     * Codes compared with each schedule's getType in getScheduleIndex; any other code is never
     * chosen as a dated match or as the default holder.
     */
    private static final Integer SCHEDULE_TYPE_DEFAULT = 0;
    private static final Integer SCHEDULE_TYPE_WEEKLY = 2;
    private static final Integer SCHEDULE_TYPE_SPECIFIC_DAY = 1;
    private static final Integer SCHEDULE_TYPE_MONTHLY = 3;
    /**
     * One handler drives presentation rotation and the other drives API polling. Both are created
     * inside prepare or the response callbacks, which Volley runs on the main thread.
     */
    private Handler mHandler_Presentation, mHandler_API;

    /**
     * Position of the next presentation to show in the active schedule; prepare resets it to 0 and
     * presentationRunner advances it with wrap-around.
     */
    private Integer presentationIndex = 0;

    /**
     * The fragment currently showing zones; its worker threads are interrupted before it is
     * replaced or when polling stops.
     */
    ZoneMaker mZoneMaker;
    RelativeLayout rootView;
    /**
     * Captures the bitmaps that an IsPreview poll uploads; texture views are cleared once at
     * creation.
     */
    Snapshot snapshot;
    SavingCaughtException savingCaughtException;

    /**
     * One intent is reused for every Rebirth start, so extras set earlier, such as LastLiveAt,
     * stay on it for later sends.
     */
    Intent intentRebirth;

    /**
     * Acquired in onCreate with no timeout and released only in onDestroy, so the CPU stays awake
     * while this instance lives.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Set to null by stopRepeatingTask; callAPI then builds its request but never sends it.
     */
    private RequestQueue requestQueue;

    /**
     * Weak references to every attached fragment, filled by onAttachFragment and replaced with an
     * empty list in startZoneMaker, so cleared fragments are not kept alive.
     */
    private List<WeakReference<Fragment>> fragList = new ArrayList<>();


    @SuppressLint("WakelockTimeout")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before findViewById, and the root view's background must be an
        // AnimationDrawable or the cast below throws.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        savingCaughtException = new SavingCaughtException(this);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "avsigncloud::MyWakelockTag");
        // The lint warning for a wake lock without a timeout is suppressed on this method for this
        // call; the lock is held until onDestroy.
        wakeLock.acquire();
        snapshot = new Snapshot(this);
        snapshot.clearTextureViews();
        rootView = findViewById(R.id.root_main_activity);
        anim = (AnimationDrawable) rootView.getBackground();
        // Fade times are in milliseconds, so each frame change blends over one second; the
        // animation itself starts in onResume.
        anim.setEnterFadeDuration(1000);
        anim.setExitFadeDuration(1000);
        playlistInfoTextViewAdder(rootView);


        // A false endRebirthThread extra keeps the service running; the same intent is sent later
        // with true to end it.
        intentRebirth = new Intent(this, Rebirth.class);
        intentRebirth.putExtra("endRebirthThread", false);
        // From Android O on, the service is started as a foreground service; earlier versions use
        // a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intentRebirth);
        } else {
            startService(intentRebirth);
        }

        // Replaces the default handler for every thread in the process, including the request
        // thread started by callAPI.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));

        // The field starts null on each new instance, so the queue is always created here, before
        // the first callAPI needs it.
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        makeFullscreen();
        // FIRST_RUN true makes the response handler start the poll loop and call prepare, and is
        // the only path that sets the username.
        callAPI(true);
    }

    /**
     * Builds the centered, hidden message view; prepare makes it visible only when the session has
     * no schedules.
     */
    private void playlistInfoTextViewAdder(RelativeLayout rootView) {
        playlistInfo = new TextView(this);
        playlistInfo.setText(R.string.attach_playlist_message);
        playlistInfo.setTextColor(Color.parseColor("#FFFFFF"));
        playlistInfo.setTextSize(50);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        playlistInfo.setLayoutParams(params);

        // The rule is added to the same params object already set on the view, and it is set again
        // so that the view applies the centering.
        params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        playlistInfo.setLayoutParams(params);

        Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/MaisonNeue-Bold.ttf");
        playlistInfo.setTypeface(typeFace);

        // Starts hidden so it does not cover content while the first response is awaited.
        playlistInfo.setVisibility(View.GONE);

        rootView.addView(playlistInfo);
    }


    /**
     * Returns the zones of one presentation in the active schedule. It throws if ScheduleIndex is
     * -1 or either index is out of range.
     */
    public static ArrayList<Zone> getPresentationArray(int presentationIndex) {
        return mSessionAttributes.getScheduleArrayList().get(ScheduleIndex).getPresentationsArrayList().get(presentationIndex).getZoneArrayList();
    }

    /**
     * Shows the presentation at presentationIndex, schedules itself again after that
     * presentation's Duration seconds, then advances the index. With durations 10, 20 and 5,
     * presentations 0, 1 and 2 show for 10, 20 and 5 seconds, and then 0 shows again.
     */
    Runnable presentationRunner = new Runnable() {
        @Override
        public void run() {

            ArrayList<Presentation> presentationsArrayList = mSessionAttributes.getScheduleArrayList().get(ScheduleIndex).getPresentationsArrayList();
            // Acts only with two or more presentations; a single presentation is shown once by
            // prepare and never re-posted.
            if (mSessionAttributes != null && presentationsArrayList.size()>1) {
                try {
                    startZoneMaker(presentationIndex, mSessionAttributes.getScheduleArrayList().get(ScheduleIndex).getPresentationsArrayList().get(presentationIndex).getBackgroundImage(), mSessionAttributes.getScheduleArrayList().get(ScheduleIndex).getPresentationsArrayList().get(presentationIndex).getRotate());
                } finally {
                    // The delay is read before the index moves, so it is the duration of the
                    // presentation just shown. Being in finally, the loop continues even if
                    // startZoneMaker throws.
                    mHandler_Presentation.postDelayed(presentationRunner, presentationsArrayList.get(presentationIndex).getDuration() * 1000);
                    // Wraps from the last presentation back to the first.
                    if (presentationIndex == presentationsArrayList.size()-1) {
                        presentationIndex = 0;
                    } else {
                        presentationIndex++;
                    }
                }
            }
        }
    };

    /**
     * Sends one poll, tells Rebirth the time of this poll, and re-posts itself. A
     * ConnectionInterval of 30 gives a 30000 ms delay, and 3 seconds is used while no attributes
     * exist.
     */
    Runnable checkAttributeUpdate = new Runnable() {
        @Override
        public void run() {
            // The interval is read before the asynchronous poll, so a changed ConnectionInterval
            // takes effect from the next cycle.
            int interval = (mSessionAttributes != null) ? mSessionAttributes.getConnectionInterval() : 3;
            try {
                callAPI(false);
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // The %k field gives the hour 0 to 23 padded with a space, so nine o'clock is sent
                // as " 9:05:00".
                intentRebirth.putExtra("LastLiveAt",time.format("%k:%M:%S"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intentRebirth);
                } else {
                    startService(intentRebirth);
                }

            } finally {
                // Kept in finally so that the loop stays alive even if starting the service
                // throws.
                mHandler_API.postDelayed(checkAttributeUpdate, interval * 1000);
            }
        }
    };

    /**
     * Set from the first response's UserName and used in dialog greetings and in the ZoneMaker
     * arguments; empty until then.
     */
    String username ="";
    /**
     * Refreshed on each callAPI and used both as the PlayerID query value and by preview uploads.
     */
    String playerID = "";

    /**
     * Builds the telemetry URL on a new thread, since the device queries, error file read and CPU
     * temperature command block. Volley delivers the listeners on the main thread, where the UI
     * work happens.
     */
    private void callAPI(final boolean FIRST_RUN) {

        Thread th = new Thread() {
            public void run() {
                // If the error file is missing, the message is empty and lastModified is 0, so the
                // time sent is the Date for time 0.
                File ERROR_FILE = new File(getFilesDir(), getString(R.string.ERROR_MESSAGE_SHORT_FILE_NAME));
                String errorMessage = getErrorFile(ERROR_FILE);
                String LAST_ERROR = new Date(ERROR_FILE.lastModified()).toString();

                EasyBatteryMod efb = new EasyBatteryMod(MainActivity.this);
                EasyConfigMod efc = new EasyConfigMod(MainActivity.this);
                EasyNetworkMod efn = new EasyNetworkMod(MainActivity.this);
                EasyMemoryMod efm = new EasyMemoryMod(MainActivity.this);
                EasyDeviceMod efd = new EasyDeviceMod(MainActivity.this);
                String batteryHealth = "";
                // Only GOOD is reported as "Good"; every other value is "Bad".
                switch (efb.getBatteryHealth()){
                    case BatteryHealth.GOOD:
                        batteryHealth = "Good";
                        break;
                    case BatteryHealth.HAVING_ISSUES:
                        batteryHealth = "Bad";
                        break;
                    default:
                        batteryHealth = "Bad";
                        break;
                }
                String chargingSource = "";
                // Each source is mapped to its label, and any value without a case is reported as
                // "Unknown".
                switch(efb.getChargingSource()){
                    case ChargingVia.USB:
                        chargingSource = "USB";
                        break;
                    case ChargingVia.AC:
                        chargingSource = "AC";
                        break;
                    case ChargingVia.WIRELESS:
                        chargingSource = "Wireless";
                        break;
                    case ChargingVia.UNKNOWN_SOURCE:
                        chargingSource = "Unknown";
                        break;
                    default:
                        chargingSource = "Unknown";
                        break;
                }
                // A type with no case leaves the string empty, so PlayerType is sent blank.
                int type = efd.getDeviceType(MainActivity.this);
                String stringType = "";
                switch(type){
                    case DeviceType.WATCH:
                        stringType = "Watch";
                        break;
                    case DeviceType.PHONE:
                        stringType = "Phone";
                        break;
                    case DeviceType.PHABLET:
                        stringType = "Phablet";
                        break;
                    case DeviceType.TABLET:
                        stringType = "Tablet";
                        break;
                    case DeviceType.TV:
                        stringType = "TV";
                        break;
                }
                // Any orientation other than portrait, including square or undefined, is reported
                // as landscape.
                String orientation = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";
                // The secure ANDROID_ID is the player's identity on the server and in preview
                // uploads.
                playerID = Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                EasyDisplayMod efdm = new EasyDisplayMod(MainActivity.this);

                // The error message and the network name are free text, so they are URL-encoded,
                // all but their spaces, tabs and newlines. The formatted URL then has tabs and
                // newlines removed and spaces turned into %20, so a multi-line error message is
                // sent joined on one line.
                final String URL = String.format("https://www.player-portal.example/api/api/Playlist?PlayerID=%s&Mac=%s&IP=%s&MemoryAvailable=%.2f&MemoryTotal=%.2f&Resolution=%s&Ram=%.2f&VersionName=%s&ErrorTime=%s&ErrorMessage=%s&BatteryTemp=%.2f&BatteryVoltage=%d&BatteryTechnology=%s&BatteryChargingSource=%s&BatteryPercentage=%d&BatteryHealth=%s&CpuTemprature=%.2f&PlayerTime=%s&isWifiAvailable=%s&IPv6Address=%s&WifiSSID=%s&WifiBSSID=%s&NetworkSpeed=%s&Manufacturer=%s&Model=%s&OSCodename=%s&OSVersion=%s&Product=%s&Device=%s&Board=%s&Hardware=%s&PlayerType=%s&ScreenDensity=%s&ScreenRefreshRate=%.2f&ScreenSize=%.2f&orientation=%s",
                        playerID,
                        efn.getWifiMAC(),
                        efn.getIPv4Address(),
                        efm.convertToGb(efm.getAvailableInternalMemorySize()),
                        efm.convertToGb(efm.getTotalInternalMemorySize()),
                        efdm.getResolution(),
                        efm.convertToGb(efm.getTotalRAM()),
                        "7.4.A",
                        LAST_ERROR.replace(" ","-"),
                        Uri.encode(errorMessage, " \t\n"),
                        efb.getBatteryTemperature(),
                        efb.getBatteryVoltage(),
                        efb.getBatteryTechnology(),
                        chargingSource,
                        efb.getBatteryPercentage(),
                        batteryHealth,
                        getCPUTemp(),
                        efc.getFormattedTime(),
                        Boolean.toString(efn.isWifiEnabled()),
                        efn.getIPv6Address(),
                        Uri.encode(efn.getWifiSSID(), " \t\n"),
                        efn.getWifiBSSID(),
                        efn.getWifiLinkSpeed(),
                        efd.getManufacturer(),
                        efd.getModel(),
                        efd.getOSCodename(),
                        efd.getOSVersion(),
                        efd.getProduct(),
                        efd.getDevice(),
                        efd.getBoard(),
                        efd.getHardware(),
                        stringType,
                        efdm.getDensity(),
                        efdm.getRefreshRate(),
                        efdm.getPhysicalSize(),
                        orientation)
                        .replace("\t","")
                        .replace(" ", "%20")
                        .replace("\n","");

                //Get object from API
                JsonObjectRequest jor = new JsonObjectRequest(Request.Method.GET, URL.replace(" ", "%20"), new Response.Listener<JSONObject>() {
                    // Runs on the main thread. It takes one of three paths: unregistered, first
                    // answer, or a later poll's command flags.
                    @Override
                    public void onResponse(JSONObject object) {
                        //Object -> Attribute, element (Zones, Presentations)
                        if (!object.isNull("RegisterURL") && !Objects.equals(object.optString("RegisterURL"), "http://content.signage-portal.example/images/success.jpg")) {
                            // A RegisterURL other than null or the success image (both count as
                            // registered, as in HexcodeActivity) sends the app to HexcodeActivity. Before
                            // that, polling stops, Rebirth is told to end, and the trace file,
                            // cached response and downloaded content are deleted, so the next
                            // start has nothing stored.
                            stopRepeatingTask();
                            // A true endRebirthThread extra tells Rebirth to end; the intent is
                            // then sent with the version-dependent start.
                            intentRebirth.putExtra("endRebirthThread", true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intentRebirth);
                            } else {
                                startService(intentRebirth);
                            }
                            // Deleting the cached response matters: without it, the error listener
                            // on the next start finds nothing and goes straight to
                            // HexcodeActivity.
                            new File(getFilesDir(), getString(R.string.ERROR_TRACE_FILE_NAME)).delete();
                            new File(getFilesDir(), getString(R.string.LAST_API_RESPONSE_FILE_NAME)).delete();
                            File CONTENT_DIR = new File(MainActivity.this.getFilesDir().getAbsolutePath() + "/Content/");
                            if (CONTENT_DIR.exists()) {
                                deleteRecursive(CONTENT_DIR);
                            }
                            Intent intent = new Intent(MainActivity.this, HexcodeActivity.class);
                            MainActivity.this.startActivity(intent);
                            overridePendingTransition(0, 0);
                            MainActivity.this.finish();
                        }else {
                            // Creates the poll handler on the main thread and runs one poll at
                            // once, which sends a second request with FIRST_RUN false. prepare
                            // runs after that, so this first interval comes from the attributes
                            // left by an earlier instance, or 3 seconds.
                            if(FIRST_RUN){
                                mHandler_API = new Handler();
                                checkAttributeUpdate.run();
                                prepare(object);

                                try {
                                    // Upper-cases only the first letter: "abc" becomes "Abc". An
                                    // empty name keeps the previous value, and a missing key is
                                    // caught, leaving the name unchanged.
                                    if (object.getString("UserName").length()>0) {
                                        username = object.getString("UserName").substring(0, 1).toUpperCase() + object.getString("UserName").substring(1);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    // The flags are tested in this order, and only the first true
                                    // one acts. A missing key throws JSONException, which skips
                                    // every later branch and is saved as an error message.
                                    if (object.getBoolean("IsDiskCleanup")) {//Disk Cleanup
                                        Toast.makeText(MainActivity.this, "Deleting Saved Files!", Toast.LENGTH_SHORT).show();
                                        File CONTENT_DIR = new File(MainActivity.this.getFilesDir().getAbsolutePath() + "/Content/");
                                        if (CONTENT_DIR.exists()) {
                                            deleteRecursive(CONTENT_DIR);
                                        }
                                    } else if (object.getBoolean("IsAppExit")) { //Exit Application
                                        stopRepeatingTask();
                                        MainActivity.this.finish();
                                    } else if (object.getBoolean("IsUpdated")) { //Attributes have been updated
                                        // Caches the new response, then restarts the activity with
                                        // its own intent, so the new onCreate fetches and prepares
                                        // it. The finishing instance stops its timers and queue in
                                        // onDestroy.
                                        writeResponseToFile(object);
                                        // Tests the schedules loaded before this response, not the
                                        // ones just cached. Only the empty case stops the timers
                                        // before finishing.
                                        if (mSessionAttributes.getScheduleArrayList().size() == 0) {
                                            stopRepeatingTask();
                                            finish();
                                            startActivity(getIntent());
                                            overridePendingTransition(0,0);
                                        } else if (mSessionAttributes.getScheduleArrayList().size() > 0) {
                                            finish();
                                            startActivity(getIntent());
                                            overridePendingTransition(0,0);
                                        }
                                    } else if (object.getBoolean("IsPreview")) {
                                        // Saves the current snapshot bitmaps, replacing the
                                        // previously saved image, and uploads them under this
                                        // player's ID.
                                        ArrayList<Bitmap> presentationBitmaps = snapshot.getAllBitmaps();
                                        ImageUploadUtils imageUploadUtils = new ImageUploadUtils(MainActivity.this, playerID, presentationBitmaps);
                                        imageUploadUtils.deleteSavedImage();
                                        imageUploadUtils.saveBitmaps();
                                        imageUploadUtils.upload();
                                    } else {
                                        // With no command set, the schedule is chosen again. For
                                        // example, with a default schedule at 0 and a weekday 9:00
                                        // to 17:00 schedule at 1, a poll just after 17:00 returns
                                        // 0, which differs from 1, so this response is prepared.
                                        if (!getScheduleIndex().equals(ScheduleIndex)) {
                                            prepare(object);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    savingCaughtException.saveErrorMessage(e.toString());
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On any request failure the player falls back to the last response cached
                        // by writeResponseToFile.
                        File LAST_API_RESPONSE_FILE = new File(getFilesDir(), getString(R.string.LAST_API_RESPONSE_FILE_NAME));
                        StringBuilder lastApiResponse = new StringBuilder();
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(LAST_API_RESPONSE_FILE));
                            String line;
                            // Every line read, the last one included, is followed by a newline.
                            while ((line = br.readLine()) != null) {
                                lastApiResponse.append(line);
                                lastApiResponse.append('\n');
                            }
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            savingCaughtException.saveErrorMessage(e.toString());
                        }
                        // An empty cache, including a missing file whose FileNotFoundException was
                        // caught above, is treated as an unregistered player. Polling stops,
                        // Rebirth is told to end, and HexcodeActivity opens.
                        if(lastApiResponse.toString().length()<1){
                            stopRepeatingTask();
                            intentRebirth.putExtra("endRebirthThread", true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intentRebirth);
                            } else {
                                startService(intentRebirth);
                            }
                            Intent intent = new Intent(MainActivity.this, HexcodeActivity.class);
                            MainActivity.this.startActivity(intent);
                            overridePendingTransition(0, 0);
                            MainActivity.this.finish();
                        }
                        else{
                            JSONObject jsonObj = null;
                            try {
                                jsonObj = new JSONObject(lastApiResponse.toString());
                                // Same start as the success path, but no username is read from the
                                // cached copy.
                                if(FIRST_RUN){
                                    mHandler_API = new Handler();
                                    checkAttributeUpdate.run();
                                    prepare(jsonObj);
                                } else {
                                    try {
                                        // On later failed polls, only a cached response with
                                        // IsUpdated false is used, and only to switch schedules
                                        // when the time-based choice changed.
                                        if (!Objects.requireNonNull(jsonObj).getBoolean("IsUpdated")) { //if the API fails to give a response
                                            if (!getScheduleIndex().equals(ScheduleIndex)) {
                                                prepare(jsonObj);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        savingCaughtException.saveErrorMessage(e.toString());
                                    }
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                                savingCaughtException.saveErrorMessage(je.toString());
                            }
                        }
                    }
                });

                // Stops Volley from answering from its cache, so each poll reaches the network and
                // a failure reaches the error listener.
                jor.setShouldCache(false);
                // After stopRepeatingTask the queue is null and the request is dropped without a
                // response.
                if(requestQueue != null){
                    requestQueue.add(jor);
                }
            }
        };
        th.start();
    }

    /**
     * Overwrites the private cache file with the whole response. A write failure leaves the old
     * file, or a partly written one, and is saved as an error message.
     */
    private void writeResponseToFile(JSONObject object) {
        String fileContents = object.toString();
        FileOutputStream outputStream;
        try {
            outputStream = openFileOutput(getString(R.string.LAST_API_RESPONSE_FILE_NAME), Context.MODE_PRIVATE);
            outputStream.write(fileContents.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            savingCaughtException.saveErrorMessage(e.toString());

        }
    }

    /**
     * Returns the file's text with a newline after each line, or "" if it does not exist. On a
     * read failure it returns whatever was read before the error.
     */
    private String getErrorFile(File ERROR_FILE) {
        if(ERROR_FILE.exists()) {
            StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(ERROR_FILE));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    savingCaughtException.saveErrorMessage(e.toString());
                }
            return String.valueOf(text);
        }
        else{
            return "";
        }
    }


    /**
     * Parses the response into fresh attributes, queues missing media for download, stops the
     * current rotation, then picks a schedule and shows it. Download errors are caught, so the
     * schedule is shown even if a list key is missing.
     */
    void prepare(JSONObject object){
        mSessionAttributes = new SessionAttributes();
        // Also resizes the content container to the response's width and height.
        setSessionAttributes(object);

        try {
            List<DownloadFileInfo> videoList = getDownloadContentList(object.getJSONArray("VideosList"));
            List<DownloadFileInfo> imageList = getDownloadContentList(object.getJSONArray("ImagesList"));
            List<DownloadFileInfo> downloadFileInfo = new ArrayList<>();
            // Images are queued before videos, and the count of videos is passed to the downloader
            // separately.
            downloadFileInfo.addAll(imageList);
            downloadFileInfo.addAll(videoList);

            if (downloadFileInfo.size() > 0) {
                new ContentDownloader(MainActivity.this, null, downloadFileInfo, false, videoList.size()).execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            savingCaughtException.saveErrorMessage(e.toString());
        }
        // Removes a pending rotation so that the previous schedule's runner does not fire after
        // the switch.
        if (mHandler_Presentation != null) mHandler_Presentation.removeCallbacks(presentationRunner);
        ScheduleIndex = getScheduleIndex();
        presentationIndex = 0;
        if (mSessionAttributes.getScheduleArrayList().size() > 0) {
            if(playlistInfo != null) {
                playlistInfo.setVisibility(View.GONE);
                rootView.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorAccent));
            }
            mHandler_Presentation = new Handler();
            // Two or more presentations rotate on the timer, one is shown once, and zero starts
            // ZoneMaker with index -1 and no background.
            if(mSessionAttributes.getScheduleArrayList().get(ScheduleIndex).getPresentationsArrayList().size() > 1) {//if more than 1 presentation is to be played in a single schedule
                presentationRunner.run();
            } else if(mSessionAttributes.getScheduleArrayList().get(ScheduleIndex).getPresentationsArrayList().size() == 1){
                startZoneMaker(0, mSessionAttributes.getScheduleArrayList().get(ScheduleIndex).getPresentationsArrayList().get(0).getBackgroundImage(),mSessionAttributes.getScheduleArrayList().get(ScheduleIndex).getPresentationsArrayList().get(0).getRotate());
            }
            else {
                startZoneMaker(-1, "", false);
            }
        }
        else{
            // With no schedules, only the message is shown; ScheduleIndex is -1 and no fragment is
            // started.
            playlistInfo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Lists the items to download: those whose file name is not yet in the Content folder and
     * whose URL does not appear earlier in the array. For URLs a/x.mp4, b/y.mp4, a/x.mp4 with
     * nothing saved, x and y are returned.
     */
    private List<DownloadFileInfo> getDownloadContentList(JSONArray content) {
        List<DownloadFileInfo> downloadFileInfo = new ArrayList<>();
        for (int i = 0; i < content.length(); i++) {
            try {
                // The URL is wrapped in a File only to take its last path segment as the saved
                // file name.
                File file = new File(content.getJSONObject(i).getString("URL"));
                File saved_file = new File(getFilesDir().getAbsolutePath() + "/Content/",file.getName());
                if(!saved_file.exists()) {
                    boolean isUniqueContent = true;
                    // Scans earlier entries, so only the first occurrence of a URL is kept.
                    for (int j = i - 1; j >= 0; j--) {
                        if (content.getJSONObject(i).getString("URL").equals(content.getJSONObject(j).getString("URL"))) {
                            isUniqueContent = false;
                            break;
                        }
                    }
                    if (isUniqueContent) {
                        downloadFileInfo.add(new DownloadFileInfo(content.getJSONObject(i).getString("Name"), content.getJSONObject(i).getString("URL")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                savingCaughtException.saveErrorMessage(e.toString());
            }
        }
        return downloadFileInfo;
    }


    /**
     * Reads thermal zone 0 through a shell command, in thousandths of a degree, so "45000" gives
     * 45.0. Empty output gives 51.0, and any failure, including a line that is not a number, gives
     * 0.0.
     */
    float getCPUTemp() {
        try {
            Process process = Runtime.getRuntime().exec("cat sys/class/thermal/thermal_zone0/temp");
            // Waits for the command to exit before reading its single output line.
            process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            process.destroy();
            if (line != null) {
                float temp = Float.parseFloat(line);
                return (temp/1000.0f);
            }
            else{
                return 51.0f;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * Returns the first monthly, weekly or specific-day schedule, in list order, that matches the
     * current time. Otherwise it falls back to the last default-type schedule, but only if its
     * Default flag is true; failing that, it returns the last schedule. With no default-type
     * schedule, schedule 0's flag is the one checked.
     */
    Integer getScheduleIndex() {
        if(mSessionAttributes.getScheduleArrayList().size() == 0){
            return -1;
        }
        Integer scheduleHolder = 0;
        for (int index = 0; index < mSessionAttributes.getScheduleArrayList().size(); index++) {
            if (mSessionAttributes.getScheduleArrayList().get(index).getType().equals(SCHEDULE_TYPE_MONTHLY)) {
                if (checkScheduleMonthly(index)) {
                    return index;
                }
            }
            else if (mSessionAttributes.getScheduleArrayList().get(index).getType().equals(SCHEDULE_TYPE_WEEKLY)) {
                if (checkScheduleWeekly(index)) {
                    return index;
                }

            } else if (mSessionAttributes.getScheduleArrayList().get(index).getType().equals(SCHEDULE_TYPE_SPECIFIC_DAY)) {
                if (checkScheduleSpecificDay(index)) {
                    return index;
                }

            }
            // Not part of the else chain, so every entry is tested and the last default-type index
            // wins.
            if (mSessionAttributes.getScheduleArrayList().get(index).getType().equals(SCHEDULE_TYPE_DEFAULT)) {
                scheduleHolder = index;
            }
        }
        if (mSessionAttributes.getScheduleArrayList().get(scheduleHolder).getDefault().equals(true)) {
            return scheduleHolder;
        } else {
            // Reached when the chosen default holder is not flagged Default; the last schedule is
            // then played.
            return mSessionAttributes.getScheduleArrayList().size() - 1;
        }
    }

    /**
     * MonthlyDays is a comma list compared as text with today's day of month, so "1,15" matches on
     * the 15th. Unless the schedule is all-day, the current time must lie strictly between start
     * and end.
     */
    private boolean checkScheduleMonthly(int index) {
        List<String> MONTHLY = new ArrayList<>(Arrays.asList(mSessionAttributes.getScheduleArrayList().get(index).getMonthlyDays().split(",")));
        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        // The day is taken from the yyyy-mm-dd formatted date and turned back into text with no
        // padding, so list entries must be unpadded numbers.
        if(MONTHLY.contains(Integer.toString(DateTimeUtils.getDay(time.format("%Y-%m-%d")))))
        {
            if (mSessionAttributes.getScheduleArrayList().get(index).getAllDay()){
                return true;
            }
            else{
                Integer curr_time_Int = DateTimeUtils.dateToInt(time.format("%k:%M:%S"));
                if ((mSessionAttributes.getScheduleArrayList().get(index).getEndTime() > curr_time_Int) && (mSessionAttributes.getScheduleArrayList().get(index).getStartTime() < curr_time_Int)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when today lies in the inclusive date range and, unless the schedule is all-day, the
     * current time lies strictly between start and end.
     */
    private boolean checkScheduleSpecificDay(int index) {

        // dates are compared as yyyymmdd numbers
        long startDate = DateTimeUtils.getYear(mSessionAttributes.getScheduleArrayList().get(index).getStartDay()) * 10000L + DateTimeUtils.getMonth(mSessionAttributes.getScheduleArrayList().get(index).getStartDay()) * 100L + DateTimeUtils.getDay(mSessionAttributes.getScheduleArrayList().get(index).getStartDay());
        long endDate = DateTimeUtils.getYear(mSessionAttributes.getScheduleArrayList().get(index).getEndDay()) * 10000L + DateTimeUtils.getMonth(mSessionAttributes.getScheduleArrayList().get(index).getEndDay()) * 100L + DateTimeUtils.getDay(mSessionAttributes.getScheduleArrayList().get(index).getEndDay());

        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        long now_date = DateTimeUtils.getYear(time.format("%Y-%m-%d")) * 10000L + DateTimeUtils.getMonth(time.format("%Y-%m-%d")) * 100L + DateTimeUtils.getDay(time.format("%Y-%m-%d"));

        if ((now_date >= startDate) && (now_date <= endDate)) {
            if (mSessionAttributes.getScheduleArrayList().get(index).getAllDay()) {
                return true;
            } else {
                // The clock is read again for the time of day; the date was taken from the earlier
                // reading.
                time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                Integer curr_time_Int = DateTimeUtils.dateToInt(time.format("%k:%M:%S"));
                // The window is exclusive at both ends, so a time equal to the start or the end
                // does not match.
                return !((mSessionAttributes.getScheduleArrayList().get(index).getEndTime() <= curr_time_Int) || (mSessionAttributes.getScheduleArrayList().get(index).getStartTime() >= curr_time_Int));
            }
        } else {
            return false;
        }
    }

    /**
     * True when today's flag in the days array is set and the schedule is all-day or the current
     * time lies strictly between start and end.
     */
    private boolean checkScheduleWeekly(int index) {
        Calendar c = Calendar.getInstance();
        // Maps Calendar's Sunday-first numbering to a Monday-first index: Monday (2) becomes 0,
        // Saturday (7) becomes 5 and Sunday (1) becomes 6. The days array therefore needs seven
        // entries, Monday first.
        Integer dayOfWeek = c.get(Calendar.DAY_OF_WEEK) > 1 ? c.get(Calendar.DAY_OF_WEEK) - 2 : 6;

        Time time = new Time(Time.getCurrentTimezone());
        time.setToNow();
        Integer curr_time_Int = DateTimeUtils.dateToInt(time.format("%k:%M:%S"));
        return mSessionAttributes.getScheduleArrayList().get(index).getDaysArray()[dayOfWeek] &&
                (mSessionAttributes.getScheduleArrayList().get(index).getAllDay() ||
                        ((mSessionAttributes.getScheduleArrayList().get(index).getEndTime() > curr_time_Int) && (mSessionAttributes.getScheduleArrayList().get(index).getStartTime() < curr_time_Int)));

    }

    /**
     * Fields are read in order, so a missing key stops at that point. Earlier values stay set and
     * later ones keep their defaults, with the error saved.
     */
    void setSessionAttributes(JSONObject object) {
        try {

            //after update, setup general screen attributes
            RelativeLayout ROOT_CONTAINER = findViewById(R.id.root_container_rl);
            // The container is resized before the attributes are stored, so a bad width or height
            // leaves both it and all attributes unchanged.
            resizeView(ROOT_CONTAINER, object.getInt("width"), object.getInt("height"));
            mSessionAttributes.setWidth(object.getInt("width"));
            mSessionAttributes.setHeight(object.getInt("height"));
            mSessionAttributes.setUpdated(object.getBoolean("IsUpdated"));
            mSessionAttributes.setDiskCleanup(object.getBoolean("IsDiskCleanup"));
            mSessionAttributes.setAppExit(object.getBoolean("IsAppExit"));
            mSessionAttributes.setBackground(object.getString("background"));
            mSessionAttributes.setConnectionInterval(object.getInt("ConnectionInterval"));
            mSessionAttributes.setScheduleArrayList(object.getJSONArray("schedules"));
        } catch (JSONException e) {
            e.printStackTrace();
            savingCaughtException.saveErrorMessage(e.toString());
        }
    }

    /**
     * Deletes children before their directory, since a directory must be empty to be deleted. Each
     * entry that fails to delete shows its own toast.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        if (!fileOrDirectory.delete()) {
            Toast.makeText(this, "Couldn't Delete Files", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires a view whose parent is a RelativeLayout, because of the cast. It fixes the view at
     * the given pixel size, centered.
     */
    private void resizeView(View v, int width, int height) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        params.height = height;
        params.width = width;
        v.setLayoutParams(params);
    }

    /**
     * Returns only fragments that are still referenced and visible; cleared references are
     * skipped.
     */
    public List<Fragment> getActiveFragments() {
        ArrayList<Fragment> ret = new ArrayList<>();
        for (WeakReference<Fragment> ref : fragList) {
            Fragment f = ref.get();
            if (f != null) {
                if (f.isVisible()) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    /**
     * Interrupts every thread the current ZoneMaker reports; the threads end only if they respond
     * to interruption.
     */
    private void killZoneThreads(){
        if(mZoneMaker!=null) {
            ArrayList<Thread> threads = mZoneMaker.getThreadArrayList();
            if (threads != null) {
                for(int i=0;i<threads.size();i++){
                    threads.get(i).interrupt();
                }
            }
        }
    }

    /**
     * Called again after each dialog closes, since a dialog can bring back the system bars.
     */
    private void makeFullscreen() {
        FullscreenUtils fullscreenUtils = new FullscreenUtils(this);
        fullscreenUtils.setFullscreen();
        fullscreenUtils.registerSystemUiVisibility();
    }

    /**
     * Interrupts zone threads, removes both timers, and cancels, stops and drops the request
     * queue. Any later callAPI on this instance sends nothing.
     */
    void stopRepeatingTask() {
        // Zone threads are interrupted first, then both timers are removed so that no runner posts
        // new work.
        killZoneThreads();
        if(mHandler_Presentation != null){
            mHandler_Presentation.removeCallbacks(presentationRunner);
        }
        if(mHandler_API != null){
            mHandler_API.removeCallbacks(checkAttributeUpdate);
        }
        if(requestQueue !=null) {
            // A cancelled poll is not answered, so no answer reaches a finished player.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        // Left null so that callAPI and any later request on this instance add nothing.
        requestQueue = null;
    }

    /**
     * Shows the downloaded background if its file exists; otherwise the previous background stays.
     * It then replaces all visible fragments with a new ZoneMaker for the given presentation
     * index.
     */
    private void startZoneMaker(int pIndex, String image, boolean isRotate) {
        if(image.length() >0){
            File imageFile = new File(image);
            File savedImage = new File(getFilesDir().getAbsolutePath() + "/Content/",imageFile.getName());
            if (savedImage.exists()) {
                ImageView background = findViewById(R.id.background_iv);
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = false;
                // RGB_565 uses two bytes per pixel instead of four and drops alpha, which reduces
                // memory for large backgrounds.
                bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmapOptions.inDither = true;
                background.setImageBitmap(BitmapFactory.decodeFile(savedImage.getAbsolutePath(),bitmapOptions));
            }
        }

        List<Fragment> activeFragments = getActiveFragments();
        for(int i=0;i<activeFragments.size();i++){
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().remove(activeFragments.get(i)).commit();
        }
        // Reset before the new fragment is committed, so onAttachFragment adds only the new
        // ZoneMaker.
        fragList = new ArrayList<>();
        Bundle args = new Bundle();
        // An index of -1 is passed when the schedule has no presentations.
        args.putInt("pIndex", pIndex);
        args.putBoolean("isRotation", isRotate);
        args.putString("Username",username);
        if(mZoneMaker!=null){
            killZoneThreads();
        }
        mZoneMaker = new ZoneMaker();
        mZoneMaker.setArguments(args);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

        // Replace removes whatever is in the container, with a fade between the old and new
        // fragments.
        fragmentTransaction.replace(R.id.root_container_rl, mZoneMaker).commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the background animation only while the activity is in the foreground; onPause
        // stops it.
        if(anim != null && !anim.isRunning())
            anim.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(anim != null && anim.isRunning())
            anim.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling, rotation and requests, then frees the wake lock. This also runs when an
        // IsUpdated response restarts the activity.
        stopRepeatingTask();
        if(wakeLock != null){
            wakeLock.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The center key is consumed and does nothing, Back opens the exit dialog instead of
        // closing, and other keys fall through to default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            case KeyEvent.KEYCODE_BACK:
                AndroidTVDialog("EXIT_APP", "Close AVSignCloud App?", "By clicking 'Yes', AVSignCloud will stop running. Remember, any content getting downloaded in the background will stop and will resume once the app is ran again.", "Yes", "No", "");
                return true;
        }
        return false;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Every attached fragment is recorded so that startZoneMaker can remove the visible ones
        // later.
        fragList.add(new WeakReference<>(fragment));
    }


    /*
    Shows a dialog greeting the user.

    parameter command determines what is to be displayed
    parameter commands: "LAST_ERROR" -> Gets the error trace file from the device and displays it in the popup.
                        "EXIT_APP" -> Closes the app when the positive button is pressed.
    * */

    private void AndroidTVDialog(final String command, String title, String message, String positiveButtonLabel, String negativeButtonLabel, String urlToOpen) {

        // For LAST_ERROR, the title and message are replaced by the trace file's time and contents
        // when the file exists.
        if(command.equals("LAST_ERROR")){
            File ERROR_FILE = new File(getFilesDir(), getString(R.string.ERROR_TRACE_FILE_NAME));
            if(ERROR_FILE.exists()) {
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(ERROR_FILE));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    savingCaughtException.saveErrorMessage(e.toString());
                }
                String LAST_ERROR = new Date(ERROR_FILE.lastModified()).toString();
                title = "Here's the info from Last Error: "+LAST_ERROR;
                message = String.valueOf(text);
            }
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        // Every message gets the greeting, so an empty username gives "Hello ! " followed by the
        // message.
        alertDialogBuilder.setMessage( "Hello "+username+"! "+message);
        alertDialogBuilder.setPositiveButton(positiveButtonLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            // EXIT_APP finishes the activity and ends the whole process, so the
                            // lines after it do not run.
                            if ("EXIT_APP".equalsIgnoreCase(command)) {
                                MainActivity.this.finish();
                                System.exit(0);
                            }
                        dialog.dismiss();
                        // Fullscreen is restored after either button, since the dialog can show
                        // the system bars.
                        makeFullscreen();
                    }
                });

        alertDialogBuilder.setNegativeButton(negativeButtonLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        makeFullscreen();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
