/*
 * Thread that posts AdManager.showBanner to the UI thread, so a caller on any thread can show the
 * banner.
 */
package com.dalrevan.ChiKuneDoLite;

final class BannerShowThread extends Thread {
    final AdManager adManager;

    BannerShowThread(AdManager adManager) {
        super();
        this.adManager = adManager;
    }

    @Override
    public void run() {
        adManager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.showBanner(adManager);
            }
        });
    }
}
