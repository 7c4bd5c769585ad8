// Stand-in for the Hami Apps SDK's "continue" button of the Hami Apps not-found dialog; a plain stand-in written for this project.
// It opens the store page where Hami Apps can be installed; on return, onResume checks again.
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class ContinueClickListener implements DialogInterface.OnClickListener
{
    private final Activity act;

    ContinueClickListener(Activity act)
    {
        this.act = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.INSTALL_URI)));
    }
}
