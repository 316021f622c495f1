/*
 * Runs a startup screen that polls a playlist endpoint every seven seconds, sending device,
 * battery, network and display details plus the last saved error text as query parameters. Each
 * successful JSON reply is saved to a private file. Depending on its registration fields, the
 * reply either shows a pairing code, triggers content downloads, or opens the player activity.
 * When a request fails, the last saved reply decides whether the player starts offline or a
 * connection message is shown. Two corner frames and the Back key open exit and last-error
 * dialogs. onCreate must create the Handler and request queue before the polling loop first posts
 * itself.
 */
package com.melvovan.avsignapp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.melvovan.avsignapp.podium.MainActivity;
import com.melvovan.avsignapp.utilities.ContentDownloadUtils.ContentDownloader;
import com.melvovan.avsignapp.utilities.ContentDownloadUtils.DownloadFileInfo;
import com.melvovan.avsignapp.utilities.ExceptionHandling.MyExceptionHandler;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;
import com.melvovan.avsignapp.utilities.FullscreenUtils;
import com.pririvia.spinnerloading.SpinnerLoading;
import com.sdsmdg.tastytoast.TastyToast;
import com.shashank.sony.fancygifdialoglib.FancyGifDialog;
import com.shashank.sony.fancygifdialoglib.FancyGifDialogListener;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared between the lifecycle methods, the polling Runnable and the
 * Volley callbacks. All UI work happens on the main thread.
 */
public class HexcodeActivity extends AppCompatActivity {

    /**
     * Created lazily after the startup delay. stopRepeatingTask nulls it, and enterApp only
     * enqueues a request while it is non-null.
     */
    private RequestQueue requestQueue;
    RelativeLayout container;
    TextView hexcode;
    /**
     * The root layout's animated background, started in onResume and stopped in onPause so it only
     * runs while the screen is visible.
     */
    AnimationDrawable anim;
    ImageView imageViewLogo;
    SpinnerLoading loadingSpinner;
    JsonObjectRequest request;
    /**
     * Bound to the main looper because it is created inside runOnUiThread. While it is null,
     * mStatusChecker does not reschedule itself.
     */
    private Handler mHandler;
    /**
     * Counts failed requests for the lifetime of the activity and is never reset.
     */
    private Integer errorConnectionCount = 0;
    SavingCaughtException savingCaughtException;

    @Override
    protected void onResume() {
        super.onResume();
        if (anim != null && !anim.isRunning())
            anim.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (anim != null && anim.isRunning())
            anim.stop();
    }

