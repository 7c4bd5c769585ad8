// Stand-in for the Hami Apps SDK's "exit" button of the no-device-id dialog; a plain stand-in written for this project.
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class NoUuidExitListener implements DialogInterface.OnClickListener
{
    private final Activity act;

    NoUuidExitListener(Activity act)
    {
        this.act = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        act.finish();
    }
}
