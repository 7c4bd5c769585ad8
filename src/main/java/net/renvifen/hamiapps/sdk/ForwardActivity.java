/*
 * Gates an app's launch on license checks, which run on every resume. It requires launch mode 0,
 * applies a retry limit and verifies the package's licenses against the device id held by
 * LicenseManager. On success it broadcasts a launch notice, starts the subclass's main activity
 * with the original intent's action, extras and data, and then finishes. Otherwise it shows a
 * not-found, software-error or no-id dialog, or it starts the license or upgrade activity in the
 * AppConfig.ACT_DOCK_PAY_PKG package. The license activity replies with request code 1, and
 * LicenseResultHandler handles that reply. Subclasses supply only getMainActivityClass, because
 * the lifecycle methods are final.
 */
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.ResourceBundle;

import net.renvifen.hamiapps.sdk.exception.HamiNotInstalledException;
import net.renvifen.hamiapps.sdk.exception.HamiOutdatedException;
import net.renvifen.hamiapps.sdk.exception.LaunchModeException;
import net.renvifen.hamiapps.sdk.exception.LicenseInvalidException;
import net.renvifen.hamiapps.sdk.exception.LicenseRequiredException;
import net.renvifen.hamiapps.sdk.exception.NoUuidException;
import net.renvifen.hamiapps.sdk.license.LicenseManager;
import net.renvifen.hamiapps.sdk.util.LaunchModeChecker;
import net.renvifen.hamiapps.sdk.util.Logger;

/**
 * <p>
 * Activity to forward launch from a service provider app with license management function.
 * 
 * 子類別需提供應用程式的主 Activity.</p>
 * 
 */
public abstract class ForwardActivity extends Activity
{
    
	final static String logTag = "ForwardActivity";

    /**
     * This limit is passed to LaunchModeChecker.checkLimit on each resume; what exceeding it
     * causes is decided there.
     */
    private static final int maxAttempts = 10;

    /**
     * Holds the dialog shown by the last resume check. It is cleared on pause and at the start of
     * resume, so a new check starts without the old dialog.
     */
    private Dialog currentDialog;
    /**
     * Holds the intent that is forwarded to the main activity; onCreate sets it and onNewIntent
     * replaces it.
     */
    private Intent launchIntent;

