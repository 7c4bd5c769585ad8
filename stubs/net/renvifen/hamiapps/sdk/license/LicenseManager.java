// Stand-in for the Hami Apps SDK licence manager; a plain stand-in written for this project.
// There is no Hami Apps licence store here: no licence is found and none verifies.
package net.renvifen.hamiapps.sdk.license;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;

public final class LicenseManager
{
    /** Device identifier the licences are bound to. */
    public static String uuid;

    public static ArrayList<String> getLicenses(Context context, String packageName)
    {
        synchronized (LicenseManager.class)
        {
            uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return new ArrayList<String>();
    }

    public static boolean verifyLicenses(String packageName, String uuid, ArrayList<?> licenses)
    {
        return false;
    }
}
