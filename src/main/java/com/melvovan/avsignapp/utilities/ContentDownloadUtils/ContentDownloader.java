/*
 * Downloads a list of files one at a time with PRDownloader into the app's private Content folder,
 * as an AsyncTask whose background thread only schedules the work. doInBackground starts the first
 * download, then polls every 500 ms the volatile LastOneDone flag that the download callbacks set
 * on completion or error. When the flag is true it starts the next file, and it returns once every
 * file has been started and the last one has ended. In startup mode, progress callbacks scale the
 * byte counts and publish them to a ring and two labels. Afterwards onPostExecute opens
 * MainActivity, or otherwise restarts the current activity when videoCount is positive.
 */
package com.melvovan.avsignapp.utilities.ContentDownloadUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovan.avsignapp.R;
import com.melvovan.avsignapp.podium.MainActivity;
import com.melvovan.avsignapp.utilities.ExceptionHandling.SavingCaughtException;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This class will download the required content that the client will be rotating.
 * The files are downloaded one after another.
 */

public class ContentDownloader extends AsyncTask<Void, Integer, Void>{
    /**
     * Files to fetch, in download order.
     */
    private List<DownloadFileInfo> downloadTheseContent;
    private WeakReference<TextView> fileName;
    private String currentFile;
    private WeakReference<ColorfulRingProgressView> progressWheel;
    /**
     * Scaled size of the current file, used as the divisor for percentages; it starts at 1 and is
     * replaced at each file's first progress callback.
     */
    private long totalSize =1;
    private WeakReference<Activity> mActivity;
    private Boolean fromHexcodeActivity;
    /**
     * The download callbacks write this and the polling loop in doInBackground reads it, so it is
     * volatile; true means the current download has ended, by success or error.
     */
    private volatile boolean LastOneDone = false;
    /**
     * Stays true until a file's first progress callback, which computes the scale instead of
     * publishing; it is reset on completion or error so each file is scaled again.
     */
    private boolean FirstTransfer = true;
    /**
     * Power of ten that cuts byte counts down to about three digits.
     */
    private int FileLengthDivider = 1;
    private WeakReference<TextView> percentage;
    private Integer videoCount;
    private WeakReference<View> mView;

