// Stand-in for the Hami Apps SDK logger; a plain stand-in written for this project.
package net.renvifen.hamiapps.sdk.util;

import android.util.Log;

public final class Logger
{
    public static void debug(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void info(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void error(String tag, String message)
    {
        Log.e(tag, message);
    }
}
