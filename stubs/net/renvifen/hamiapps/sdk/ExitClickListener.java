// Stand-in for the Hami Apps SDK's "exit" button of the Hami Apps not-found dialog; a plain stand-in written for this project.
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener
{
    private final Activity act;

    ExitClickListener(Activity act)
    {
        this.act = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        act.finish();
    }
}