    public ContentDownloader(Activity activity, View view, List<DownloadFileInfo> downloadFile, Boolean isStartupActivity, int videoCounter) {
        this.mActivity = new WeakReference<Activity>(activity);
        this.mView = new WeakReference<View>(view);
        this.downloadTheseContent = downloadFile;
        this.fromHexcodeActivity = isStartupActivity;
        this.videoCount = videoCounter;
        // The views are looked up only in startup mode; onProgressUpdate uses them without a
        // check, which holds because progress is published only in that mode.
        if (isStartupActivity) {
            this.fileName = new WeakReference<TextView>(view.findViewById(R.id.filename_download_progress));
            this.percentage = new WeakReference<TextView>(view.findViewById(R.id.percent_download_progress));
            this.progressWheel = new WeakReference<ColorfulRingProgressView>(view.findViewById(R.id.progress_bar));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.fromHexcodeActivity) {
            ((ImageView)this.mView.get().findViewById(R.id.avsigncloud_logo)).setVisibility(View.GONE);
            ((FrameLayout)this.mView.get().findViewById(R.id.progress_bar_fl)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (this.fromHexcodeActivity) {
            // Startup mode hands over to MainActivity and finishes this screen, with no transition
            // animation.
            Intent intent = new Intent(this.mActivity.get(), MainActivity.class);
            this.mActivity.get().startActivity(intent);
            this.mActivity.get().overridePendingTransition(0, 0);
            this.mActivity.get().finish();
        } else if (this.videoCount > 0) {
            // Restart the current activity without animation
            Intent intent = this.mActivity.get().getIntent();
            // Otherwise the activity is relaunched with its own intent, with animation suppressed
            // on both finish and start; when videoCount is zero nothing happens.
            this.mActivity.get().overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.mActivity.get().finish();
            this.mActivity.get().overridePendingTransition(0, 0);
            this.mActivity.get().startActivity(intent);
        }
    }

    /**
     * Last scaled byte count seen, so the UI is updated only when the value changes.
     */
    private int oldPercentage = 0;

    /**
     * Counts progress callbacks so that only every 500th one is logged.
     */
    int tempCounter = 0;
    @SuppressLint("DefaultLocale")
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Example: totalSize 234 and progress[0] 117 give 117*100/234 = 50, shown as "50%"; the
        // same integer result drives the ring.
        this.percentage.get().setText(String.format("%s%%", String.valueOf(progress[0] * 100 / this.totalSize)));
        this.fileName.get().setText(this.currentFile);
        this.progressWheel.get().setPercent((float) (progress[0] * 100 / this.totalSize));
    }

    /**
     * This handles the actual downloading of the content
     *
     * @param url                This is the link of the content to be downloaded
     * @param filenameNoExtension File name without extension
     * @param filename            File name with extension
     */
    private void downloadMePlz(String url, String filenameNoExtension, String filename) {
        // Set before the download starts so onProgressUpdate shows the name without its extension.
        this.currentFile = filenameNoExtension;
        // Saves into the files directory under Content, using the URL's last path segment as the
        // name; progress and the end of the download arrive through the listeners below.
        PRDownloader.download(url, this.mActivity.get().getFilesDir().getAbsolutePath() + "/Content/", filename).build().setOnStartOrResumeListener(new OnStartOrResumeListener() {
            public void onStartOrResume() {
                LastOneDone = false;
            }
        }).setOnPauseListener(new OnPauseListener() {
            public void onPause() {
            }
        }).setOnCancelListener(new OnCancelListener() {
            public void onCancel() {
            }
        }).setOnProgressListener(new OnProgressListener() {
            public void onProgress(Progress progress) {
                tempCounter = tempCounter %500;
                if(tempCounter==0){
                    Log.e("testing", Double.toString((double)progress.currentBytes/(double)progress.totalBytes*100d));
                }
                tempCounter++;
                if (ContentDownloader.this.fromHexcodeActivity) {
                    int percentComplete = 0;
                    if (FirstTransfer) {
                        FirstTransfer = false;
                        // Scale the sizes down so the byte counts fit the progress values
                        int totalSize = String.valueOf(progress.totalBytes).length();
                        if (totalSize > 3) {
                            FileLengthDivider = (int) Math.pow(10d, totalSize - 3);
                        }
                        ContentDownloader.this.totalSize = progress.totalBytes / FileLengthDivider;
                    } else {
                        percentComplete = (int) progress.currentBytes / FileLengthDivider;
                        // Publishes only positive values that differ from the previous one, so
                        // repeated callbacks within one scaled step do not flood the UI thread.
                        if (percentComplete > 0 && percentComplete != oldPercentage) {
                            ContentDownloader.this.publishProgress((int) progress.currentBytes / FileLengthDivider);
                        }
                        oldPercentage = percentComplete;
                    }
                }
            }
        }).start(new OnDownloadListener() {
            public void onDownloadComplete() {
                LastOneDone = true;
                FirstTransfer = true;
            }

            // An error ends the file the same way success does, so the loop moves on instead of
            // waiting.
            public void onError(com.downloader.Error error) {
                LastOneDone = true;
                FirstTransfer = true;
            }
        });
    }

    protected Void doInBackground(Void... params) {
        // The list must be non-empty; the first file starts straight away and index then points at
        // the next one to start.
        String fileName = new File(this.downloadTheseContent.get(0).getFILE_URL()).getName();
        downloadMePlz(this.downloadTheseContent.get(0).getFILE_URL(), this.downloadTheseContent.get(0).getFILE_NAME(), fileName);
        int index = 1;
        while (true) {
            try {
                Thread.sleep(500);   //Give some time to breath (just in case)
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                new SavingCaughtException(ContentDownloader.this.mActivity.get()).saveErrorMessage(e1.toString());
            }
            // Returns only once every file has been started and the last one has ended, which
            // leads to onPostExecute.
            if (index >= this.downloadTheseContent.size() && this.LastOneDone) {
                return null;
            } else if (this.LastOneDone) {
                fileName = new File(this.downloadTheseContent.get(index).getFILE_URL()).getName();
                // Cleared here, before the download starts, as well as in onStartOrResume, so the
                // next poll cannot start another download before the start callback runs and a
                // quick completion is not overwritten.
                this.LastOneDone = false;
                downloadMePlz(this.downloadTheseContent.get(index).getFILE_URL(), this.downloadTheseContent.get(index).getFILE_NAME(), fileName);
                index++;
            }
        }
    }

}
