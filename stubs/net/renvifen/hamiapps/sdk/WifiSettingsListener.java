// Stand-in for the Hami Apps SDK's "turn on Wi-Fi" button of the no-device-id dialog; a plain stand-in written for this project.
// It opens the Wi-Fi settings; on return, onResume checks again.
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WifiSettingsListener implements DialogInterface.OnClickListener
{
    private final Activity act;

    WifiSettingsListener(Activity act)
    {
        this.act = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        act.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
