// Stand-in for the host framework (com.privolor.rztilib): its log level and the Android context
// that the host sets before it loads a component.
package com.privolor.rztilib;

import android.content.Context;

public class RZTGlobal {
    public static final int LOG_INFO = 1;
    public static final int LOG_DEBUG = 2;

    private static Context sContext;

    public static int getLogLevel() {
        return LOG_INFO;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }
}
