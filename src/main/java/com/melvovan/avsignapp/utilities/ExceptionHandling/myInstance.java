package com.melvovan.avsignapp.utilities.ExceptionHandling;

import android.app.Application;

/**
 * The application object, reachable from places without a context of their own (the crash
 * handler schedules its relaunch through it).
 */
public class myInstance extends Application {

    private static myInstance instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static myInstance getInstance() {
        return instance;
    }
}
