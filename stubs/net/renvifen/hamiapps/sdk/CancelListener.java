// Stand-in for the Hami Apps SDK's cancel (back key) handler of its dialogs; a plain stand-in written for this project.
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener
{
    private final Activity act;

    CancelListener(Activity act)
    {
        this.act = act;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        act.finish();
    }
}
