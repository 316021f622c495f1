package com.melvovan.avsignapp.utilities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melvovan.avsignapp.podium.MainActivity;

/**
 * This service will run parallel to the main application.
 * It will relaunch the application if it becomes unresponsive.
 * The client sends its last alive time stamp with each start command. Every 3 seconds the
 * service checks whether the time stamp has changed. If it has not, it is assumed that the
 * client has become unresponsive and MainActivity is started again in hopes to restore its functionality.
 *
 * @see Service
 */

public class Rebirth extends Service {

    private volatile String lastAliveAt;
    private boolean threadRunning = false;
    private String lastToLastLiveAt;
    private volatile boolean endThread = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            lastAliveAt = intent.getStringExtra("LastLiveAt");
            endThread = intent.getBooleanExtra("endRebirthThread", false);
        }
        // Only one watchdog thread starts per service instance. Later commands only replace
        // lastAliveAt, which the running loop reads.
        if (!threadRunning) {
            // Seeds the comparison, so the first check 3 seconds later counts as alive only if a
            // newer stamp has arrived by then.
            lastToLastLiveAt= lastAliveAt;
            new Thread() {
                @Override
                public void run() {
                    try {
                        while(!endThread){
                            sleep(3000);
                            // Nothing is checked until at least one stamp has been received.
                            if (lastAliveAt != null) {
                                // The stamp is not advanced on a match, so MainActivity is started
                                // again every 3 seconds until a new stamp arrives.
                                if (lastAliveAt.equals(lastToLastLiveAt)) {
                                    Intent mStartActivity = new Intent(Rebirth.this, MainActivity.class);
                                    // Starting an activity from a Service context requires
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(mStartActivity);
                                } else {
                                    lastToLastLiveAt = lastAliveAt;
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            threadRunning=true;
        }
        // The loop sees endThread after its current sleep and exits. The service stops itself
        // right away.
        if (endThread) {
            threadRunning = false;
            this.stopSelf();
        }
        return START_NOT_STICKY;//Start never and only use a command to start it again.
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // However the service is stopped, the watchdog loop ends after its current sleep.
        endThread = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
