// Stand-in for the Hami Apps SDK's handler of the licence activity's result; a plain stand-in written for this project.
// The licences in the result are checked by LicenseManager, which never verifies one here.
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import net.renvifen.hamiapps.sdk.license.LicenseManager;

final class LicenseResultHandler
{
    /**
     * @return true when the result holds a valid licence (onResume then starts the app)
     */
    static boolean handleResult(Activity act, Bundle extras)
    {
        if (extras == null)
            return false;
        ArrayList<String> licenses = extras.getStringArrayList(AppConfig.EXTRA_LICENSES);
        if (licenses == null || licenses.size() == 0)
            return false;
        String currentUuid;
        synchronized (LicenseManager.class)
        {
            currentUuid = LicenseManager.uuid;
        }
        return LicenseManager.verifyLicenses(act.getPackageName(), currentUuid, licenses);
    }
}
