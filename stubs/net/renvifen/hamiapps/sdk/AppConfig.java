// Stand-in for the Hami Apps SDK configuration; a plain stand-in written for this project.
// The names are the ones ForwardActivity and these stand-ins use; the values are this project's own.
package net.renvifen.hamiapps.sdk;

public final class AppConfig
{
    public static final boolean LOG_DEBUG = false;
    public static final boolean LOG_INFO = false;
    public static final boolean LOG_ERROR = true;

    /** Package of the Hami Apps store app. */
    public static final String ACT_DOCK_PAY_PKG = "net.renvifen.hamiapps";
    public static final String ACT_DOCK_PAY_ACT = "net.renvifen.hamiapps.LicenseActivity";
    public static final String ACT_UPGRADE = "net.renvifen.hamiapps.UpgradeActivity";
    public static final String ACT_PURCHASE = "net.renvifen.hamiapps.PurchaseActivity";
    public static final String ACT_COUNTER_SERVICE = "net.renvifen.hamiapps.LaunchCounterReceiver";

    public static final String ACT_LICENSE = "net.renvifen.hamiapps.action.LICENSE";
    public static final String ACT_APP_LAUNCH = "net.renvifen.hamiapps.action.APP_LAUNCH";
    public static final String ACT_START = "net.renvifen.hamiapps.action.START";
    public static final String ACT_BUY = "net.renvifen.hamiapps.action.BUY";

    /** Store page where Hami Apps can be installed. */
    public static final String INSTALL_URI = "market://details?id=" + ACT_DOCK_PAY_PKG;

    public static final String ALIAS = "alias";
    public static final String EXTRA_VERSION = "sdk_version";
    public static final int EXTRA_VERSION_VALUE = 1;
    public static final String CHECK_LIC_DISABLED = "check_lic_disabled";
    public static final String EXTRA_LICENSES = "licenses";
    public static final String EXTRA_PRODUCT_ID = "product_id";

    public static final String EXTRA_TRANSACTION_ID = "transaction_id";
    public static final String EXTRA_PRICE = "price";
    public static final String EXTRA_RECEIPT = "receipt";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_TIME = "time";
}
