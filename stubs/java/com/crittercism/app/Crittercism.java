// Stand-in for the Crittercism crash-reporting SDK: keeps the app id, breadcrumbs and handled exceptions it is given.
package com.crittercism.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Crittercism {
    private static String sAppId;
    private static final List<String> sBreadcrumbs = new ArrayList<>();
    private static final List<Throwable> sHandledExceptions = new ArrayList<>();

    public static synchronized void initialize(Context context, String appId) {
        sAppId = appId;
    }

    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        sBreadcrumbs.add(breadcrumb);
    }

    public static synchronized void logHandledException(Throwable exception) {
        sHandledExceptions.add(exception);
    }

    /** The app id of the last initialize, or null before it. */
    public static synchronized String getAppId() {
        return sAppId;
    }

    public static synchronized List<String> getBreadcrumbs() {
        return new ArrayList<>(sBreadcrumbs);
    }

    public static synchronized List<Throwable> getHandledExceptions() {
        return new ArrayList<>(sHandledExceptions);
    }
}