    /**
     * Installs the crash handler, builds the UI, and then starts polling after a delay on a worker
     * thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hexcode);
        // Replaces the process-wide handler, so uncaught exceptions on any thread are passed to
        // MyExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
        savingCaughtException = new SavingCaughtException(this);

        makeFullscreen();
        setOnClickExit();

        TextView versionTV = findViewById(R.id.version_code_tv);
        // The same literal is sent separately as VersionName in enterApp, so changing only this
        // one makes the label and the reported version differ.
        String version = "7.4.A";
        String app_ver = String.format("version: %s", version);
        versionTV.setText(app_ver);

        container = findViewById(R.id.hexcode_root);
        imageViewLogo = findViewById(R.id.avsigncloud_logo);

        hexcode = findViewById(R.id.hexcode_tv);
        loadingSpinner = findViewById(R.id.loading_sl);

        // The cast requires the root's background to be an AnimationDrawable; any other drawable
        // type throws ClassCastException here.
        anim = (AnimationDrawable) container.getBackground();
        anim.setEnterFadeDuration(3000);
        anim.setExitFadeDuration(2000);
        // Waits 2300 ms off the main thread, then builds the queue and switches to the UI thread
        // to create the Handler and run the first poll.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the sleep is interrupted, the error is logged and saved, and startup
                    // continues without the full delay.
                    Thread.sleep(2300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    savingCaughtException.saveErrorMessage(e.toString());
                }
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(getApplicationContext());
                HexcodeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Creating the Handler here, instead of on the worker thread, ties it to
                        // the main looper, which has a loop to deliver the delayed posts.
                        mHandler = new Handler();
                        startRepeatingTask();
                    }
                });
            }
        }).start();


    }

    /**
     * Wires the two hidden corner frames. The top-right frame asks to exit, and the bottom-left
     * frame shows the saved error trace and offers to delete it.
     */
    private void setOnClickExit() {
        FrameLayout top_right_rl = findViewById(R.id.top_right_rl_hex_activity);
        FrameLayout bottom_left_rl = findViewById(R.id.bottom_left_rl_hex_activity);
        top_right_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FancyGifDialog.Builder(HexcodeActivity.this)
                        .setTitle("Close AVSignCloud App?")
                        .setMessage("By clicking 'Yes', AVSignCloud will stop running. Remember, any content getting downloaded in the background will stop and will resume once the app is ran again.")
                        .setNegativeBtnText("Cancel")
                        .setPositiveBtnBackground("#EC202A")
                        .setPositiveBtnText("Yes")
                        .setNegativeBtnBackground("#FFA9A7A8")
                        .setGifResource(R.drawable.exit_app_gif)
                        .isCancellable(true)
                        .OnPositiveClicked(new FancyGifDialogListener() {
                            @Override
                            public void OnClick() {
                                finish();
                                // Ends the whole process rather than only this activity, so
                                // background downloads stop as the dialog text warns.
                                System.exit(0);
                            }
                        })
                        .OnNegativeClicked(new FancyGifDialogListener() {
                            @Override
                            public void OnClick() {
                            }
                        })
                        .build();
            }
        });
        // Without a trace file, the dialog shows the "No Bugs Detected!" title with an empty
        // message, and Yes still tries to delete the missing file.
        bottom_left_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = "No Bugs Detected!";
                String message = "";
                File file = new File(getFilesDir(), getString(R.string.ERROR_TRACE_FILE_NAME));

                if (file.exists()) {
                    StringBuilder text = new StringBuilder();
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(file));
                        String line;

                        // Rebuilds the file line by line, ending each line with a newline,
                        // including the last one.
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                            text.append('\n');
                        }
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        savingCaughtException.saveErrorMessage(e.toString());
                    }
                    // The title uses the file's modification time, so it reflects the last write
                    // to the trace rather than a timestamp stored inside it.
                    title = "Here's the info from Last Error: " + new Date(file.lastModified()).toString();
                    message = text.toString();
                }

                    new FancyGifDialog.Builder(HexcodeActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setNegativeBtnText("Cancel")
                            .setPositiveBtnBackground("#EC202A")
                            .setPositiveBtnText("Yes")
                            .setNegativeBtnBackground("#FFA9A7A8")
                            .setGifResource(R.drawable.exit_app_gif)
                            .isCancellable(true)
                            .OnPositiveClicked(new FancyGifDialogListener() {
                                @Override
                                public void OnClick() {
                                    // Yes removes the trace file, so the next tap reports no bugs
                                    // until a new trace is written.
                                    new File(getFilesDir(), getString(R.string.ERROR_TRACE_FILE_NAME)).delete();
                                }
                            })
                            .OnNegativeClicked(new FancyGifDialogListener() {
                                @Override
                                public void OnClick() {
                                }
                            })
                            .build();

            }
        });
    }


    /**
     * Called on every poll. It gathers device data, builds one GET URL and enqueues it, and the
     * response and error listeners below drive all navigation from this screen.
     */
    public void enterApp() {

        File file = new File(getFilesDir(), getString(R.string.ERROR_MESSAGE_SHORT_FILE_NAME));
        String errorMessage;
        Date errorDate;

        errorMessage = getErrorFile(file);
        // File.lastModified returns 0 for a missing file, so with no error file ErrorTime is the
        // epoch date and ErrorMessage is empty.
        errorDate = new Date(file.lastModified());

        EasyBatteryMod easyBattery = new EasyBatteryMod(this);
        EasyConfigMod config = new EasyConfigMod(this);
        EasyNetworkMod network = new EasyNetworkMod(this);
        EasyMemoryMod memory = new EasyMemoryMod(this);
        EasyDeviceMod device = new EasyDeviceMod(this);

        String health = "Bad";
        // Only HAVING_ISSUES and GOOD are mapped. Any other health code is reported as "Bad".
        switch (easyBattery.getBatteryHealth()) {
            case BatteryHealth.HAVING_ISSUES:
                health = "Bad";
                break;
            case BatteryHealth.GOOD:
                health = "Good";
                break;
        }

        // Any source code not listed here keeps the "Unknown" default.
        String chargingSource = "Unknown";
        switch (easyBattery.getChargingSource()) {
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
        }

        // An unmatched device type is sent as an empty PlayerType value.
        String deviceType = "";
        switch (device.getDeviceType(this)) {
            case DeviceType.WATCH:
                deviceType = "Watch";
                break;
            case DeviceType.PHONE:
                deviceType = "Phone";
                break;
            case DeviceType.PHABLET:
                deviceType = "Phablet";
                break;
            case DeviceType.TABLET:
                deviceType = "Tablet";
                break;
            case DeviceType.TV:
                deviceType = "TV";
                break;
        }

        // Any orientation other than portrait, including square or undefined, is reported as
        // landscape.
        String orientation = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";

        EasyDisplayMod easyDisplay = new EasyDisplayMod(this);

        // The error message and the network name are free text, so they are URL-encoded, all but
        // their spaces, tabs and newlines: after formatting, spaces become %20 and tabs and
        // newlines are dropped. A multi-line error message is therefore sent on one line.
        String url = String.format("https://www.signage-portal.example/api/api/Playlist?PlayerID=%s&Mac=%s&IP=%s&MemoryAvailable=%.2f&MemoryTotal=%.2f&Resolution=%s&Ram=%.2f&VersionName=%s&ErrorTime=%s&ErrorMessage=%s&BatteryTemp=%.2f&BatteryVoltage=%d&BatteryTechnology=%s&BatteryChargingSource=%s&BatteryPercentage=%d&BatteryHealth=%s&CpuTemprature=%.2f&PlayerTime=%s&isWifiAvailable=%s&IPv6Address=%s&WifiSSID=%s&WifiBSSID=%s&NetworkSpeed=%s&Manufacturer=%s&Model=%s&OSCodename=%s&OSVersion=%s&Product=%s&Device=%s&Board=%s&Hardware=%s&PlayerType=%s&ScreenDensity=%s&ScreenRefreshRate=%.2f&ScreenSize=%.2f&orientation=%s",
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                network.getWifiMAC(),
                network.getIPv4Address(),
                memory.convertToGb(memory.getAvailableInternalMemorySize()),
                memory.convertToGb(memory.getTotalInternalMemorySize()),
                easyDisplay.getResolution(),
                memory.convertToGb(memory.getTotalRAM()),
                "7.4.A",
                errorDate.toString().replace(" ", "-"),
                Uri.encode(errorMessage, " \t\n"),

                easyBattery.getBatteryTemperature(),
                easyBattery.getBatteryVoltage(),
                easyBattery.getBatteryTechnology(),
                chargingSource,
                easyBattery.getBatteryPercentage(),
                health,
                getCPUTemp(),
                config.getFormattedTime(),
                Boolean.toString(network.isWifiEnabled()),
                network.getIPv6Address(),
                Uri.encode(network.getWifiSSID(), " \t\n"),
                network.getWifiBSSID(),
                network.getWifiLinkSpeed(),

                device.getManufacturer(),
                device.getModel(),
                device.getOSCodename(),
                device.getOSVersion(),
                device.getProduct(),
                device.getDevice(),
                device.getBoard(),
                device.getHardware(),
                deviceType,

                easyDisplay.getDensity(),
                easyDisplay.getRefreshRate(),
                easyDisplay.getPhysicalSize(),

                orientation
        ).replace("\t", "").
                replace(" ", "%20").
                replace("\n", "");

        // Volley delivers both listeners on the main thread, which is why they update views
        // directly.
        request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getBoolean throws if IsAppExit is missing or not a boolean. The catch logs
                    // that case, and the reply is still saved and processed below.
                    if (response.getBoolean("IsAppExit")) {
                        Intent mStartActivity = getIntent();

                        int mPendingIntentId = 123456;
                        // Schedules this same launch intent to start again 100 ms from now, and
                        // then kills the process, which makes the app relaunch itself.
                        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request
                        // code.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(HexcodeActivity.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    savingCaughtException.saveErrorMessage(e.toString());
                }
                // The saved copy is what onErrorResponse reads when the server cannot be reached,
                // so it always holds the last successful reply.
                writeResponseToFile(response);
                try {
                    String urlRegistration = response.getString("RegisterURL");
                    // A RegisterURL of the string "null", or of one fixed success-image URL, means
                    // the player is registered. Any other value keeps the pairing screen showing.
                    if (Objects.equals(urlRegistration, "null") || Objects.equals(urlRegistration, "http://content.signage-portal.example/images/success.jpg")) {
                        List<DownloadFileInfo> videosList = getDownloadContentList(response.getJSONArray("VideosList"));
                        List<DownloadFileInfo> imagesList = getDownloadContentList(response.getJSONArray("ImagesList"));

                        List<DownloadFileInfo> downloadFileInfoList = new ArrayList<>();
                        // Images are queued before videos, and the video count is passed so the
                        // downloader can tell the two groups apart in the combined list.
                        downloadFileInfoList.addAll(imagesList);
                        downloadFileInfoList.addAll(videosList);

                        if (downloadFileInfoList.size() > 0) {
                            // No stopRepeatingTask call happens here, so polling continues and can
                            // start further downloads every seven seconds while this activity
                            // stays open.
                            new ContentDownloader(
                                    HexcodeActivity.this,
                                    findViewById(R.id.hexcode_root),
                                    downloadFileInfoList,
                                    true, videosList.size()).execute();
                        } else {
                            // With nothing missing locally, the player opens directly. finish()
                            // leads to onDestroy, which stops the polling loop.
                            TastyToast.makeText(getApplicationContext(), "Player Started!", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                            Intent intent = new Intent(HexcodeActivity.this, MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    } else {
                        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
                        imageViewLogo.setVisibility(View.GONE);
                        // A HexCode of the string "null" means no code has been issued yet, so a
                        // spinner is shown in its place. The post runs the change on a later pass
                        // of the main loop.
                        if (response.getString("HexCode").equals("null")) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    hexcode.setVisibility(View.GONE);
                                    loadingSpinner.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            // Shows the pairing code in upper case, large, in a bundled font. A
                            // missing HexCode key throws JSONException and is logged by the outer
                            // catch.
                            hexcode.setText(response.getString("HexCode").toUpperCase());
                            hexcode.setVisibility(View.VISIBLE);
                            loadingSpinner.setVisibility(View.GONE);
                            hexcode.setTextSize(120f);
                            Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/MaisonNeue-Medium.ttf");
                            hexcode.setTypeface(custom_font);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    savingCaughtException.saveErrorMessage(e.toString());
                }
            }

            // Overwrites the private response file on each call. A write failure is only logged
            // and saved, which leaves the previous copy or a partial file behind.
            private void writeResponseToFile(JSONObject response) {
                String filename = getString(R.string.LAST_API_RESPONSE_FILE_NAME);
                String fileContents = response.toString();
                FileOutputStream outputStream;

                try {
                    // MODE_PRIVATE replaces the existing contents rather than appending.
                    outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
                    outputStream.write(fileContents.getBytes());
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    savingCaughtException.saveErrorMessage(e.toString());
                }
            }

            // Collects entries whose file is not stored locally yet, skipping URLs already seen earlier in the array
            private List<DownloadFileInfo> getDownloadContentList(JSONArray jsonArray) {
                List<DownloadFileInfo> videosList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        File f = new File(jsonArray.getJSONObject(i).getString("URL"));
                        File file = new File(getFilesDir().getAbsolutePath() + "/Content/", f.getName());
                        if (!file.exists()) {
                            boolean isUrlNotAvailable = true;
                            // Scans all earlier entries, stored or not, so only the first
                            // occurrence of a URL is ever added.
                            for (int j = i - 1; j >= 0; j--) {
                                if (jsonArray.getJSONObject(i).getString("URL").equals(jsonArray.getJSONObject(j).getString("URL"))) {
                                    isUrlNotAvailable = false;
                                    break;
                                }
                            }
                            if (isUrlNotAvailable)
                                videosList.add(new DownloadFileInfo(jsonArray.getJSONObject(i).getString("Name"), jsonArray.getJSONObject(i).getString("URL")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        savingCaughtException.saveErrorMessage(e.toString());
                    }
                }
                return videosList;
            }

        }, new Response.ErrorListener() {
            // Falls back to the last saved reply. A missing or unreadable file leaves the text
            // empty, and the connection message is shown.
            @Override
            public void onErrorResponse(VolleyError error) {
                errorConnectionCount++;
                // The counter is raised first, so this branch runs on every failed request.
                if (errorConnectionCount > 0) {
                    File file = new File(getFilesDir(), getString(R.string.LAST_API_RESPONSE_FILE_NAME));
                    StringBuilder text = new StringBuilder();
                    try {
                        // A missing file throws FileNotFoundException, an IOException, which the
                        // catch below absorbs and which leaves text empty.
                        BufferedReader br = new BufferedReader(new FileReader(file));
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

                    // An empty cache means the device has never had a reply, so only the offline
                    // message can be shown.
                    if (text.toString().length() < 1) {
                        imageViewLogo.setVisibility(View.GONE);
                        hexcode.setText("Unable to connect with the Server.\nPlease check your Internet.");
                        hexcode.setTextSize(50f);
                        hexcode.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/MaisonNeue-Light.ttf");
                        hexcode.setTypeface(custom_font);
                    } else {
                        try {
                            // Malformed cached text or a missing key throws JSONException, which
                            // is logged, and the screen stays as it was.
                            JSONObject jsonObject = new JSONObject(text.toString());
                            String url = jsonObject.getString("RegisterURL");
                            if (Objects.equals(url, "null") || Objects.equals(url, "http://content.signage-portal.example/images/success.jpg")) {
                                // Stops polling before leaving, so the player starts offline using
                                // whatever content was downloaded earlier.
                                stopRepeatingTask();
                                TastyToast.makeText(getApplicationContext(), "Player Started without connection!", TastyToast.LENGTH_LONG, TastyToast.CONFUSING);
                                Intent intent = new Intent(HexcodeActivity.this, MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                finish();
                            } else {
                                // Recreates the queue if a previous stop cleared it, so the next
                                // poll can still enqueue its request.
                                if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());

                                                        imageViewLogo.setVisibility(View.GONE);
                            // With an unpaired cached reply, the spinner keeps showing while no
                            // code exists. A cached code is replaced by the connection message
                            // rather than shown stale.
                            if (jsonObject.getString("HexCode").equals("null")) {
                                hexcode.setVisibility(View.GONE);
                                loadingSpinner.setVisibility(View.VISIBLE);
                            } else {
                                hexcode.setText("Unable to connect with the Server.\nPlease check your Internet.");
                                hexcode.setTextSize(50f);
                                hexcode.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                            }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            savingCaughtException.saveErrorMessage(e.toString());
                        }
                    }
                }
            }
        }
        );
        // Turns off Volley's response cache so each poll reaches the server instead of reusing an
        // earlier reply.
        request.setShouldCache(false);
        // After stopRepeatingTask the queue is null and the request is silently dropped, unless a
        // listener has recreated it.
        if (requestQueue != null)
            requestQueue.add(request);
    }

    /**
     * Polling loop. The first run is synchronous from startRepeatingTask, and each later run is
     * posted by the previous one.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                enterApp();
            } finally {
                if (mHandler != null)
                    mHandler.postDelayed(mStatusChecker, 7000);
            }
        }
    };

    /**
     * Reads the first thermal zone through a shell command. The value is in millidegrees Celsius,
     * so "45000" gives 45.0.
     */
    float getCPUTemp() {
        try {
            // waitFor blocks the calling thread, which is the main thread during polling, until
            // the command exits.
            Process process = Runtime.getRuntime().exec("cat sys/class/thermal/thermal_zone0/temp");
            process.waitFor();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            process.destroy();
            if (line != null) {
                // A non-numeric line throws NumberFormatException, which the catch turns into 0.0.
                // Empty output gives 51.0 instead.
                return Float.parseFloat(line) / 1000f;
            } else
                return 51.0f;
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * Runs the first poll immediately on the calling thread, and later polls follow through the
     * Handler.
     */
    void startRepeatingTask() {
        if (mStatusChecker != null)
            mStatusChecker.run();
    }

    /**
     * Cancels any pending poll and stops the queue. Nulling the queue blocks enqueueing until
     * something recreates it, and a repeated call does nothing further.
     */
    void stopRepeatingTask() {
        if (mHandler != null)
            mHandler.removeCallbacks(mStatusChecker);
        if (requestQueue != null) requestQueue.stop();
        requestQueue = null;
    }

    /**
     * Stops the loop and cancels the last request, so its listeners do not act on a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRepeatingTask();
        if (request != null)
            request.cancel();
    }

    /**
     * Returns the file text with a newline after every line, or "" when the file does not exist. A
     * read error returns whatever was read before the failure.
     */
    public String getErrorFile(File file) {
        String errorMessage;
        if (file.exists()) {
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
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
            errorMessage = String.valueOf(text);

        } else {
            errorMessage = "";
        }
        return errorMessage;
    }

    /**
     * Reapplied after each dialog closes, because dialogs can bring back the system bars.
     */
    private void makeFullscreen() {
        FullscreenUtils fullscreenUtils = new FullscreenUtils(this);
        fullscreenUtils.setFullscreen();
        fullscreenUtils.registerSystemUiVisibility();
    }

    /**
     * Builds a plain AlertDialog. For "LAST_ERROR", the given title and message are replaced by
     * the trace file's contents when the file exists, and "EXIT_APP" makes the positive button end
     * the process.
     */
    private void AndroidTVDialog(final String FROM, String title, String msg, String btnPos, String btnNeg, String iconResId) {

        if (FROM.equals("LAST_ERROR")) {
            File file = new File(getFilesDir(), getString(R.string.ERROR_TRACE_FILE_NAME));
            if (file.exists()) {
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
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
                title = "Here's the info from Last Error: " + new Date(file.lastModified()).toString();
                msg = text.toString();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton(btnPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only "EXIT_APP" has an action. Every other FROM value just closes the dialog and
                // restores fullscreen.
                switch (FROM) {
                    case "EXIT_APP":
                        finish();
                        System.exit(0);
                        break;
                }

                dialog.dismiss();
                makeFullscreen();
            }
        });

        builder.setNegativeButton(btnNeg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                makeFullscreen();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Back opens the exit dialog and is consumed, so it never closes the activity directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AndroidTVDialog("EXIT_APP", "Close AVSignCloud App?", "By clicking 'Yes', AVSignCloud will stop running. Remember, any content getting downloaded in the background will stop and will resume once the app is ran again.", "Yes", "No", "");
                return true;
            // Returns false without calling super, so other keys are reported as unhandled here.
            default:
                return false;
        }
    }
}
