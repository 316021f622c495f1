package com.melvovan.avsignapp.utilities.ExceptionHandling;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melvovan.avsignapp.podium.MainActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * When an crash happens in the application it will pass the error code to the error file
 * and relaunch MainActivity with the "crash" extra set.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Activity activity;

    /**
     * Constructor responsible for passing in the current activity
     * @param activity current activity
     */
    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
    }


    /**
     * Saves the stack trace of the uncaught exception, schedules a relaunch of MainActivity
     * and ends the application.
     * @param thread thread causing the uncaught ex
     * @param ex ex causing the thread to terminate without being caught.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The stack trace is captured as text and written to the error file before the process is
        // ended.
        StringWriter stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));
        SavingCaughtException savingCaughtException = new SavingCaughtException(activity);
        savingCaughtException.saveErrorMessage(stackTrace.toString());
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("crash", true);
        // CLEAR_TASK with NEW_TASK replaces the existing task, so MainActivity starts as the only
        // activity. The "crash" extra marks this relaunch.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                myInstance.getInstance().getBaseContext(), 0, intent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) myInstance.getInstance().getBaseContext()
                .getSystemService(Context.ALARM_SERVICE);
        // The alarm is held by the system and fires 100 ms after the current wall-clock time. It
        // must be scheduled before System.exit, which ends the process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
                pendingIntent);
        activity.finish();
        // Nothing after this line runs.
        System.exit(2);
    }

    /**
     * Saves a message as the last error, replacing the previous one.
     * @param message Message to be written to the local files
     */
    public void saveErrorMessage(String message) {
        new SavingCaughtException(activity).saveErrorMessage(message);
    }
}
