// Stand-in for the Hami Apps SDK launch checks; a plain stand-in written for this project.
// It asks the package manager for real: on a device without Hami Apps, checkLimit throws
// HamiNotInstalledException.
package net.renvifen.hamiapps.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import net.renvifen.hamiapps.sdk.AppConfig;
import net.renvifen.hamiapps.sdk.exception.HamiNotInstalledException;
import net.renvifen.hamiapps.sdk.exception.HamiOutdatedException;
import net.renvifen.hamiapps.sdk.exception.LicenseRequiredException;

public final class LaunchModeChecker
{
    /**
     * The manifest launch mode of the activity (0 = standard).
     */
    public static int getLaunchMode(Activity act) throws PackageManager.NameNotFoundException
    {
        return act.getPackageManager().getActivityInfo(act.getComponentName(), 0).launchMode;
    }

    /**
     * Checks that Hami Apps can answer. The launch count that maxAttempts limits is kept
     * by Hami Apps itself, so it is only reached once Hami Apps is installed.
     */
    public static void checkLimit(Activity act, int maxAttempts)
            throws HamiNotInstalledException, HamiOutdatedException, LicenseRequiredException
    {
        checkInstalled(act);
    }

    public static void checkInstalled(Context context) throws HamiNotInstalledException
    {
        try
        {
            context.getPackageManager().getPackageInfo(AppConfig.ACT_DOCK_PAY_PKG, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new HamiNotInstalledException();
        }
    }
}