    /**
     * 顯示找不到 Hami Apps 的提示視窗
     */
    private static Dialog buildNotFoundDialog(Activity act)
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "showHAMNotFoundAlertDialog()");

        // The Continue and Exit actions are defined by ContinueClickListener and
        // ExitClickListener.
        DialogInterface.OnClickListener continueButtonListener = new ContinueClickListener(act);
        DialogInterface.OnClickListener exitButtonListener = new ExitClickListener(act);
        
        String title;
        String message;
        String btnContinue;
        String btnExit;
        // Texts are looked up by key in the "ui" resource bundle; a missing bundle or key makes
        // the lookup throw rather than show an empty dialog.
        ResourceBundle res = ResourceBundle.getBundle("ui");
        title = res.getString("AM_NOT_FOUND_ALERT_TITLE");
        btnContinue = res.getString("CONTINUE");
        message = res.getString("AM_NOT_FOUND_ALERT_MESSAGE");
        btnExit = res.getString("EXIT");
        
        return buildAlertDialog(act, title, message, btnContinue,
                                     btnExit, continueButtonListener, exitButtonListener);        	
    }

    /**
     * Each button is added only when both its text is non-empty and its listener is non-null, so
     * passing nulls for one pair gives a single-button dialog. Cancelling goes to CancelListener.
     * The dialog is already shown when it is returned, so callers only keep the reference.
     */
    private static Dialog buildAlertDialog(
    		Activity act, String title, String message, String positiveButtonText, String negativeButtonText,
            DialogInterface.OnClickListener positiveButtonListener,
            DialogInterface.OnClickListener negativeButtonListener)
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "showAlertDialog()");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(title);
        builder.setMessage(message);
        if (positiveButtonListener != null && positiveButtonText != null && positiveButtonText.length() > 0)
            builder.setPositiveButton(positiveButtonText, positiveButtonListener);
        if (negativeButtonListener != null && negativeButtonText != null && negativeButtonText.length() > 0)
            builder.setNegativeButton(negativeButtonText, negativeButtonListener);
        builder.setOnCancelListener(new CancelListener(act));
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;

    }
    
    private static Dialog buildSoftwareErrorDialog(Activity act)
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "showSoftwareErrorAlertDialog()");
        DialogInterface.OnClickListener exitButtonListener = new SoftwareErrorListener(act);
        String title;
        String message;
        String btnExit;
        ResourceBundle res = ResourceBundle.getBundle("ui");
        title = res.getString("SOFTWARE_ERROR_ALERT_TITLE");
        message = res.getString("SOFTWARE_ERROR_ALERT_MESSAGE");
        btnExit = res.getString("EXIT");
        // Only the Exit (negative) button is added, because the positive text and listener are
        // null.
        return buildAlertDialog(act, title, message, null, btnExit, null, exitButtonListener);        	
    }

    /**
     * 啟動授權 Activity
     */
	private static void startLicenseActivity(Activity act) {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "startAMLicenseActivity()");

        // The explicit component and ACT_LICENSE action reach the license screen, passing this
        // package name under ALIAS, the SDK version, and 0 for CHECK_LIC_DISABLED.
        Intent intent = new Intent();
        intent.setClassName(AppConfig.ACT_DOCK_PAY_PKG, AppConfig.ACT_DOCK_PAY_ACT);
        intent.setAction(AppConfig.ACT_LICENSE);
        intent.putExtra(AppConfig.ALIAS, act.getPackageName());
        intent.putExtra(AppConfig.EXTRA_VERSION, AppConfig.EXTRA_VERSION_VALUE);
        intent.putExtra(AppConfig.CHECK_LIC_DISABLED, 0);
        try {
			// Request code 1 routes the reply to onActivityResult; if the component does not
			// exist, the not-found dialog is shown instead.
			act.startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
            if (AppConfig.LOG_ERROR) Logger.error(logTag, e.toString());
            buildNotFoundDialog(act);
		}
	}
	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "onActivityResult()");

        if (requestCode == 1) // 從授權 Activity 返回
        {
            // The activity finishes when no data comes back or LicenseResultHandler returns false.
            // On true it stays, and the following onResume runs the checks again.
            if (data == null
                    || !LicenseResultHandler.handleResult(this, data.getExtras()))
                finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        // 在此取得原來啟動的 Intent
        launchIntent = getIntent();
        if (AppConfig.LOG_INFO)
        {
            Logger.info(logTag, "Action=" + launchIntent.getAction());
            Logger.info(logTag, "Data="   + launchIntent.getData());
        }
    }

    @Override
    public final void onDestroy()
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "onDestroy()");
        super.onDestroy();
     }

    @Override
    public final void onNewIntent(Intent intent)
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "onNewIntent()");
        super.onNewIntent(intent);
    	// The newest intent replaces the stored one, so the next forward uses it.
    	launchIntent = intent;
    }

    @Override
    public final void onPause()
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "onPause()");

        // The dialog is dismissed when the activity leaves the foreground; the next onResume
        // decides again whether one is needed.
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
        currentDialog = null;
        
        super.onPause();
    }

    @Override
    public final void onRestart()
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "onRestart()");
        super.onRestart();
    }

    @Override
    public final void onResume()
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "onResume()");

        // 關閉已開啟的對話框
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
        currentDialog = null;
        
        // 呼叫超類別
        super.onResume();

        // 之後再確認是否含有足夠的授權
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "acquireValidLicense()");
        try
        {
            // 只允許啟動模式 0
            int launchMode;
            // Any launch mode other than 0, or any exception from this check, shows the software
            // error dialog and stops before licensing is checked.
            if ((launchMode = LaunchModeChecker.getLaunchMode(this))
                    != 0)
                throw new LaunchModeException(
                        "LaunchMode="
                        + launchMode + " is not allowed");
        }
        catch (Exception e)
        {
            if (AppConfig.LOG_ERROR) Logger.error(logTag, e.toString());
            currentDialog = buildSoftwareErrorDialog(this);
            return;
        }

        try
        {
            // Exceptions from the limit check fall into the same catch chain below as the license
            // errors.
            LaunchModeChecker.checkLimit(this, maxAttempts);

            if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "checkValidLicense()");
       
            String packageName = getPackageName();
            
            ArrayList licenses =
                LicenseManager.getLicenses(this, packageName);
            // An empty license list counts as invalid and leads to the license activity.
            if (!(licenses.size() > 0))
                throw new LicenseInvalidException();

            // 取得設備識別碼
            String currentUuid;
            // The device id is read while holding the LicenseManager.class lock. A null or empty
            // id raises NoUuidException, which leads to the Wi-Fi dialog.
            synchronized (LicenseManager.class)
            {
                currentUuid = LicenseManager.uuid;
            }
            if (!(currentUuid != null && currentUuid.length() > 0))
                throw new NoUuidException();

            // The licenses must verify against both this package and the device id; failure leads
            // to the license activity.
            if (!LicenseManager.verifyLicenses(packageName, currentUuid, licenses))
                throw new LicenseInvalidException();

            // 已得到驗證的授權, 回覆成功啟動
            if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "feedbackAppLaunch()");
            
            // A launch notice carrying this package name is broadcast to the counter service
            // before the main activity starts.
            Intent intent = new Intent();
            intent.setClassName(AppConfig.ACT_DOCK_PAY_PKG,
            		AppConfig.ACT_COUNTER_SERVICE);
            intent.setAction(AppConfig.ACT_APP_LAUNCH);
            intent.putExtra(AppConfig.ALIAS, this.getPackageName());
            sendBroadcast(intent);
            
            // 啟動主活動
            if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "startMainActivity()");
            Class mainActivityClass = this.getMainActivityClass();
            Intent i = new Intent();
            i.setClass(this, mainActivityClass);
            // The action, all extras and the data of the stored intent are copied. finish then
            // takes this gate activity off the back stack.
            if (launchIntent != null)
            {
                i.setAction(launchIntent.getAction());
                i.putExtras(launchIntent);
                i.setData(launchIntent.getData());
            }
            startActivity(i);
            finish();
        }
        // 無法啟動, 沒有安裝
        catch (HamiNotInstalledException e)
        {
            // The not-found dialog offers Continue or Exit.
            currentDialog = buildNotFoundDialog(this);            
        }
       	// 沒有有效授權
       	catch (LicenseInvalidException e)
       	{
       		// A missing valid license and a required license are both handled by starting the
       		// license activity.
       		startLicenseActivity(this);
       	}
        // 需要授權
        catch (LicenseRequiredException e)
        {
        	startLicenseActivity(this);
        }
        // 版本太舊, 更新
        catch (HamiOutdatedException e)
        {
            if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "startUpdateAMActivity()");

            // The upgrade activity is started with ACT_START and the SDK version. This activity
            // finishes only if that start succeeds; otherwise the not-found dialog is shown.
            Intent intent = new Intent();
            intent.setClassName(AppConfig.ACT_DOCK_PAY_PKG, AppConfig.ACT_UPGRADE);
            intent.setAction(AppConfig.ACT_START);
            intent.putExtra(AppConfig.EXTRA_VERSION, AppConfig.EXTRA_VERSION_VALUE);
            try
            {
                startActivity(intent);
                finish();
            }
            catch (ActivityNotFoundException ae)
            {
                if (AppConfig.LOG_ERROR) Logger.error(logTag, ae.toString());
                buildNotFoundDialog(this);
            }
        }
        // 無法取得設備唯一碼, 建議開啟 WiFi
        catch (NoUuidException e)
        {
            if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "showNoIMEIAlertDialog()");

            // The dialog offers to open Wi-Fi settings, since the device id could not be read, or
            // to exit.
            DialogInterface.OnClickListener wifiButtonListener = new WifiSettingsListener(this);
            DialogInterface.OnClickListener exitButtonListener = new NoUuidExitListener(this);
            String title;
            String message;
            String btnTurnOnWiFi;
            String btnExit;
            ResourceBundle res = ResourceBundle.getBundle("ui");
            title = res.getString("NO_UUID_ALERT_TITLE");
            message = res.getString("NO_UUID_ALERT_MESSAGE");
            btnTurnOnWiFi = res.getString("TURN_ON_WIFI");
            btnExit = res.getString("EXIT");
            currentDialog = buildAlertDialog(this, title, message, btnTurnOnWiFi,
                    btnExit, wifiButtonListener, exitButtonListener);        	
        }

        // 應用程式錯誤
        catch (Exception e)
        {
            // Any other exception shows the software error dialog. This broad catch must stay
            // after the specific ones, because Java rejects a catch clause that an earlier one
            // already covers.
            if (AppConfig.LOG_ERROR) Logger.error(logTag, e.toString());
            currentDialog = buildSoftwareErrorDialog(this);           	
        }
    }

    @Override
    public final void onStart()
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "onStart()");
        super.onStart();
    }

    @Override
    public final void onStop()
    {
        if (AppConfig.LOG_DEBUG) Logger.debug(logTag, "onStop()");
        super.onStop();
    }

    /**
     * 取得主要 Activity 的 Class
     * @return the main activity
     */
    public abstract Class getMainActivityClass();
    
}
