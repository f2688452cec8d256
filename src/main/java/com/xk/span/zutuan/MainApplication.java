/*
 * Stores the application object in a static field in onCreate, so code without a Context at hand
 * can fetch it; before onCreate runs it is null.
 */
package com.xk.span.zutuan;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for code that has none at hand.
 */
public class MainApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
