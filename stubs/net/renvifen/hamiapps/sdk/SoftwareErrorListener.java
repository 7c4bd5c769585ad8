// Stand-in for the Hami Apps SDK's "exit" button of the software error dialog; a plain stand-in written for this project.
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class SoftwareErrorListener implements DialogInterface.OnClickListener
{
    private final Activity act;

    SoftwareErrorListener(Activity act)
    {
        this.act = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        act.finish();
    }
}
